/*
 * Drives RestoryWidgetConfigureActivity through its dialog under Robolectric, with WidgetHost
 * doing what the launcher and the app's data would. Each test checks both the result the activity
 * hands back to the launcher and what the widget then shows.
 */
package com.melbedor.widgets

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView

import com.melbedor.widgets.WidgetHost.context
import com.melbedor.widgets.WidgetHost.emptyText
import com.melbedor.widgets.WidgetHost.entry
import com.melbedor.widgets.WidgetHost.image
import com.melbedor.widgets.WidgetHost.imageSize
import com.melbedor.widgets.WidgetHost.place
import com.melbedor.widgets.WidgetHost.store

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RestoryWidgetConfigureActivityTest {
    /**
     * setup runs onCreate through onResume, so the dialog is already showing when this returns.
     */
    private fun choose(appWidgetId: Int) = Robolectric.buildActivity(
        RestoryWidgetConfigureActivity::class.java,
        Intent(context, RestoryWidgetConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
    ).setup().get()

    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun pickingAnEntryBindsAndRedrawsTheWidget() {
        store(entry("a"), entry("b", "title" to "Bee"))
        val appWidgetId = place()
        val activity = choose(appWidgetId)
        // Entry a has no title, so its id is the label.
        assertEquals(listOf("a", "Bee"), (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() })
        shadowOf(dialog).clickOnItem(1)
        // The dismiss listener that finishes the activity runs from the main looper's queue.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("b", WidgetStore.selection(context, appWidgetId))
        // 400x200 is the medium image that store writes, used because no height is reported.
        assertEquals("400x200", imageSize(appWidgetId))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(appWidgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun pickingAgainDropsTheCachedSnapshotAndTheRevokedFlag() {
        store(entry("a"))
        val appWidgetId = place()
        WidgetStore.select(context, appWidgetId, "a")
        // Without this, the 300x100 cached snapshot would win over the entry's 400x200 image, and
        // the revoked flag would hide it.
        image("remote-$appWidgetId-medium.png", 300, 100)
        WidgetStore.preferences(context).edit().putBoolean("revoked-$appWidgetId", true).apply()
        choose(appWidgetId)
        shadowOf(dialog).clickOnItem(0)
        // Picking the same entry again is expected to remove both, so the entry's own image shows.
        assertNull(WidgetStore.file(context, "remote-$appWidgetId-medium.png"))
        assertFalse(WidgetStore.preferences(context).contains("revoked-$appWidgetId"))
        assertEquals("400x200", imageSize(appWidgetId))
    }

    @Test
    fun withoutEntriesItAsksForSetupAndBindsNothing() {
        val appWidgetId = place()
        val activity = choose(appWidgetId)
        assertEquals(context.getString(R.string.restory_widget_setup), dialog.findViewById<TextView>(android.R.id.message)?.text?.toString())
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        // RESULT_CANCELED was set first in onCreate, and nothing replaced it.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertNull(WidgetStore.selection(context, appWidgetId))
        // With no meta.json, the widget asks for setup rather than for a choice.
        assertEquals(context.getString(R.string.restory_widget_setup), emptyText(appWidgetId))
    }
}
