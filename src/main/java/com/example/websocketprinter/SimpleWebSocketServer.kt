/*
 * Wraps the Java-WebSocket server, which listens on the given port on every local address. Open
 * connections are kept in a set that onOpen fills and onClose empties. Each non-null text message
 * goes first to the callback and only then gets an echo back to its sender. The library calls
 * these methods on its own threads, so the callback runs off the main thread.
 */
package com.example.websocketprinter

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArraySet

class SimpleWebSocketServer(
    port: Int,
    private val onMessageReceived: (String) -> Unit
) : WebSocketServer(InetSocketAddress(port)) {

    /**
     * Kotlin initializes in declaration order, so this block runs before activeConnections exists
     * and must not touch it.
     */
    init {
        // Zero turns off lost-connection checks, so idle clients are never dropped by timeout.
        connectionLostTimeout = 0
        // Lets a new server bind the port right after an earlier one has stopped.
        isReuseAddr = true
    }

    override fun onOpen(conn: WebSocket?, handshake: ClientHandshake?) {
        println("WS: New connection from ${conn?.remoteSocketAddress}")
        // A null conn is skipped; the set ignores a connection added twice.
        conn?.let { activeConnections.add(it) }
        conn?.send("WS: Welcome to the server!")
    }

    override fun onClose(conn: WebSocket?, code: Int, reason: String?, remote: Boolean) {
        println("WS: Closed connection to ${conn?.remoteSocketAddress} " +
                "with exit code $code additional info: $reason")
        conn?.let { activeConnections.remove(it) }
    }

    // Server threads add and remove while closeAllConnections iterates
    private val activeConnections: MutableSet<WebSocket> = CopyOnWriteArraySet()

    override fun onMessage(conn: WebSocket?, message: String?) {
        println("WS: Received message from ${conn?.remoteSocketAddress}: $message")

        // The echo below waits until the callback returns; if the callback throws, no echo is
        // sent.
        message?.let { onMessageReceived(it) }

        // A null message is echoed as "Echo: null".
        conn?.send("Echo: $message")
    }

    override fun onError(conn: WebSocket?, ex: Exception?) {
        println("WS: An error occurred on connection ${conn?.remoteSocketAddress}: ${ex?.message}")
    }

    override fun onStart() {
        println("WS: Server started successfully!")
    }

    fun stopServer() {
        try {
            // Any exception from stopping, interruption included, is only printed.
            super.stop()
            println("WS: Server stopped successfully!")
        } catch (e: Exception) {
            println("WS: Error stopping server: ${e.message}")
        }
    }

    // Chiude tutte le connessioni attive
    fun closeAllConnections() {
        try {
            // The loop walks a snapshot. Each close can fire onClose, which removes entries while
            // the loop runs, and clear() then empties whatever is left.
            activeConnections.forEach { conn: WebSocket ->
                conn.close()
            }
            activeConnections.clear()
        } catch (e: Exception) {
            println("WS: Error closing connections: ${e.message}")
        }
    }

}
