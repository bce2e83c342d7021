/*
 * Checks that the page's printMessage writes to a USB device only when that device has the
 * configured vendor and product ids and a printer-class interface. Devices that fail either test
 * are attached first and must get nothing. Two messages then go to the matching printer, and
 * printed() shows one entry per message, so each print opens its own connection.
 */
package com.example.websocketprinter

import android.hardware.usb.UsbConstants
import org.junit.Assert.assertEquals
import org.junit.Test

class UsbPrintingTest : AppTest() {

    @Test
    fun printMessageSendsTheTextToTheConfiguredUsbPrinter() {
        launch()
        val android = pageInterface<WebAppInterface>("Android")
        // With no device attached, the call must return without printing anything.
        android.printMessage("no printer")
        val vendorId = activity.resources.getInteger(R.integer.usb_printer_vendor_id)
        val productId = activity.resources.getInteger(R.integer.usb_printer_product_id)
        attachUsbDevice(vendorId + 1, productId)
        // This device has the right ids but a mass-storage interface, so it is rejected before any
        // connection is opened.
        attachUsbDevice(vendorId, productId, UsbConstants.USB_CLASS_MASS_STORAGE)
        android.printMessage("not a printer")
        assertEquals(emptyList<String>(), printed())

        configuredUsbPrinter()
        android.printMessage("Scontrino n. 1")
        android.printMessage("Totale 3,50 €")
        assertEquals(listOf("Scontrino n. 1", "Totale 3,50 €"), printed())
    }
}
