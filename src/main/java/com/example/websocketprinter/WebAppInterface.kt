/*
 * Gives JavaScript methods to print and to choose a Bluetooth printer, and the WebSocket callback
 * also calls printMessage directly. USB printing looks the printer up by resource IDs on every
 * call, then connects, writes, sends and disconnects. Bluetooth printing needs permissions and a
 * device saved under the key "stampante". It finds that device, checks it is available, opens a
 * socket and writes. If no device is found it asks for a new selection, and if the device is
 * unavailable it sends a notice. Failures are only logged, never thrown, so callers learn nothing
 * about the result.
 */
package com.example.websocketprinter

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

class WebAppInterface(private val context: Context, private val webView: WebView) {
    /**
     * Created once per instance, so every method here shares the same helper and its saved
     * selection.
     */
    private val gestioneBlueTooth = gestioneBlueTooth(this.context, this.webView)
    @JavascriptInterface
    fun printMessage(message: String) {
        // The printer is found again on each call, so one plugged in after start-up can still be
        // used.
        val printer = UsbPrinterSelector(context).getPrinter(
            context.resources.getInteger(R.integer.usb_printer_vendor_id),
            context.resources.getInteger(R.integer.usb_printer_product_id)
        )
        if (printer == null) {
            Log.e("MainActivity", "Stampante USB non trovata.")
            return
        }
        try {
            // If connect throws, the finally block still calls disconnect.
            printer.connect()
            // The text is sent as raw UTF-8 bytes, with no conversion for the printer's code page.
            printer.write(message.toByteArray(Charsets.UTF_8))
            printer.send()
            Log.d("MainActivity", "Stampa via USB riuscita.")
        } catch (ex: Exception) {
            Log.e("MainActivity", "Errore durante la stampa via USB: ${ex.message}")
        } finally {
            printer.disconnect()
        }
    }

    @JavascriptInterface
    fun printViaAPPBluetooth(message: String) {
        // Exposed to JavaScript only to call the private Bluetooth path.
        printViaBluetooth(message)
    }

    @JavascriptInterface
    fun scegliStampanteBTAndroid() {
        // Avvia la selezione della stampante Bluetooth
        gestioneBlueTooth.selectDevice(context, "stampante")
    }

    @JavascriptInterface
    fun recuperaStampanteBluetooth():String? {
        return gestioneBlueTooth.getSelectedDevice("stampante")
    }

    @JavascriptInterface
    fun showToast(toast: String) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
    }

    private fun printViaBluetooth(message: String) {
        // Without permissions nothing is printed and no selection dialog is opened.
        if (gestioneBlueTooth.checkPermissions()) {
            // SecurityException is caught before the general Exception because it is a subclass of
            // it; swapping the two would stop it from ever being reached.
            try {
                val deviceSelezionata = gestioneBlueTooth.getSelectedDevice("stampante")
                if (deviceSelezionata!=null){
                    // Cerca il dispositivo Bluetooth selezionato
                    val printerDevice: BluetoothDevice? = gestioneBlueTooth.findBluetoothDevice(deviceSelezionata)
                    if (printerDevice != null) {
                        // Verifica se il device è disponibile per la stampa
                        val isDeviceAvailable = gestioneBlueTooth.checkSavedDeviceAvailability("stampante")
                        if (isDeviceAvailable){
                            // Crea un socket per la comunicazione
                            val bluetoothSocket: BluetoothSocket? = gestioneBlueTooth.createBluetoothSocket(printerDevice)
                            try {
                                // If createBluetoothSocket returned null, every safe call here
                                // does nothing and the success log still runs.
                                bluetoothSocket?.connect()
                                // Invia i dati alla stampante
                                val outputStream = bluetoothSocket?.outputStream
                                outputStream?.write(message.toByteArray(Charsets.UTF_8))
                                outputStream?.flush()
                                outputStream?.close()
                            } finally {
                                // The socket is closed even if writing fails, and the exception
                                // then goes on to the outer catch.
                                bluetoothSocket?.close()
                            }
                            Log.d("MainActivity", "Stampa via Bluetooth riuscita.")
                        }else {
                            Log.e("MainActivity", "Device non disponibile.")
                            // Notifica l'utente che il device non è più disponibile
                            gestioneBlueTooth.notifyDeviceUnavailable(deviceSelezionata, "stampante")
                        }
                    }else {
                        Log.e("MainActivity", "Stampante Bluetooth non trovata.")
                        // Ripeti la selezione del device
                        gestioneBlueTooth.selectDevice(context, "stampante")
                    }
                }else{
                    // Ripeti la selezione del device
                    gestioneBlueTooth.selectDevice(context, "stampante")
                }

            } catch (ex: SecurityException) {
                // Gestione dell'eccezione di sicurezza
                Log.e("MainActivity", "Errore di sicurezza durante l'accesso al Bluetooth: ${ex.message}")
            } catch (ex: Exception) {
                // On other failures, a saved device is reported as unavailable by its string
                // value; with no device saved, selection is asked for again.
                if (gestioneBlueTooth.getSelectedDevice("stampante")!= null){
                    Log.e("MainActivity", "Errore durante la stampa via Bluetooth: ${ex.message}")
                    val deviceName = gestioneBlueTooth.getSelectedDevice("stampante").toString()
                    gestioneBlueTooth.notifyDeviceUnavailable(deviceName, "stampante")
                }else{
                    Log.e("MainActivity", "Errore durante la stampa via Bluetooth: ${ex.message}")
                    // Ripeti la selezione del device
                    gestioneBlueTooth.selectDevice(context, "stampante")
                }
            }
        } else {
            Log.e("MainActivity", "Errore durante la stampa via Bluetooth: permessi non concessi")
        }
    }

}
