/*
 * Exercises the page's TCP and streaming bridges against real loopback sockets and shadow
 * Bluetooth sockets. Results reach the page only as scripts evaluated in the WebView. The helpers
 * therefore read the recorded scripts: stream events are decoded back into JSON and matched by
 * requestId, streamId, type or reason. Because the bridges answer from background threads, every
 * lookup uses waitFor, which idles the main looper for up to ten seconds.
 */
package com.example.websocketprinter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import kotlin.concurrent.thread

class TcpAndStreamTest : AppTest() {
    /**
     * Servers bind only to loopback, so the tests never listen on an outside interface.
     */
    private val loopback = InetAddress.getLoopbackAddress()

    /** The events that StreamManager sent to window.handleNativeStreamEvent, decoded. */
    private fun streamEvents(): List<JSONObject> = evaluated()
        .filter { it.startsWith("window.handleNativeStreamEvent('") }
        .map { JSONObject(it.removePrefix("window.handleNativeStreamEvent('").removeSuffix("');").replace(Regex("""\\(.)"""), "$1")) }

    /**
     * Returns the first event whose requestId matches, so each call in a test uses a unique
     * requestId.
     */
    private fun response(requestId: String): JSONObject = waitFor("response $requestId") {
        streamEvents().firstOrNull { it.optString("requestId") == requestId }
    }

    /** The JSON that a TCP call handed to window["callback"]. */
    private fun tcpCallback(callback: String): JSONObject = waitFor("callback $callback") {
        // The callback receives the JSON as a quoted JavaScript string. JSONTokener first reads
        // that string literal, and its contents are then parsed as an object.
        evaluated().firstOrNull { it.startsWith("window[\"$callback\"](") }
    }.let { JSONObject(JSONTokener(it.substringAfter("](").removeSuffix(");")).nextValue() as String) }

    /** A port on this machine where nothing listens. */
    private fun closedPort() = ServerSocket(0, 1, loopback).use { it.localPort }

    /**
     * Collects the data payloads for one stream in the order they were evaluated.
     */
    private fun data(streamId: String) =
        streamEvents().filter { it.optString("type") == "streamData" && it.optString("streamId") == streamId }.map { it.getString("data") }

    /**
     * Matches on the reason too, so a stream that ended for another reason still times out.
     */
    private fun awaitStreamEnd(streamId: String, reason: String) = waitFor("streamEnd $reason of $streamId") {
        streamEvents().firstOrNull { it.optString("type") == "streamEnd" && it.optString("streamId") == streamId && it.optString("reason") == reason }
    }

    @Test
    fun makeTcpCallSendsTheDataAndHandsTheReplyLineToTheCallback() {
        launch()
        val bridge = pageInterface<NativeTcpBridge>("NativeTcpBridge")
        // The peer reads exactly six bytes, the length of "STATUS", then sends two lines. Only the
        // first line, "OK 42", may reach the callback.
        ServerSocket(0, 1, loopback).use { server ->
            var request = ""
            val peer = thread {
                server.accept().use { socket ->
                    request = String(socket.getInputStream().readNBytes(6), Charsets.UTF_8)
                    socket.getOutputStream().write("OK 42\nmore\n".toByteArray())
                }
            }
            bridge.makeTcpCall("127.0.0.1", server.localPort, "STATUS", "onStatus")
            assertEquals("OK 42", tcpCallback("onStatus").getString("success"))
            peer.join()
            assertEquals("STATUS", request)
        }

        // Connecting to a port that nobody listens on must still report an error to the callback.
        bridge.makeTcpCall("127.0.0.1", closedPort(), "STATUS", "onError")
        assertTrue(tcpCallback("onError").getString("error").startsWith("Errore TCP: "))
        // 70000 is above the highest TCP port, 65535, and must produce an error rather than an
        // exception in the bridge.
        bridge.makeTcpCall("127.0.0.1", 70000, "STATUS", "onBadPort")
        assertTrue(tcpCallback("onBadPort").getString("error").startsWith("Errore TCP: "))
        // The server accepts but never replies. Because the assertion runs inside use, the error
        // must arrive while the connection is still open.
        ServerSocket(0, 1, loopback).use { server ->
            bridge.makeTcpCall("127.0.0.1", server.localPort, "STAMPA", "onSilent")
            server.accept().use { assertTrue(tcpCallback("onSilent").getString("error").startsWith("Errore TCP: ")) }
        }
    }

