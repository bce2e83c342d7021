// Stand-in for the ESC/POS printer library's USB classes (com.khairo.escposprinter), which no
// registry here serves: sends bytes to a USB printer's bulk OUT endpoint through UsbManager.
package com.khairo.escposprinter.connection.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.io.IOException

internal fun printerInterface(device: UsbDevice): UsbInterface? =
    (0 until device.interfaceCount).map { device.getInterface(it) }
        .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }

class UsbConnection(private val usbManager: UsbManager, val device: UsbDevice) {
    private var connection: UsbDeviceConnection? = null
    private var endpoint: UsbEndpoint? = null
    private val pending = ByteArrayOutputStream()

    // Opens the device and claims its printer interface
    fun connect(): UsbConnection {
        if (connection != null) return this
        val printer = printerInterface(device) ?: throw IOException("${device.deviceName} is not a printer")
        val out = (0 until printer.endpointCount).map { printer.getEndpoint(it) }
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
            ?: throw IOException("${device.deviceName} has no bulk OUT endpoint")
        val opened = usbManager.openDevice(device) ?: throw IOException("Cannot open ${device.deviceName}")
        if (!opened.claimInterface(printer, true)) {
            opened.close()
            throw IOException("Cannot claim the printer interface of ${device.deviceName}")
        }
        connection = opened
        endpoint = out
        return this
    }

    // Keeps the bytes until send
    fun write(bytes: ByteArray) {
        pending.write(bytes)
    }

    // Sends the written bytes to the printer
    fun send() {
        val opened = connection ?: throw IOException("Not connected")
        val bytes = pending.toByteArray()
        pending.reset()
        if (opened.bulkTransfer(endpoint, bytes, bytes.size, 0) < 0) {
            throw IOException("USB transfer to ${device.deviceName} failed")
        }
    }

    // Closing the connection also releases the claimed interface
    fun disconnect() {
        connection?.close()
        connection = null
        pending.reset()
    }
}
