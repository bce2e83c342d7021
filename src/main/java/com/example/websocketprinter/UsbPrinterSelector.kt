/*
 * Looks through the ESC/POS library's USB printer list and returns the first connection whose
 * device matches both the vendor and product ID. It returns null when the list is null or empty,
 * or when nothing matches.
 */
package com.example.websocketprinter

import android.content.Context
import com.khairo.escposprinter.connection.usb.UsbConnection
import com.khairo.escposprinter.connection.usb.UsbPrintersConnections

class UsbPrinterSelector(private val context: Context) {

    fun getPrinter(vendorId: Int, productId: Int): UsbConnection? {
        val usbPrintersConnections = UsbPrintersConnections(context)
        usbPrintersConnections.list?.forEach { usbConnection ->
            val device = usbConnection?.device
            if (device != null && device.vendorId == vendorId && device.productId == productId) {
                return usbConnection
            }
        }
        return null
    }
}
