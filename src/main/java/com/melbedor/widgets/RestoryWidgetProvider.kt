/*
 * Draws each placed medium or large widget from what WidgetStore holds, and keeps snapshot work
 * scheduled. Launcher callbacks, updateAll and reload all end in update, which picks the family
 * from the height the launcher reports and hands views a RemoteViews for the bound entry. views
 * shows a cached remote snapshot for that widget first, then the entry's own image, and otherwise
 * an empty state whose tap opens the configure activity. Both providers share one periodic work
 * name. reload also queues a one-off RestoryWidgetSnapshotWorker run, which caches snapshots and
 * calls update again.
 */
package com.melbedor.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.io.File
import java.util.concurrent.TimeUnit

/** The medium widget; [RestoryLargeWidgetProvider] is the large one. */
open class RestoryWidgetProvider : AppWidgetProvider() {
    /**
     * The fallback family. RestoryLargeWidgetProvider overrides it, and it must match that
     * provider's pair in providers.
     */
    open val family = "medium"

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { update(context, manager, it, family) }
        // Remote snapshots refresh on their own while widgets exist; an earlier schedule is kept.
        val request = PeriodicWorkRequest.Builder(RestoryWidgetSnapshotWorker::class.java, 1, TimeUnit.HOURS).build()
        // KEEP leaves a running hourly schedule alone, so updating a widget does not push the next
        // refresh back.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("restory-widget-periodic", ExistingPeriodicWorkPolicy.KEEP, request)
    }

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        // A new height may change the family, and with it the image.
        update(context, manager, appWidgetId, family)
    }

    override fun onDisabled(context: Context) {
        // onDisabled comes per provider, but both providers share this work name, so it is
        // cancelled only when neither has a widget left.
        if (placed(context).isEmpty()) WorkManager.getInstance(context).cancelUniqueWork("restory-widget-periodic")
    }

    companion object {
        private val providers = listOf(RestoryWidgetProvider::class.java to "medium", RestoryLargeWidgetProvider::class.java to "large")

        /** Every placed widget of both providers, with its provider's family. */
        fun placed(context: Context): List<Pair<Int, String>> {
            val manager = AppWidgetManager.getInstance(context)
            return providers.flatMap { (provider, family) ->
                manager.getAppWidgetIds(ComponentName(context, provider)).map { it to family }
            }
        }

        /** The family of the height the launcher reports, or the provider's own while no height is known. */
        fun family(context: Context, appWidgetId: Int, own: String): String {
            val height = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
            // getInt gives 0 when the launcher never reported a height, which falls back to own.
            // In the tests a height of 240 gives large and 239 gives medium.
            return if (height > 0) WidgetSizing.family(height) else own
        }

        fun update(context: Context, manager: AppWidgetManager, appWidgetId: Int, own: String) {
            val family = family(context, appWidgetId, own)
            manager.updateAppWidget(appWidgetId, views(context, WidgetStore.selection(context, appWidgetId), family, appWidgetId))
        }

        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            placed(context).forEach { (appWidgetId, family) -> update(context, manager, appWidgetId, family) }
        }

        fun reload(context: Context) {
            updateAll(context)
            val request = OneTimeWorkRequest.Builder(RestoryWidgetSnapshotWorker::class.java).build()
            // REPLACE drops a queued or running refresh, so the run that follows reads the newest
            // selections and meta.json.
            WorkManager.getInstance(context).enqueueUniqueWork("restory-widget-immediate", ExistingWorkPolicy.REPLACE, request)
        }

        /** The widget [appWidgetId] (-1 for a preview) showing the entry [id] in [family]. */
        fun views(context: Context, id: String?, family: String, appWidgetId: Int): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.restory_widget)
            // The revoked flag is kept per widget, so a 401 or 403 for one widget empties only
            // that one.
            val revoked = WidgetStore.preferences(context).getBoolean("revoked-$appWidgetId", false)
            val entry = WidgetStore.find(context, id)?.takeUnless { revoked }
            // A cached remote snapshot of this widget comes before the entry's own image.
            val file = entry?.let {
                // The cache name holds both the widget id and the family, so a resized widget does
                // not show a snapshot fetched for its other height.
                WidgetStore.file(context, "remote-$appWidgetId-$family.png")
                    ?: WidgetStore.file(context, it.optString(if (family == "large") "fileLarge" else "fileMedium"))
            }
            val bitmap = file?.let(::decode)
            // The launcher may apply these views over the ones it shows, so each view's visibility is set anew.
            val shown = if (bitmap != null) View.VISIBLE else View.GONE
            views.setViewVisibility(R.id.restory_widget_image, shown)
            views.setViewVisibility(R.id.restory_widget_updated, shown)
            views.setViewVisibility(R.id.restory_widget_empty, if (bitmap != null) View.GONE else View.VISIBLE)
            // file is tested as well so that it is smart-cast to non-null for lastModified below.
            // A file that does not decode also lands in this branch.
            if (file == null || bitmap == null) {
                val empty = if (WidgetStore.entries(context).isEmpty()) R.string.restory_widget_setup else R.string.restory_widget_choose
                views.setTextViewText(R.id.restory_widget_empty, context.getString(empty))
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    val choose = Intent(context, RestoryWidgetConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    // The widget id is the request code because PendingIntents that differ only in
                    // their extras are the same PendingIntent. With FLAG_UPDATE_CURRENT, every
                    // widget would then get the id of the last widget drawn.
                    views.setOnClickPendingIntent(R.id.restory_widget_root, PendingIntent.getActivity(context, appWidgetId, choose, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                }
            } else {
                // The shown time is when the image file was last written, whether that file is the
                // entry's own image or a cached snapshot.
                val written = DateUtils.formatDateTime(context, file.lastModified(), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
                views.setImageViewBitmap(R.id.restory_widget_image, bitmap)
                views.setTextViewText(R.id.restory_widget_updated, context.getString(R.string.restory_widget_updated, written))
                // When the package has no launch activity, this branch sets no tap action.
                context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                    views.setOnClickPendingIntent(R.id.restory_widget_root, PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE))
                }
            }
            return views
        }

        private fun decode(file: File): Bitmap? {
            // The first pass reads only the size, without pixels, so that sampleSize can choose a
            // shrink factor before the real decode. In the tests, 1500x2200 comes out as 375x550.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            val options = BitmapFactory.Options().apply { inSampleSize = WidgetSizing.sampleSize(bounds.outWidth, bounds.outHeight) }
            return BitmapFactory.decodeFile(file.path, options)
        }
    }
}
