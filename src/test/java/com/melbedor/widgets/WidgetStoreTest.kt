/*
 * Drives WidgetStore under Robolectric, writing its meta.json and image files directly, then
 * checking which entries it lists, which names it resolves and what selecting a widget clears.
 */
package com.melbedor.widgets

import com.melbedor.widgets.WidgetHost.context
import com.melbedor.widgets.WidgetHost.entry
import com.melbedor.widgets.WidgetHost.image

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetStoreTest {
    /**
     * A getter, so each use builds the path from the store's directory afresh.
     */
    private val meta get() = File(WidgetStore.directory(context), "meta.json")

    @Test
    fun entriesDropThoseLackingAnImageAndAnUnreadableFileGivesNone() {
        val noLarge = entry("b").apply { remove("fileLarge") }
        val noMedium = entry("c").apply { remove("fileMedium") }
        // Each broken entry lacks one of the two file names, so both omissions are checked.
        meta.writeText("""{"widgets": [${entry("a")}, $noLarge, $noMedium]}""")
        assertEquals(listOf("a"), WidgetStore.entries(context).map { it.getString("id") })
        assertNull(WidgetStore.find(context, "b"))
        // Truncated JSON must yield an empty list, not an exception.
        meta.writeText("""{"widgets": [""")
        assertEquals(emptyList<Any>(), WidgetStore.entries(context))
    }

    @Test
    fun fileTakesOnlyBareNamesOfExistingFiles() {
        image("a.png", 10, 10)
        assertEquals(File(WidgetStore.directory(context), "a.png"), WidgetStore.file(context, "a.png"))
        File(context.filesDir, "outside.png").writeText("x")
        // A parent step, a subfolder, an empty name and an absent file all give null; each input
        // doubles as the failure message.
        listOf("", "../outside.png", "sub/a.png", "missing.png").forEach { assertNull(it, WidgetStore.file(context, it)) }
    }

    @Test
    fun selectDropsTheCachedSnapshotsAndRevokedFlagOfThatWidgetOnly() {
        // remote-12 starts with remote-1, so these checks show select matches the whole widget id,
        // for files and revoked flags alike.
        listOf("remote-1-medium.png", "remote-1-large.png", "remote-12-medium.png").forEach { image(it, 10, 10) }
        WidgetStore.preferences(context).edit().putBoolean("revoked-1", true).putBoolean("revoked-12", true).apply()
        WidgetStore.select(context, 1, "a")
        assertEquals("a", WidgetStore.selection(context, 1))
        assertNull(WidgetStore.file(context, "remote-1-medium.png"))
        assertNull(WidgetStore.file(context, "remote-1-large.png"))
        assertTrue(File(WidgetStore.directory(context), "remote-12-medium.png").exists())
        assertFalse(WidgetStore.preferences(context).contains("revoked-1"))
        assertTrue(WidgetStore.preferences(context).getBoolean("revoked-12", false))
    }
}
