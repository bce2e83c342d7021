package com.example.websocketprinter

import org.junit.Test

/**
 * The README's start command, left out of the test run: starts the app under Robolectric with a
 * stand-in USB printer of the configured ids, and for -Drun.seconds (60) prints each line that its
 * list shows and what reaches the printer.
 */
class RunApp : AppTest() {
    @Test
    fun run() {
        configuredUsbPrinter()
        launch()
        println("App started: WebSocket server on ws://127.0.0.1:${activity.resources.getInteger(R.integer.websocket_port)}")
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("run.seconds") ?: "60").toInt()
        var shown = 0
        while (System.currentTimeMillis() < end) {
            val texts = screenTexts()
            texts.drop(shown).forEach { println("Screen: $it") }
            shown = texts.size
            printed().filter { it.isNotEmpty() }.forEach { println("USB printer: $it") }
            Thread.sleep(100)
        }
        println("App stopped")
    }
}
