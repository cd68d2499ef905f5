/*
 * Stores widget content as files under filesDir/homescreen, with meta.json listing the entries.
 * Each launcher appWidgetId is mapped to a chosen entry id under "widget-<appWidgetId>" preference
 * keys. Methods marked @Synchronized lock on this object, so selecting and clearing cannot
 * interleave with reading entries.
 */
package com.melbedor.widgets

import android.content.Context
import android.content.SharedPreferences

import androidx.work.WorkManager

import java.io.File

import org.json.JSONObject

internal object WidgetStore {
    fun directory(context: Context): File = File(context.filesDir, "homescreen").also { it.mkdirs() }

    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("restory_widget_bindings", Context.MODE_PRIVATE)

    @Synchronized
    fun entries(context: Context): List<JSONObject> = try {
        val raw = JSONObject(File(directory(context), "meta.json").readText()).getJSONArray("widgets")
        (0 until raw.length()).map { raw.getJSONObject(it) }.filter { it.has("fileMedium") && it.has("fileLarge") }
    } catch (error: Exception) {
        emptyList()
    }

    fun find(context: Context, id: String?): JSONObject? =
        entries(context).firstOrNull { it.optString("id") == id }

    fun selection(context: Context, appWidgetId: Int): String? =
        preferences(context).getString("widget-$appWidgetId", null)

    @Synchronized
    fun select(context: Context, appWidgetId: Int, id: String) {
        // The trailing dash in the prefix keeps widget 1 from deleting files of widget 12.
        directory(context).listFiles()
            ?.filter { it.name.startsWith("remote-$appWidgetId-") }
            ?.forEach { it.delete() }
        preferences(context).edit().putString("widget-$appWidgetId", id).remove("revoked-$appWidgetId").apply()
    }

    fun file(context: Context, name: String): File? {
        // Only bare names pass, so "a/b.png" is rejected because its name is "b.png". Missing
        // paths and directories return null.
        if (name.isEmpty() || name != File(name).name) return null
        return File(directory(context), name).takeIf(File::isFile)
    }

    @Synchronized
    fun clear(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork("restory-widget-periodic")
        WorkManager.getInstance(context).cancelUniqueWork("restory-widget-immediate")
        directory(context).deleteRecursively()
        preferences(context).edit().clear().apply()
        // Deleting the directory is undone lazily, since directory() recreates it on its next
        // call. Widgets then redraw with no data.
        RestoryWidgetProvider.updateAll(context)
    }
}
