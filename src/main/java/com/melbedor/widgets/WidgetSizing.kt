/*
 * Holds pure sizing rules for widget snapshots: picking a family from a height, clamping
 * dimensions, choosing a power-of-two decode sample size, and building a checked snapshot URL.
 */
package com.melbedor.widgets

import java.net.URI

internal object WidgetSizing {
    /**
     * For example, 240 maps to "large" and 239 maps to "medium".
     */
    fun family(height: Int): String = if (height >= 240) "large" else "medium"

    fun width(width: Int): Int = width.coerceIn(250, 450)

    fun height(height: Int): Int = height.coerceIn(120, 500)

    fun sampleSize(width: Int, height: Int): Int {
        var scale = 1

        // Halve until the decoded bitmap fits within 720x1000.
        while (width / scale > 720 || height / scale > 1000) scale *= 2

        return scale
    }

    fun snapshotUrl(base: String, family: String, width: Int, height: Int): String? {
        val source = try {
            URI(base)
        } catch (error: Exception) {
            return null
        }
        // Reject malformed origins and userinfo-based host spoofing such as valid.example@attacker.example.
        if (source.scheme != "https" || source.host == null || source.userInfo != null || source.query != null || source.fragment != null || source.path != "/api/v1/homescreen-widgets/snapshot" || family !in listOf("medium", "large")) return null
        // Dimensions are clamped here, so a 100x600 request becomes width=250&height=500.
        return "${base}/$family?width=${width(width)}&height=${height(height)}"
    }
}
