/*
 * Runs RestoryWidgetSnapshotWorker against a local HTTPS MockWebServer. It checks the request the
 * worker makes, the cached file, and what the widget shows when the server accepts, when it
 * refuses, and when the address is disallowed. Every refresh goes through the module's
 * reloadTimelines and waits for the one-off work to end, as the app would.
 */
package com.melbedor.widgets

import android.appwidget.AppWidgetManager
import android.os.Bundle

import com.melbedor.widgets.WidgetHost.awaitWork
import com.melbedor.widgets.WidgetHost.context
import com.melbedor.widgets.WidgetHost.emptyText
import com.melbedor.widgets.WidgetHost.entry
import com.melbedor.widgets.WidgetHost.imageSize
import com.melbedor.widgets.WidgetHost.manager
import com.melbedor.widgets.WidgetHost.module
import com.melbedor.widgets.WidgetHost.place
import com.melbedor.widgets.WidgetHost.store

import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RestoryWidgetSnapshotWorkerTest {
    private val server = MockWebServer()
    /**
     * This is read when the test instance is built, before startServer swaps the default, so
     * stopServer can put it back.
     */
    private val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val snapshotUrl get() = "https://localhost:${server.port}/api/v1/homescreen-widgets/snapshot"

    @Before
    fun startServer() {
        // The server presents a certificate for localhost, and the default HttpsURLConnection
        // factory is made to trust it. That lets the worker's plain URL.openConnection reach the
        // server over HTTPS.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.start()
        HttpsURLConnection.setDefaultSSLSocketFactory(HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory())
    }

    @After
    fun stopServer() {
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
        server.close()
    }

    private fun answer(code: Int, body: Buffer = Buffer()) {
        server.dispatcher = object : Dispatcher() {
            // Each response gets a copy because reading a Buffer consumes it, so a second request
            // would otherwise get an empty body.
            override fun dispatch(request: RecordedRequest) = MockResponse.Builder().code(code).body(body.copy()).build()
        }
    }

    /** Places a widget of 300 x 200 bound to [entry], then asks for the immediate refresh and waits for it. */
    private fun refresh(entry: org.json.JSONObject): Int {
        val appWidgetId = place()
        store(entry)
        // A height of 200 puts the widget in the medium family, and both bounds go into the
        // snapshot URL.
        manager.updateAppWidgetOptions(appWidgetId, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200)
        })
        WidgetStore.select(context, appWidgetId, entry.getString("id"))
        // This queues the restory-widget-immediate work that the next line waits for.
        module().call("reloadTimelines")
        awaitWork("restory-widget-immediate")
        return appWidgetId
    }

    @Test
    fun anAcceptedSnapshotIsCachedAndShown() {
        val png = Buffer().also { ImageIO.write(BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB), "png", it.outputStream()) }
        answer(200, png)
        val appWidgetId = refresh(entry("a", "snapshotUrl" to snapshotUrl, "token" to "secret"))
        val request = server.takeRequest()
        // The family is appended as a path segment, and the reported bounds go into the query.
        assertEquals("/api/v1/homescreen-widgets/snapshot/medium?width=300&height=200", request.target)
        assertEquals("Bearer secret", request.headers["Authorization"])
        assertTrue(File(WidgetStore.directory(context), "remote-$appWidgetId-medium.png").isFile)
        // 320x160 is the served PNG, shown instead of the 400x200 entry image.
        assertEquals("320x160", imageSize(appWidgetId))
    }

    @Test
    fun aRefusedTokenRevokesTheWidget() {
        // Each code places its own widget, so the flag from one pass does not carry over to the
        // next.
        listOf(401, 403).forEach { code ->
            answer(code)
            val appWidgetId = refresh(entry("a", "snapshotUrl" to snapshotUrl))
            assertTrue(WidgetStore.preferences(context).getBoolean("revoked-$appWidgetId", false))
            // Entries still exist, so the revoked widget asks for a choice rather than for setup.
            assertEquals(context.getString(R.string.restory_widget_choose), emptyText(appWidgetId))
        }
    }

    @Test
    fun anAddressThatSnapshotUrlRefusesIsNotFetched() {
        answer(200)
        val appWidgetId = refresh(entry("a", "snapshotUrl" to "https://localhost:${server.port}/elsewhere"))
        // WidgetSizing.snapshotUrl gives no URL for this address, so the worker returns before
        // connecting and the entry's own medium image stays.
        assertEquals(0, server.requestCount)
        assertEquals("400x200", imageSize(appWidgetId))
    }
}
