/*
 * Pins WidgetSizing's rules at their edges: the point where the family turns large, the
 * power-of-two sample size, the per-family clamping of snapshot sizes, and the URLs that
 * snapshotUrl must reject with null.
 */
package com.melbedor.widgets

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WidgetSizingTest {
    private val base = "https://example.com/api/v1/homescreen-widgets/snapshot"

    @Test
    fun familyTurnsLargeAt240() {
        assertEquals("medium", WidgetSizing.family(239))
        assertEquals("large", WidgetSizing.family(240))
    }

    @Test
    fun sampleSizeHalvesUntilTheImageFits() {
        // The passing pairs bound a fit at 720 by 1000; 1500 by 2200 halved once is 750 by 1100,
        // still over both, so it takes 4.
        assertEquals(1, WidgetSizing.sampleSize(720, 1000))
        assertEquals(2, WidgetSizing.sampleSize(721, 1000))
        assertEquals(2, WidgetSizing.sampleSize(720, 1001))
        assertEquals(4, WidgetSizing.sampleSize(1500, 2200))
    }

    @Test
    fun snapshotUrlClampsTheSizeIntoItsBounds() {
        // Medium rises to its floor of 250 by 120, large falls to its cap of 450 by 500, and
        // in-range sizes pass unchanged.
        assertEquals("$base/medium?width=250&height=120", WidgetSizing.snapshotUrl(base, "medium", 200, 100))
        assertEquals("$base/large?width=450&height=500", WidgetSizing.snapshotUrl(base, "large", 451, 501))
        assertEquals("$base/large?width=300&height=260", WidgetSizing.snapshotUrl(base, "large", 300, 260))
    }

    @Test
    fun snapshotUrlRefusesAnythingButTheSnapshotEndpoint() {
        listOf(
            "http://example.com/api/v1/homescreen-widgets/snapshot",
            "https://valid.example@attacker.example/api/v1/homescreen-widgets/snapshot",
            "$base?user=1",
            "$base#top",
            "https://example.com/api/v1/homescreen-widgets/snapshot/",
            "https://example.com/other",
            "https:///api/v1/homescreen-widgets/snapshot",
            "https://exa mple.com/api/v1/homescreen-widgets/snapshot",
            "",
        ).forEach { assertNull(it, WidgetSizing.snapshotUrl(it, "medium", 300, 200)) }
        assertNull(WidgetSizing.snapshotUrl(base, "small", 300, 200))
    }
}
