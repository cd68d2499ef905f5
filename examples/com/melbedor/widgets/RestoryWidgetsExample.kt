package com.melbedor.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.work.WorkManager

import expo.modules.kotlin.AppContext

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The module in its host: does the Expo runtime's part under Robolectric, whose launcher supports pinning, and no
 * more. As the app's JavaScript would, it asks homescreenDir, copies into it the folder that -Dwidgets.data names,
 * then calls the functions that -Dwidgets.calls names ("name arg arg; name ..."), in order, printing each result.
 * Once the snapshot refresh that they queued has ended, it prints each placed widget and saves a PNG of it under
 * target/. Run only when named: mvn -q test -Dtest=RestoryWidgetsExample -Dwidgets.data=... -Dwidgets.calls=...
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RestoryWidgetsExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(context)
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        val module = RestoryWidgetsModule().apply { appContext = AppContext(context) }.definition()
        val directory = File(module.call("homescreenDir") as String)
        System.getProperty("widgets.data")?.let { File(it).copyRecursively(directory, overwrite = true) }
        for (call in System.getProperty("widgets.calls", "").split(";").map { it.trim().split(Regex("\\s+")) }) {
            if (call[0].isEmpty()) continue
            println("${call.joinToString(" ")} -> ${module.call(call[0], *call.drop(1).toTypedArray())}")
            shadowOf(Looper.getMainLooper()).idle()
        }
        val work = WorkManager.getInstance(context)
        while (work.getWorkInfosForUniqueWork("restory-widget-immediate").get().any { !it.state.isFinished }) Thread.sleep(50)

        for (provider in listOf(RestoryWidgetProvider::class.java, RestoryLargeWidgetProvider::class.java)) for (appWidgetId in manager.getAppWidgetIds(ComponentName(context, provider))) {
            val view = shadowOf(manager).getViewFor(appWidgetId)
            val image = view.findViewById<ImageView>(R.id.restory_widget_image)?.takeIf { it.visibility == View.VISIBLE }?.drawable
            val shows = image?.let { "image ${it.intrinsicWidth}x${it.intrinsicHeight}" } ?: "empty: ${text(view, R.id.restory_widget_empty)}"
            val file = File("target", "widget-$appWidgetId.png")
            save(view, if (provider == RestoryLargeWidgetProvider::class.java) 800 else 400, file)
            println("widget $appWidgetId (${provider.simpleName}) bound to ${WidgetStore.selection(context, appWidgetId) ?: "-"}: $shows; ${text(view, R.id.restory_widget_updated)} -> $file")
        }
    }

    private fun text(view: View, id: Int) =
        view.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.text ?: "-"

    private fun save(view: View, height: Int, file: File) {
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 800, height)
        val bitmap = Bitmap.createBitmap(800, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
