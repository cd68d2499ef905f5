/*
 * Checks what RestoryWidgetProvider draws, and what a tap on it starts, for bound, unbound,
 * unknown, revoked and resized widgets. Widgets are placed through Robolectric's widget shadow and
 * redrawn by handing the provider the launcher's broadcasts. The shown views are then read back
 * through WidgetHost.
 */
package com.melbedor.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.format.DateUtils

import java.io.File

import com.melbedor.widgets.WidgetHost.context
import com.melbedor.widgets.WidgetHost.emptyText
import com.melbedor.widgets.WidgetHost.entry
import com.melbedor.widgets.WidgetHost.image
import com.melbedor.widgets.WidgetHost.imageSize
import com.melbedor.widgets.WidgetHost.launcher
import com.melbedor.widgets.WidgetHost.manager
import com.melbedor.widgets.WidgetHost.place
import com.melbedor.widgets.WidgetHost.shown
import com.melbedor.widgets.WidgetHost.store
import com.melbedor.widgets.WidgetHost.updatedText

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RestoryWidgetProviderTest {
    private val choose get() = context.getString(R.string.restory_widget_choose)

    @Test
    fun showsTheBoundEntryAtItsSampleSizeAndOpensTheAppOnATap() {
        // A launcher activity is registered so that getLaunchIntentForPackage finds one and views
        // sets the open-app tap.
        val app = ComponentName(context, "com.melbedor.app.MainActivity")
        shadowOf(context.packageManager).addActivityIfNotPresent(app)
        shadowOf(context.packageManager).addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        store(entry("a"))
        // This 1500x2200 file replaces the 400x200 image that store wrote for entry a.
        image("a-medium.png", 1500, 2200)
        val appWidgetId = place()
        WidgetStore.select(context, appWidgetId, "a")
        // select alone does not redraw, so an update broadcast is sent.
        launcher(appWidgetId)
        // The sample size comes to 4 here: 1500/4 = 375 and 2200/4 = 550.
        assertEquals("375x550", imageSize(appWidgetId))
        assertNull(emptyText(appWidgetId))
        val written = File(WidgetStore.directory(context), "a-medium.png").lastModified()
        val time = DateUtils.formatDateTime(context, written, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
        assertEquals(context.getString(R.string.restory_widget_updated, time), updatedText(appWidgetId))
        shown(appWidgetId).performClick()
        assertEquals(app, shadowOf(context).nextStartedActivity.component)
    }

    @Test
    fun theFamilyFollowsTheReportedHeightAndACachedSnapshotComesFirst() {
        store(entry("a"))
        val medium = place()
        val large = place(RestoryLargeWidgetProvider::class.java)
        listOf(medium, large).forEach { WidgetStore.select(context, it, "a") }
        // 240 and 239 sit on either side of the family boundary, so each provider ends up showing
        // the other family.
        manager.updateAppWidgetOptions(medium, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 240) })
        manager.updateAppWidgetOptions(large, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 239) })
        launcher(medium, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        launcher(large, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        // 400x800 is the large image that store writes, and 400x200 is the medium one.
        assertEquals("400x800", imageSize(medium))
        assertEquals("400x200", imageSize(large))
        // The large provider's widget is now medium, so its cache name ends in -medium, and this
        // 300x100 snapshot wins over the entry image.
        image("remote-$large-medium.png", 300, 100)
        launcher(large)
        assertEquals("300x100", imageSize(large))
    }

    @Test
    fun unboundUnknownAndRevokedWidgetsShowTheEmptyStateAndATapChoosesAnEntry() {
        store(entry("a"))
        val unbound = place()
        val unknown = place()
        val revoked = place()
        // An id missing from meta.json finds no entry, so the widget is drawn like an unbound one.
        WidgetStore.select(context, unknown, "gone")
        WidgetStore.select(context, revoked, "a")
        WidgetStore.preferences(context).edit().putBoolean("revoked-$revoked", true).apply()
        RestoryWidgetProvider.updateAll(context)
        listOf(unbound, unknown, revoked).forEach {
            assertEquals(choose, emptyText(it))
            assertNull(imageSize(it))
            assertNull(updatedText(it))
        }
        // The empty state's tap opens the configure activity, carrying this widget's id.
        shown(revoked).performClick()
        val started = shadowOf(context).nextStartedActivity
        assertEquals(ComponentName(context, RestoryWidgetConfigureActivity::class.java), started.component)
        assertEquals(revoked, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun withoutEntriesAWidgetAsksForSetup() {
        // place alone delivers the first update, and no meta.json exists yet, so the setup text
        // shows.
        val appWidgetId = place()
        assertEquals(context.getString(R.string.restory_widget_setup), emptyText(appWidgetId))
    }
}
