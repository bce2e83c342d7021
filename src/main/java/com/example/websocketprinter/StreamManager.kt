/*
 * Bridges a WebView page to raw TCP sockets and paired Bluetooth serial devices: StreamManager's
 * JavascriptInterface methods open, write to and close streams, and every result and every piece
 * of incoming data goes back as JSON passed to window.handleNativeStreamEvent. Opens run on fresh
 * threads. Each one registers its stream in a concurrent map, keyed by an id whose first character
 * ('s' or 'b') picks the map in every later call, and only then starts a reader thread. Each
 * reader decodes UTF-8, splits the text into brace-balanced JSON objects or line-ended text, and
 * emits these as streamData events, while all writes go through one serial executor. Every close
 * path removes the map entry first, so a stream's socket is closed only by the call that removed
 * it.
 */
package com.example.websocketprinter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// ==========================================================
//  Stream Manager
// ==========================================================
class StreamManager(
    private val context: Context,
    private val webView: WebView
) {

    // ---------- Internal State ----------
    private data class ManagedTcpStream(
        val socket: Socket,
        val outputStream: OutputStream,
        val readerThread: Thread
    )

    /**
     * Same bundle as the TCP entry, but for an RFCOMM socket; closing needs the reader thread to
     * interrupt it and the socket to unblock its read.
     */
    private data class ManagedBluetoothStream(
        val socket: BluetoothSocket,
        val outputStream: OutputStream,
        val readerThread: Thread
    )

    // Use ConcurrentHashMap for thread safety
    private val activeTcpStreams = ConcurrentHashMap<String, ManagedTcpStream>()
    /**
     * Holds open Bluetooth streams under ids starting with "b-", while TCP streams live in the map
     * above under "s-" ids; the first character of an id is all that picks the map.
     */
    private val activeBluetoothStreams = ConcurrentHashMap<String, ManagedBluetoothStream>()

    // Writes run one at a time, in the order the page calls send and sendBase64
    private val writer = ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, LinkedBlockingQueue())

    /**
     * Resolved on the first Bluetooth call; it is null when the device has no Bluetooth adapter,
     * which both Bluetooth entry points report as an error.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        BluetoothAdapter.getDefaultAdapter()
    }
    
    // Standard Serial Port Profile (SPP) UUID
    private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    // ---------- Helpers ----------
    
    private fun sendEventToJs(event: JSONObject) {
        // Backslashes are escaped before single quotes so the JSON can sit inside the
        // single-quoted JS literal below; in the other order, the backslash added before a quote
        // would be doubled too. Example: {"m":"it's"} becomes {"m":"it\'s"}.
        val json = event.toString()
            .replace("\\", "\\\\")
            .replace("'", "\\'")
        val js = "window.handleNativeStreamEvent('$json');"
        // evaluateJavascript must run on the WebView's thread; posts run in order, so events from
        // any one thread reach the page in the order they were sent.
        webView.post { webView.evaluateJavascript(js, null) }
    }

    // Helper to create a standardized success response
    private fun createOpenSuccessResponse(requestId: String, streamId: String): JSONObject {
        // Payload of a successful openStream or openBluetoothStream; the page matches it to its
        // call by requestId and keeps data.streamId for later calls.
        return JSONObject()
            .put("type", "response")
            .put("requestId", requestId)
            .put("ok", true)
            .put("data", JSONObject().put("streamId", streamId))
    }

    // Helper to create a standardized error response
    private fun createOpenErrorResponse(requestId: String, e: Exception): JSONObject {
        // Only the exception message reaches the page, prefixed with "Failed to connect: "; the
        // full stack trace goes to the log.
        Log.e("StreamManager", "Failed to open stream for request $requestId", e)
        return JSONObject()
            .put("type", "response")
            .put("requestId", requestId)
            .put("ok", false)
            .put("error", "Failed to connect: ${e.message}")
    }

    // Helper to create a streamEnd event
    private fun createStreamEndEvent(streamId: String, reason: String, error: String? = null): JSONObject {
        // The error field is present only when a message is given, as for read_error.
        val event = JSONObject().put("type", "streamEnd").put("streamId", streamId).put("reason", reason)
        if (error != null) {
            event.put("error", error)
        }
        return event
    }

    /**
     * Builds a reader thread for any input stream; the caller starts it.
     */
    private fun buildReaderThread(streamId: String, rawIn: InputStream): Thread {
        // Not started here, so the opener can register the stream and send its success response
        // before any streamData event can be posted.
        return thread(start = false) {
            val buf = ByteArray(4096)
            // Keeps the bytes of a character that a read split until the next read completes it
            val decoder = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
            // Holds the bytes of one read plus room for the leftover bytes of a UTF-8 character
            // that a read split.
            val pending = ByteBuffer.allocate(buf.size + 4)
            // Text of the chunk being built; it never starts with whitespace because leading
            // whitespace is skipped below.
            val acc = StringBuilder()
            // Depth of open braces once a chunk turns into JSON; for example {"a":{"b":1}} takes
            // it to 1, 2, 1 and 0, and the chunk flushes at the last brace.
            var braceCount = 0
            var inJson = false
            // Time of the last successful read, so that a timeout flushes a tail only after more
            // than 200 ms without data.
            var lastDataAt = System.currentTimeMillis()

            // Sends the trimmed buffer as one streamData event and resets all framing state, so
            // the next character starts a new chunk in text mode.
            fun flushChunk(reason: String) {
                if (acc.isEmpty()) return
                val chunk = acc.toString().trim()
                if (chunk.isNotEmpty()) {
                    Log.d("StreamManager", "Flushing chunk for $streamId ($reason): $chunk")
                    sendEventToJs(
                        JSONObject()
                            .put("type", "streamData")
                            .put("streamId", streamId)
                            .put("data", chunk)
                    )
                }
                acc.setLength(0)
                braceCount = 0
                inJson = false
            }

            // However this block ends, the finally below drops the stream from its map if it is
            // still there; its reason internal_cleanup adds no streamEnd of its own.
            try {
                // The interrupt comes from closeTcpStreamInternal or closeBluetoothStreamInternal.
                while (!Thread.currentThread().isInterrupted) {
                    val n = try {
                        // A Bluetooth read never times out: while a tail waits, poll so it still gets flushed
                        var waited = 0
                        // Polls only while a partial chunk waits; with nothing buffered, the read
                        // below may block indefinitely. After 250 ms with no available bytes, it
                        // takes the same path as a TCP read timeout.
                        while (acc.isNotEmpty() && rawIn.available() == 0) {
                            if (waited >= 250) throw SocketTimeoutException()
                            Thread.sleep(10); waited += 10
                        }
                        // On TCP, the 250 ms soTimeout makes this throw SocketTimeoutException
                        // when no bytes arrive.
                        rawIn.read(buf)
                    } catch (ste: SocketTimeoutException) {
                        val now = System.currentTimeMillis()
                        // Example: a line that arrived 300 ms ago without a newline is flushed on
                        // this timeout; one received 100 ms ago waits for a later timeout.
                        if (now - lastDataAt > 200) {
                            val tail = acc.toString().trim()
                            if (inJson && braceCount == 0 && tail.endsWith('}')) {
                                flushChunk("timeout_json_tail")
                                continue
                            }
                            if (tail.isNotEmpty()) {
                                flushChunk("timeout_text_tail")
                                continue
                            }
                        }
                        // Either nothing is buffered or the data is too recent, so reading
                        // continues.
                        continue
                    }

                    if (n == -1) { // Graceful remote close
                        break
                    }

                    lastDataAt = System.currentTimeMillis()
                    // Appends the new bytes after any leftover bytes and switches the buffer to
                    // reading.
                    pending.put(buf, 0, n).flip()
                    val decoded = CharBuffer.allocate(pending.remaining())
                    // With endOfInput false, an incomplete character at the end stays in pending
                    // rather than being replaced, while malformed bytes become the replacement
                    // character. The char buffer gets one slot per byte, which is enough because
                    // UTF-8 never yields more chars than bytes.
                    decoder.decode(pending, decoded, false)
                    // Moves the undecoded leftover to the front so the next read appends after it;
                    // for example, the two bytes of é split across reads decode once the second
                    // byte arrives.
                    pending.compact()
                    val s = decoded.flip().toString()

                    for (ch in s) {
                        // Skips whitespace between chunks, such as the line break after a flushed
                        // JSON object.
                        if (acc.isEmpty() && ch.isWhitespace()) continue
                        acc.append(ch)
                        // Text before the first brace stays in the chunk; from that brace on, only
                        // brace balance ends the chunk, so newlines inside the JSON do not split
                        // it.
                        if (!inJson && ch == '{') inJson = true

                        if (inJson) {
                            if (ch == '{') braceCount++
                            if (ch == '}') braceCount--
                            if (braceCount == 0 && acc.isNotEmpty()) {
                                flushChunk("json_balanced")
                            }
                        } else {
                            // Text chunks end at either line-break character; a CRLF pair gives
                            // one chunk, because the LF is skipped as leading whitespace of the
                            // next one.
                            if (ch == '\n' || ch == '\r') {
                                flushChunk("newline_or_cr")
                            }
                        }
                    }
                }
                // Loop finished, either by remote close or local interrupt
                flushChunk("eof_remaining")
                // Reached when read returns -1 or when the loop sees an interrupt; both cases send
                // reason remote_close.
                sendEventToJs(createStreamEndEvent(streamId, "remote_close"))
            } catch (e: IOException) {
                 // Only log/send error if it's not an expected "socket closed" exception
                if (!"Socket closed".equals(e.message, ignoreCase = true)) {
                    // Any other read failure becomes a read_error streamEnd carrying the exception
                    // message.
                    Log.e("StreamManager", "Read error on stream $streamId", e)
                    sendEventToJs(createStreamEndEvent(streamId, "read_error", e.message))
                }
            } catch (e: InterruptedException) {
                // Closed locally while waiting for a tail
            } finally {
                // Guarantee cleanup happens no matter how the loop exits.
                closeStreamInternal(streamId, "internal_cleanup")
            }
        }
    }

    // ---------- JavascriptInterface Methods ----------

    @JavascriptInterface
    fun openStream(ip: String, port: Int, requestId: String) {
        // The s- prefix routes every later call for this id to the TCP map.
        val streamId = "s-${UUID.randomUUID()}"
        // Connecting blocks, so it runs on its own thread, and the page learns the outcome only
        // through the response event.
        thread {
            try {
                val socket = Socket(ip, port)
                // Makes reads time out every 250 ms so the reader can flush tails that lack a
                // terminator.
                socket.soTimeout = 250
                val readerThread = buildReaderThread(streamId, socket.getInputStream())
                // Registered before the success response, so a send issued as soon as the page
                // sees the id will find it, and before the reader starts, so the reader's final
                // cleanup finds the entry.
                activeTcpStreams[streamId] = ManagedTcpStream(socket, socket.getOutputStream(), readerThread)
                Log.d("StreamManager", "OPEN OK streamId=$streamId tcp://$ip:$port")
                sendEventToJs(createOpenSuccessResponse(requestId, streamId))
                readerThread.start()
            } catch (e: Exception) {
                // Connect failures, such as an unknown host or a refused connection, arrive here
                // as an error response with the same requestId.
                sendEventToJs(createOpenErrorResponse(requestId, e))
            }
        }
    }

    /**
     * Queues the write on the single writer thread, so writes from send and sendBase64 reach each
     * stream in call order and one slow write delays the rest; the result comes back as a response
     * event, never a return value.
     */
    @JavascriptInterface
    fun send(streamId: String, payload: String, requestId: String) {
        writer.execute {
            val res = JSONObject()
                .put("type", "response")
                .put("requestId", requestId)

            try {
                // Text is sent as UTF-8 with no terminator added, so any newline the device
                // expects must be in the payload.
                val bytes = payload.toByteArray(Charsets.UTF_8)
                Log.d("StreamManager", "TX streamId=$streamId len=${bytes.size} ascii=$payload")

                // Dispatches on the id's first character; an unknown or empty id gives null and is
                // reported below.
                val outStream: OutputStream? = when (streamId.firstOrNull()) {
                    's' -> activeTcpStreams[streamId]?.outputStream
                    'b' -> activeBluetoothStreams[streamId]?.outputStream
                    else -> null
                }

                if (outStream != null) {
                    // Throws on failure, caught below
                    outStream.write(bytes)
                    outStream.flush()
                    res.put("ok", true)
                    sendEventToJs(res)
                } else { // Stream was not found
                    // Distinct codes let the page tell a closed or unknown stream apart from a
                    // malformed id.
                    val errReason = when (streamId.firstOrNull()) {
                        's' -> "STREAM_NOT_FOUND"
                        'b' -> "BT_STREAM_NOT_FOUND"
                        null -> "EMPTY_STREAM_ID"
                        else -> "INVALID_STREAM_ID"
                    }
                    res.put("ok", false).put("error", errReason)
                    sendEventToJs(res) 
                    // Ends this task; nothing else runs after the not-found response.
                    return@execute
                }
            } catch (e: Exception) {
                // Handle write failures and clean up the dead stream
                Log.e("StreamManager", "Write error on stream $streamId", e)
                // The failed response is posted before the streamEnd event that the cleanup below
                // sends.
                res.put("ok", false).put("error", "WRITE_FAILED: ${e.message}")
                sendEventToJs(res) // Inform JS that this specific write failed

                // Clean up the stale stream object so the next attempt is clean.
                when (streamId.firstOrNull()) {
                    's' -> if (activeTcpStreams.containsKey(streamId)) {
                        // The containsKey checks skip the close when the stream is already gone;
                        // closeStreamInternal itself would also return false then.
                        closeStreamInternal(streamId, "write_error")
                    }
                    'b' -> if (activeBluetoothStreams.containsKey(streamId)) {
                        closeStreamInternal(streamId, "write_error")
                    }
                }
            }
        }
    }

    @JavascriptInterface
    fun sendBase64(streamId: String, b64: String, requestId: String) {
        // Uses the same serial writer as send, so base64 and text writes interleave in call order.
        writer.execute {
            val res = JSONObject().put("type", "response").put("requestId", requestId)
            try {
                // A malformed base64 string throws here and takes the failure path below.
                val data = Base64.decode(b64, Base64.DEFAULT)
                // Not-found and invalid ids are thrown as IOException so every failure shares one
                // catch.
                when (streamId.firstOrNull()) {
                    's' -> {
                        val mS = activeTcpStreams[streamId] ?: throw IOException("TCP stream not found")
                        mS.outputStream.write(data); mS.outputStream.flush()
                    }
                    'b' -> {
                        val mS = activeBluetoothStreams[streamId] ?: throw IOException("Bluetooth stream not found")
                        mS.outputStream.write(data); mS.outputStream.flush()
                    }
                    else -> throw IOException("Invalid stream type for ID: $streamId")
                }
                res.put("ok", true)
            } catch (e: Exception) {
                // Same cleanup logic as send
                Log.e("StreamManager", "Write error on stream $streamId (sendBase64)", e)
                res.put("ok", false).put("error", "Write failed: ${e.message}")
                // Runs for every failure, including a decode error on a live stream, which is then
                // closed; for a missing or invalid id it returns false and does nothing. Unlike in
                // send, the streamEnd is posted before the failed response.
                closeStreamInternal(streamId, "write_error")
            }
            // One response per call, sent after either path.
            sendEventToJs(res)
        }
    }
    
    /**
     * Runs on the calling thread, not the writer, so a write queued earlier may run after this and
     * report the stream as not found.
     */
    @JavascriptInterface
    fun closeStream(streamId: String, requestId: String) {
        // True only when the id was registered; the close also posts a local_close streamEnd
        // before this response.
        val wasClosed = closeStreamInternal(streamId, "local_close")
        val res = JSONObject()
            .put("type", "response")
            .put("requestId", requestId)
            .put("ok", wasClosed)
        if (!wasClosed) {
            res.put("error", "Stream not found: $streamId")
        }
        sendEventToJs(res)
    }

    /**
     * The b- id, connection and registration follow the same order as openStream; every failure,
     * including a missing permission, returns an error response.
     */
    @JavascriptInterface
    fun openBluetoothStream(deviceName: String, requestId: String) {
        val streamId = "b-${UUID.randomUUID()}"
        thread {
            try {
                // On Android 12 and later, reading bonded devices and connecting require the
                // BLUETOOTH_CONNECT runtime permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    throw SecurityException("Bluetooth permission BLUETOOTH_CONNECT not granted.")
                }
                val adapter = bluetoothAdapter ?: throw IOException("No Bluetooth adapter found.")
                if (!adapter.isEnabled) throw IOException("Bluetooth is not enabled.")

                // Uses the first paired device whose name matches, ignoring case; unnamed devices
                // never match, and unpaired devices are not searched.
                val device = adapter.bondedDevices.firstOrNull { it.name.equals(deviceName, ignoreCase = true) }
                    ?: throw IOException("Device not found or not paired: $deviceName")

                // No read timeout is set on this socket, which is why the reader polls available()
                // while a tail waits.
                val socket = device.createRfcommSocketToServiceRecord(sppUuid)
                // Blocks until connected or throws, and it does so on this background thread.
                socket.connect()

                val readerThread = buildReaderThread(streamId, socket.getInputStream())
                activeBluetoothStreams[streamId] = ManagedBluetoothStream(socket, socket.getOutputStream(), readerThread)
                sendEventToJs(createOpenSuccessResponse(requestId, streamId))
                readerThread.start()
            } catch (e: Exception) {
                sendEventToJs(createOpenErrorResponse(requestId, e))
            }
        }
    }

    /**
     * Returns names only, with "Unknown Device" for a null name; openBluetoothStream matches on
     * these names. Unlike opening, this does not check that Bluetooth is enabled.
     */
    @JavascriptInterface
    fun getPairedBluetoothDevices(requestId: String) {
        thread {
            val res = JSONObject().put("type", "response").put("requestId", requestId)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    throw SecurityException("Bluetooth permission BLUETOOTH_CONNECT not granted.")
                }
                val adapter = bluetoothAdapter ?: throw IOException("No Bluetooth adapter found.")
                val devices = adapter.bondedDevices.map { it.name ?: "Unknown Device" }
                res.put("ok", true).put("data", JSONArray(devices))
            } catch (e: Exception) {
                Log.e("StreamManager", "Error getting paired devices", e)
                // A null exception message is replaced so the error field is always a string.
                res.put("ok", false).put("error", e.message ?: "An unknown error occurred.")
            }
            sendEventToJs(res)
        }
    }

    // ---------- Internal Cleanup ----------
    
    /**
     * Centralized stream closing logic.
     */
    private fun closeStreamInternal(streamId: String, reason: String): Boolean {
        // Returns false for an id with neither prefix, without touching either map.
        return when (streamId.firstOrNull()) {
            's' -> closeTcpStreamInternal(streamId, reason)
            'b' -> closeBluetoothStreamInternal(streamId, reason)
            else -> false
        }
    }

    private fun closeTcpStreamInternal(streamId: String, reason: String): Boolean {
        // Atomic removal means only one of several concurrent closers (the page, the writer or the
        // reader's cleanup) runs the close below and sends the event.
        val mS = activeTcpStreams.remove(streamId)
        return if (mS != null) {
            Log.d("StreamManager", "Closing TCP stream $streamId, reason: $reason")
            try {
                // The interrupt stops the loop and any 10 ms sleep; closing the socket unblocks a
                // read that is waiting on data.
                mS.readerThread.interrupt()
                mS.socket.close()
            } catch (e: Exception) { /* Ignore cleanup exceptions */ }
            // Only local closes and write errors send a streamEnd event here
            if (reason == "local_close" || reason == "write_error") {
                sendEventToJs(createStreamEndEvent(streamId, reason))
            }
            true
        } else {
            false
        }
    }

    private fun closeBluetoothStreamInternal(streamId: String, reason: String): Boolean {
        // Mirrors the TCP close: remove first, then interrupt and close, and send streamEnd only
        // for local_close or write_error.
        val mS = activeBluetoothStreams.remove(streamId)
        return if (mS != null) {
            Log.d("StreamManager", "Closing BT stream $streamId, reason: $reason")
            try {
                mS.readerThread.interrupt()
                mS.socket.close()
            } catch (e: Exception) { /* Ignore cleanup exceptions */ }
            if (reason == "local_close" || reason == "write_error") {
                sendEventToJs(createStreamEndEvent(streamId, reason))
            }
            true
        } else {
            false
        }
    }
}
