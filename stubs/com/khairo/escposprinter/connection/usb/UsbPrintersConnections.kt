// Stand-in for the ESC/POS printer library's USB classes (com.khairo.escposprinter), which no
// registry here serves: lists the attached USB printers through UsbManager.
package com.khairo.escposprinter.connection.usb

import android.content.Context
import android.hardware.usb.UsbManager

class UsbPrintersConnections(context: Context) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    // The attached USB devices that have a printer-class interface
    val list: Array<UsbConnection>?
        get() = usbManager.deviceList.values
            .filter { printerInterface(it) != null }
            .map { UsbConnection(usbManager, it) }
            .toTypedArray()
}
