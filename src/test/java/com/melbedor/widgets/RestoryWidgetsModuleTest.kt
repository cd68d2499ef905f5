/*
 * Calls RestoryWidgetsModule's functions by name, as the Expo runtime would for the app's
 * JavaScript. It checks their effects on files, widgets, selections and WorkManager's unique
 * works.
 */
package com.melbedor.widgets

import android.content.ComponentName
import android.os.Looper

import androidx.work.WorkInfo

import com.melbedor.widgets.WidgetHost.awaitWork
import com.melbedor.widgets.WidgetHost.context
import com.melbedor.widgets.WidgetHost.emptyText
import com.melbedor.widgets.WidgetHost.entry
import com.melbedor.widgets.WidgetHost.imageSize
import com.melbedor.widgets.WidgetHost.manager
import com.melbedor.widgets.WidgetHost.module
import com.melbedor.widgets.WidgetHost.place
import com.melbedor.widgets.WidgetHost.store
import com.melbedor.widgets.WidgetHost.workState

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RestoryWidgetsModuleTest {
    @Test
    fun homescreenDirIsTheCreatedDataFolder() {
        val path = module().call("homescreenDir") as String
        // The folder is filesDir/homescreen, and it exists once the call returns.
        assertEquals(File(context.filesDir, "homescreen").absolutePath, path)
        assertTrue(File(path).isDirectory)
    }

    @Test
    fun reloadTimelinesRedrawsTheWidgetsOfBothProvidersAndQueuesTheRefresh() {
        val medium = place()
        val large = place(RestoryLargeWidgetProvider::class.java)
        store(entry("a"))
        WidgetStore.select(context, medium, "a")
        WidgetStore.select(context, large, "a")
        module().call("reloadTimelines")
        // No height is reported, so each widget uses its own provider's family.
        assertEquals("400x200", imageSize(medium))
        assertEquals("400x800", imageSize(large))
        // The entry has no snapshotUrl, so the refresh fetches nothing and still succeeds.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork("restory-widget-immediate"))
    }

    @Test
    fun clearHomescreenDataCancelsTheWorksAndEmptiesEveryWidget() {
        store(entry("a"))
        val appWidgetId = place()
        WidgetStore.select(context, appWidgetId, "a")
        module().call("reloadTimelines")
        module().call("clearHomescreenData")
        // The periodic work was queued by the onUpdate that placing the widget delivered.
        assertEquals(WorkInfo.State.CANCELLED, workState("restory-widget-periodic"))
        // By now the immediate run may have ended or been cancelled, so the test checks only that
        // it is finished.
        assertTrue(workState("restory-widget-immediate")!!.isFinished)
        assertFalse(File(context.filesDir, "homescreen/meta.json").exists())
        assertNull(WidgetStore.selection(context, appWidgetId))
        assertEquals(context.getString(R.string.restory_widget_setup), emptyText(appWidgetId))
    }

    @Test
    fun requestHomescreenPinBindsTheWidgetThatTheLauncherAccepts() {
        store(entry("a"))
        // Robolectric's shadow starts with pinning unsupported, so the call reports false.
        assertEquals(false, module().call("requestHomescreenPin", "a", "large"))
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        // b is not in meta.json, so the call reports false even with pinning supported.
        assertEquals(false, module().call("requestHomescreenPin", "b", "large"))
        assertEquals(true, module().call("requestHomescreenPin", "a", "large"))
        // Idling the main looper runs what the accepted request posted. Afterwards exactly one
        // large widget is expected, bound to a.
        shadowOf(Looper.getMainLooper()).idle()
        val appWidgetId = manager.getAppWidgetIds(ComponentName(context, RestoryLargeWidgetProvider::class.java)).single()
        assertEquals("a", WidgetStore.selection(context, appWidgetId))
        assertEquals("400x800", imageSize(appWidgetId))
    }
}
