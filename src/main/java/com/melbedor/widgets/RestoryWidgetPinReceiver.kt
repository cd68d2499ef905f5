package com.melbedor.widgets

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Told by the launcher that a pin request was accepted: binds the new widget to the entry it was pinned for. */
class RestoryWidgetPinReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val id = intent.getStringExtra("widgetId")
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || id == null) return
        WidgetStore.select(context, appWidgetId, id)
        RestoryWidgetProvider.reload(context)
    }
}
