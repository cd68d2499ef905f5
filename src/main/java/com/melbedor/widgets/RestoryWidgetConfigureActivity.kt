package com.melbedor.widgets

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle

/** Lets the person choose the entry that a widget shows; started by the launcher or by a tap on an empty widget. */
class RestoryWidgetConfigureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // Unless an entry is picked, the launcher is told not to place a new widget.
        setResult(RESULT_CANCELED)
        val entries = WidgetStore.entries(this)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
            .setTitle(R.string.restory_widget_choose)
            .setOnDismissListener { finish() }
        if (entries.isEmpty()) {
            dialog.setMessage(R.string.restory_widget_setup)
        } else {
            val labels = entries.map { it.optString("title").ifEmpty { it.optString("id") } }
            dialog.setItems(labels.toTypedArray()) { _, which ->
                WidgetStore.select(this, appWidgetId, entries[which].optString("id"))
                RestoryWidgetProvider.reload(this)
                setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
            }
        }
        dialog.show()
    }
}
