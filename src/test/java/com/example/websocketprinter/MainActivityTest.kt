package com.example.websocketprinter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class MainActivityTest : AppTest() {

    @Test
    fun startShowsThePageWithItsInterfacesAndTheWebSocketServer() {
        launch()
        assertTrue(pageInterface<Any>("Android") is WebAppInterface)
        assertTrue(pageInterface<Any>("NativeTcpBridge") is NativeTcpBridge)
        assertTrue(pageInterface<Any>("StreamManager") is StreamManager)
        assertTrue(webView().settings.javaScriptEnabled)
        assertEquals(activity.getString(R.string.web_app_url), shadowOf(webView()).lastLoadedUrl)
        // connectClient keeps retrying until the server accepts, so this check also waits for the
        // server to start.
        assertTrue(connectClient(LinkedBlockingQueue()).isOpen)
    }

    @Test
    fun webSocketMessagesAreEchoedListedAndPrinted() {
        configuredUsbPrinter()
        launch()
        val received = LinkedBlockingQueue<String>()
        val client = connectClient(received)
        // The greeting arrives before any echo, and each poll waits up to five seconds.
        assertEquals("WS: Welcome to the server!", received.poll(5, TimeUnit.SECONDS))
        client.send("first")
        assertEquals("Echo: first", received.poll(5, TimeUnit.SECONDS))
        client.send("second")
        assertEquals("Echo: second", received.poll(5, TimeUnit.SECONDS))

        // The list is updated through the main looper, so the test idles until exactly two texts
        // are shown.
        assertEquals(listOf("first", "second"), waitFor("the list") { screenTexts().takeIf { it.size == 2 } })
        // printed() has one entry per opened USB connection, so this expects each message to be
        // printed on its own connection.
        assertEquals(listOf("first", "second"), printed())

        controller.pause().stop().destroy()
        // Binding the port again throws if the destroyed activity still holds it, so the test
        // proves that the server was stopped.
        ServerSocket(activity.resources.getInteger(R.integer.websocket_port)).close()
    }
}