    @Test
    fun tcpStreamCarriesDataBothWaysUntilEitherSideCloses() {
        launch()
        val streams = pageInterface<StreamManager>("StreamManager")
        // A backlog of two leaves room for both connections that this block opens.
        ServerSocket(0, 2, loopback).use { server ->
            streams.openStream("127.0.0.1", server.localPort, "open")
            val peer = server.accept()
            // TCP stream ids start with "s-", and Bluetooth ones start with "b-".
            val streamId = response("open").getJSONObject("data").getString("streamId")
            assertTrue(streamId.startsWith("s-"))

            // Both CRLF and LF end a chunk. The trailing JSON object has no newline, yet it is
            // still expected as a third chunk, without the trailing space.
            peer.getOutputStream().write("riga uno\r\nriga due\n{\"a\":{\"b\":1}} ".toByteArray())
            assertEquals(listOf("riga uno", "riga due", "{\"a\":{\"b\":1}}"),
                waitFor("three chunks") { data(streamId).takeIf { it.size == 3 } })

            streams.send(streamId, "ciao\n", "send")
            assertTrue(response("send").getBoolean("ok"))
            // The Base64 text is decoded to raw bytes before sending, so the peer reads the five
            // bytes of "ciao\n" followed by these two bytes, seven in all.
            streams.sendBase64(streamId, Base64.encodeToString(byteArrayOf(0x1B, 0x40), Base64.DEFAULT), "b64")
            assertTrue(response("b64").getBoolean("ok"))
            assertEquals("ciao\n\u001B@", String(peer.getInputStream().readNBytes(7), Charsets.UTF_8))
            (1..9).forEach { streams.send(streamId, "$it", "order $it") }
            assertEquals("123456789", String(peer.getInputStream().readNBytes(9), Charsets.UTF_8))

            streams.closeStream(streamId, "close")
            assertTrue(response("close").getBoolean("ok"))
            awaitStreamEnd(streamId, "local_close")
            // Closing an id that is already closed reports ok false.
            streams.closeStream(streamId, "again")
            assertFalse(response("again").getBoolean("ok"))
            peer.close()

            // The peer closes at once, so the stream must end with reason remote_close.
            streams.openStream("127.0.0.1", server.localPort, "second")
            server.accept().close()
            awaitStreamEnd(response("second").getJSONObject("data").getString("streamId"), "remote_close")
        }

        // Port 70000 and a refused connection both fail the open with ok false. A refusal carries
        // the "Failed to connect: " prefix.
        streams.openStream("127.0.0.1", 70000, "bad port")
        assertFalse(response("bad port").getBoolean("ok"))
        streams.openStream("127.0.0.1", closedPort(), "refused")
        assertFalse(response("refused").getBoolean("ok"))
        assertTrue(response("refused").getString("error").startsWith("Failed to connect: "))
    }

    @Test
    fun bluetoothStreamListsPairedDevicesAndCarriesDataBothWays() {
        launch()
        val streams = pageInterface<StreamManager>("StreamManager")
        val application = shadowOf(RuntimeEnvironment.getApplication())
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("Stampante BT") }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(printer))

        // BLUETOOTH_CONNECT is not granted yet, so listing and opening both fail with the
        // permission message.
        streams.getPairedBluetoothDevices("denied")
        assertEquals("Bluetooth permission BLUETOOTH_CONNECT not granted.", response("denied").getString("error"))
        streams.openBluetoothStream("Stampante BT", "open denied")
        assertEquals("Failed to connect: Bluetooth permission BLUETOOTH_CONNECT not granted.", response("open denied").getString("error"))

        // On Android 11 that permission does not exist, so listing succeeds without it.
        onAndroid11 {
            streams.getPairedBluetoothDevices("android 11")
            assertTrue(response("android 11").getBoolean("ok"))
        }
        application.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        streams.getPairedBluetoothDevices("paired")
        assertEquals(JSONArray(listOf("Stampante BT")).toString(), response("paired").getJSONArray("data").toString())
        streams.openBluetoothStream("Nessuna", "unknown")
        assertEquals("Failed to connect: Device not found or not paired: Nessuna", response("unknown").getString("error"))

        // The lower-case name still opens "Stampante BT", so the name match ignores case.
        streams.openBluetoothStream("stampante bt", "open")
        val streamId = response("open").getJSONObject("data").getString("streamId")
        assertTrue(streamId.startsWith("b-"))
        // The shadow gives every device the same socket, so this handle sees the app's traffic.
        val socket = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
        socket.inputStreamFeeder.write("pronta\n".toByteArray())
        assertEquals(listOf("pronta"), waitFor("data") { data(streamId).takeIf { it.isNotEmpty() } })
        // Text with no newline is still delivered as its own chunk once it arrives.
        socket.inputStreamFeeder.write("carta in esaurimento".toByteArray())
        assertEquals(listOf("pronta", "carta in esaurimento"), waitFor("tail") { data(streamId).takeIf { it.size == 2 } })
        streams.send(streamId, "stampa", "send")
        assertTrue(response("send").getBoolean("ok"))
        assertEquals("stampa", String(socket.outputStreamSink.readNBytes(6), Charsets.UTF_8))
        streams.closeStream(streamId, "close")
        awaitStreamEnd(streamId, "local_close")
    }
}
