package com.example.websocketprinter

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor

/** Keeps every script that the app evaluates in its page (ShadowWebView keeps only the last). */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    val evaluated = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        evaluated.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/** Keeps the connections that the app opens (ShadowUsbManager opens a new one on every call). */
@Implements(UsbManager::class)
class RecordingShadowUsbManager : ShadowUsbManager() {
    val opened = mutableListOf<UsbDeviceConnection>()

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        super.openDevice(device)?.also { opened.add(it) }
}

/** Starts MainActivity as the app does, and destroys it after each test so the WebSocket port is free. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class, RecordingShadowUsbManager::class])
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val usbManager get() = Shadow.extract<RecordingShadowUsbManager>(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java))

    fun launch(): MainActivity {
        // Compose keeps the first test's Choreographer, which Robolectric replaces in each test,
        // and waits for a frame or a message that the reset dropped
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(main, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(main, "scheduledFrameDispatch", false)
        ReflectionHelpers.setField(main, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(main.frameClock, "choreographer", Choreographer.getInstance())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    @After
    fun destroy() {
        if (::controller.isInitialized && !controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    inline fun <reified T> pageInterface(name: String): T =
        shadowOf(webView()).getJavascriptInterface(name) as T

    fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + (0 until ((view as? ViewGroup)?.childCount ?: 0)).flatMap { views((view as ViewGroup).getChildAt(it)) }

    fun webView(): WebView = views().filterIsInstance<WebView>().single()

    /** Runs [block] as on Android 11, where BLUETOOTH_CONNECT does not exist, so it is never granted. */
    fun onAndroid11(block: () -> Unit) {
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            block()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper, where background threads post, until the condition holds. */
    fun <T> waitFor(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun evaluated(): List<String> = Shadow.extract<RecordingShadowWebView>(webView()).evaluated

    /** The text that the screen shows, in order. */
    fun screenTexts(): List<String> {
        idle()
        return views().filterIsInstance<ViewRootForTest>().flatMap { it.semanticsOwner.getAllSemanticsNodes(false) }
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    }

    /** A WebSocket client of the app's server, once it listens; what it receives goes to [received]. */
    fun connectClient(received: LinkedBlockingQueue<String>): WebSocketClient = waitFor("the WebSocket server") {
        val client = object : WebSocketClient(URI("ws://127.0.0.1:${activity.resources.getInteger(R.integer.websocket_port)}")) {
            override fun onOpen(handshake: ServerHandshake?) {}
            override fun onMessage(message: String) { received.add(message) }
            override fun onClose(code: Int, reason: String?, remote: Boolean) {}
            override fun onError(ex: Exception?) {}
        }
        client.takeIf { it.connectBlocking(1, TimeUnit.SECONDS) }
    }

    /** Attaches a USB device with one interface of the given class and a bulk OUT endpoint. */
    fun attachUsbDevice(vendorId: Int, productId: Int, interfaceClass: Int = UsbConstants.USB_CLASS_PRINTER): UsbDevice {
        val usbInterface = UsbInterface(0, 0, "printer", interfaceClass, 1, 2)
        usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val configuration = UsbConfiguration(1, "default", 0, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        val device = UsbDevice.Builder("/dev/bus/usb/$vendorId/$productId-$interfaceClass", vendorId, productId, 0, 0, 0,
            "maker", "printer", "1.0", arrayOf(configuration), "serial", false, false, false, false, false).build(IUsbSerialReader.Default())
        usbManager.addOrUpdateUsbDevice(device, true)
        return device
    }

    fun configuredUsbPrinter() = attachUsbDevice(
        RuntimeEnvironment.getApplication().resources.getInteger(R.integer.usb_printer_vendor_id),
        RuntimeEnvironment.getApplication().resources.getInteger(R.integer.usb_printer_product_id))

    /** What reached the USB printer: the bytes sent on each connection that the app opened. */
    fun printed(): List<String> = usbManager.opened.map { connection ->
        shadowOf(connection).outgoingDataStream.let { String(it.readNBytes(it.available()), Charsets.UTF_8) }
    }
}
