/*
 * Exposes home-screen widget operations to JavaScript as an Expo module named "RestoryWidgets". It
 * can report the widget storage directory, reload widget timelines, clear stored widget data, or
 * ask the launcher to pin a widget. The three plain functions return null when no React context is
 * attached. requestHomescreenPin runs on the main queue and resolves false whenever pinning cannot
 * even be requested.
 */
package com.melbedor.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.atomic.AtomicInteger

class RestoryWidgetsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("RestoryWidgets")
    Events("onLiveActivityPushToken")

    Function("homescreenDir") {
      appContext.reactContext?.let { WidgetStore.directory(it).absolutePath }
    }

    Function("reloadTimelines") {
      appContext.reactContext?.let { RestoryWidgetProvider.reload(it) }
    }

    Function("clearHomescreenData") {
      appContext.reactContext?.let { WidgetStore.clear(it) }
    }

    AsyncFunction("requestHomescreenPin") { id: String, family: String ->
      val context = appContext.reactContext ?: return@AsyncFunction false
      // Pin requests need API 26 or later. An id missing from WidgetStore.entries also stops here,
      // before any preview is rendered.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || WidgetStore.find(context, id) == null) return@AsyncFunction false
      val manager = AppWidgetManager.getInstance(context)
      if (!manager.isRequestPinAppWidgetSupported) return@AsyncFunction false
      // Any family other than "large", including unknown strings, uses the default provider.
      val provider = if (family == "large") RestoryLargeWidgetProvider::class.java else RestoryWidgetProvider::class.java
      val component = ComponentName(context, provider)
      val callback = Intent(context, RestoryWidgetPinReceiver::class.java).putExtra("widgetId", id)
      // A fresh request code per call keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT
      // cannot overwrite the widgetId extra of an earlier pending pin.
      // It is mutable because the launcher adds the new widget's EXTRA_APPWIDGET_ID when it sends it.
      val intent = PendingIntent.getBroadcast(context, requestId.incrementAndGet(), callback, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      // The launcher shows this preview, rendered for the same entry id and family, in its pin
      // dialog.
      val extras = Bundle().apply { putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW, RestoryWidgetProvider.views(context, id, family, -1)) }
      // The promise resolves with the launcher's answer. True only means the request was accepted,
      // not that the widget was placed.
      manager.requestPinAppWidget(component, extras, intent)
    }.runOnQueue(Queues.MAIN)
  }

  /**
   * This counter is shared by every module instance in the process, so the first request code is
   * 1001.
   */
  companion object { private val requestId = AtomicInteger(1000) }
}
