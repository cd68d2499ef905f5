package com.melbedor.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.work.WorkInfo
import androidx.work.WorkManager

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData

import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the tests do in place of the app's JavaScript and the launcher. */
object WidgetHost {
    val context: Application get() = RuntimeEnvironment.getApplication()

    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(context)

    /** The module as the Expo runtime loads it into the app. */
    fun module(): ModuleDefinitionData = RestoryWidgetsModule().apply { appContext = AppContext(context) }.definition()

    /** Writes a PNG of [width] x [height] into the data folder. */
    fun image(name: String, width: Int, height: Int) {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", File(WidgetStore.directory(context), name))
    }

    /** Writes meta.json with [entries], their medium images 400x200 and their large ones 400x800. */
    fun store(vararg entries: JSONObject) {
        entries.forEach {
            image(it.optString("fileMedium"), 400, 200)
            image(it.optString("fileLarge"), 400, 800)
        }
        File(WidgetStore.directory(context), "meta.json").writeText(JSONObject().put("widgets", JSONArray(entries.toList())).toString())
    }

    fun entry(id: String, vararg extra: Pair<String, String>): JSONObject =
        JSONObject(mapOf("id" to id, "fileMedium" to "$id-medium.png", "fileLarge" to "$id-large.png") + extra)

    /** Places a widget of [provider], as the launcher binds it and sends its first update. */
    fun place(provider: Class<out RestoryWidgetProvider> = RestoryWidgetProvider::class.java): Int =
        shadowOf(manager).createWidget(provider, R.layout.restory_widget)

    /** Hands [action] for the widget to its provider, as the launcher does. */
    fun launcher(appWidgetId: Int, action: String = AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
        shadowOf(manager).getAppWidgetProviderFor(appWidgetId).onReceive(context, Intent(action)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, manager.getAppWidgetOptions(appWidgetId)))
    }

    fun shown(appWidgetId: Int): View = shadowOf(manager).getViewFor(appWidgetId)

    private fun text(appWidgetId: Int, view: Int): String? =
        shown(appWidgetId).findViewById<TextView>(view)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    fun emptyText(appWidgetId: Int) = text(appWidgetId, R.id.restory_widget_empty)

    fun updatedText(appWidgetId: Int) = text(appWidgetId, R.id.restory_widget_updated)

    /** The size of the image the widget shows, as "width x height", or null. */
    fun imageSize(appWidgetId: Int): String? =
        shown(appWidgetId).findViewById<ImageView>(R.id.restory_widget_image)?.takeIf { it.visibility == View.VISIBLE }
            ?.drawable?.let { "${it.intrinsicWidth}x${it.intrinsicHeight}" }

    fun workState(name: String): WorkInfo.State? =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().singleOrNull()?.state

    /** Waits until the unique work [name] has ended. */
    fun awaitWork(name: String): WorkInfo.State {
        repeat(500) {
            workState(name)?.takeIf { it.isFinished }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("$name did not end")
    }
}
