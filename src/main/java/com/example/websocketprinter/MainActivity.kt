/*
 * Shows a WebView that loads the web app named in resources, with three JavaScript bridges. It
 * also starts a WebSocket server on a port set in resources. Each text message that reaches the
 * server is added to a Compose list and is passed to the same WebAppInterface that JavaScript
 * uses, which prints it over USB. onDestroy closes the client connections and then stops the
 * server.
 */
package com.example.websocketprinter

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.viewinterop.AndroidView
import com.example.websocketprinter.ui.theme.WebSocketPrinterTheme

class MainActivity : ComponentActivity() {
    /**
     * Compose watches this snapshot state list, so each add makes Greeting draw again; messages
     * are only ever added and never cleared.
     */
    private val messages = mutableStateListOf<String>()
    /**
     * Assigned in onCreate, so onDestroy expects onCreate to have run first.
     */
    private lateinit var webSocketServer: SimpleWebSocketServer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // One instance serves both JavaScript, as "Android", and the server callback below, so
        // both paths share its Bluetooth helper.
        val webAppInterface = WebAppInterface(this, webView)
        webView.addJavascriptInterface(webAppInterface, "Android")
        webView.addJavascriptInterface(NativeTcpBridge(webView), "NativeTcpBridge")
        webView.addJavascriptInterface(StreamManager(this, webView), "StreamManager")
        webView.loadUrl(getString(R.string.web_app_url))

        // Each message is listed on the UI thread and printed on the server's own thread
        webSocketServer = SimpleWebSocketServer(resources.getInteger(R.integer.websocket_port)) { message ->
            runOnUiThread { messages.add(message) }
            webAppInterface.printMessage(message)
        }
        // start() runs the server on its own thread and returns at once, so onCreate goes on to
        // set the content.
        webSocketServer.start()

        setContent {
            WebSocketPrinterTheme {
                Column {
                    Greeting(messages)
                    // The factory hands back the WebView made above instead of building a new one,
                    // so the bridges and loaded page stay attached.
                    AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
                }
            }
        }
    }

    override fun onDestroy() {
        // Connections are closed first, then the server is stopped, and both happen before
        // super.onDestroy.
        webSocketServer.closeAllConnections()
        webSocketServer.stopServer()
        super.onDestroy()
    }
}

/**
 * Draws one Text per message in list order, aligned top and start.
 */
@Composable
fun Greeting(messages: List<String>, modifier: Modifier = Modifier) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
    ) {
        messages.forEach { message ->
            Text(message)
        }
    }
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    WebSocketPrinterTheme {
        Greeting(messages = mutableListOf<String>(
            "Server started successfully!",
            "Connection from 192.168.1.1",
        ))
    }

}
