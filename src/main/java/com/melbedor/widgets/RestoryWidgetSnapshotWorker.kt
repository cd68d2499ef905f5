/*
 * Refreshes remote snapshots on WorkManager's background thread, one placed widget at a time. It
 * skips widgets that are revoked, unbound, or whose entry gives no snapshot URL. For the others it
 * asks the server for an image sized to the widget's family and reported bounds. A 200 caches the
 * image, and a 401 or 403 flags the widget as revoked; after either, it redraws that widget
 * through RestoryWidgetProvider.update.
 */
package com.melbedor.widgets

import android.appwidget.AppWidgetManager
import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Fetches the remote snapshot of every placed, bound and unrevoked widget whose entry has a snapshotUrl. */
class RestoryWidgetSnapshotWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        RestoryWidgetProvider.placed(applicationContext).forEach { (appWidgetId, family) ->
            try {
                // An IOException ends only this widget's refresh, and the remaining widgets still
                // run.
                refresh(appWidgetId, family)
            } catch (error: IOException) {
                // The widget keeps what it shows until a later run reaches the server.
            }
        }
        // The result is success even when fetches failed, so WorkManager does not retry. The
        // hourly periodic run tries again.
        return Result.success()
    }

    private fun refresh(appWidgetId: Int, own: String) {
        val context = applicationContext
        val preferences = WidgetStore.preferences(context)
        if (preferences.getBoolean("revoked-$appWidgetId", false)) return
        val entry = WidgetStore.find(context, WidgetStore.selection(context, appWidgetId)) ?: return
        val manager = AppWidgetManager.getInstance(context)
        val options = manager.getAppWidgetOptions(appWidgetId)
        val family = RestoryWidgetProvider.family(context, appWidgetId, own)
        // Width and height are 0 when the launcher reported none. The test sees them in the query
        // as width=300&height=200.
        val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        val url = WidgetSizing.snapshotUrl(entry.optString("snapshotUrl"), family, width, height) ?: return
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            entry.optString("token").takeIf(String::isNotEmpty)?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    // Written whole beside the cached snapshot, then put in its place.
                    val target = File(WidgetStore.directory(context), "remote-$appWidgetId-$family.png")
                    // The .part file keeps a half-written download from ever being decoded by
                    // views, and the rename replaces the old snapshot in one step.
                    val partial = File(target.path + ".part")
                    connection.inputStream.use { input -> partial.outputStream().use { input.copyTo(it) } }
                    if (!partial.renameTo(target)) throw IOException("cannot replace $target")
                }
                // Once flagged, the widget is skipped by later runs and views shows its empty
                // state. The configure test expects picking an entry again to clear the flag.
                HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> preferences.edit().putBoolean("revoked-$appWidgetId", true).apply()
                else -> return
            }
        } finally {
            connection.disconnect()
        }
        // update works out the family again from own and the current height.
        RestoryWidgetProvider.update(context, manager, appWidgetId, own)
    }
}
