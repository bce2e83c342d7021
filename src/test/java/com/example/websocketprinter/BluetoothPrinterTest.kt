/*
 * Drives the page's "Android" interface for Bluetooth printing under Robolectric, with bonded
 * devices, permissions and the adapter state set on the shadows before each call. Each test first
 * calls launch, and that order matters because the interface is found in the launched activity's
 * WebView. Printer choice goes through the item dialog, which the tests click through the latest
 * shown dialog. What the app writes is read back from the shadow RFCOMM socket.
 */
package com.example.websocketprinter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.util.UUID

class BluetoothPrinterTest : AppTest() {
    /**
     * Looked up on every access, so after a relaunch it returns the new activity's interface
     * rather than the destroyed one.
     */
    private val android get() = pageInterface<WebAppInterface>("Android")

    /**
     * Bonds one device per name, with MAC addresses that differ only in the index, for example the
     * second name gets the address ending in 01.
     */
    private fun pair(vararg names: String): List<BluetoothDevice> {
        val devices = names.mapIndexed { i, name ->
            ShadowBluetoothDevice.newInstance("00:11:22:33:44:0$i").also { shadowOf(it).setName(name) }
        }
        // Replaces the whole bonded set, so a later call with fewer names unpairs the devices it
        // leaves out.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices.toSet())
        return devices
    }

    private fun grant() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()

    /** Chooses the named device in the selection dialog that is showing. */
    private fun choose(name: String) {
        // Fails unless the latest dialog is the device picker, so a click can never land on
        // another dialog.
        val dialog = shadowOf(latestDialog())
        assertEquals("Seleziona un dispositivo", dialog.title)
        // Finds the item by its exact label, so the name must match the paired name character for
        // character.
        dialog.clickOnItem(dialog.items.indexOf(name))
    }

    @Test
    fun scegliStampanteBTAndroidSavesTheChosenPrinterAndTellsThePage() {
        launch()
        grant()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The quotes in the second name check that the name is escaped when it is passed into the
        // page script.
        pair("Stampante Cucina", "Cassa \"2\"")
        android.scegliStampanteBTAndroid()
        assertEquals(setOf("Stampante Cucina", "Cassa \"2\""), shadowOf(latestDialog()).items.map { it.toString() }.toSet())
        choose("Cassa \"2\"")
        assertEquals("Dispositivo selezionato: Cassa \"2\"", ShadowToast.getTextOfLatestToast())
        idle()
        // The name reaches the page as a JavaScript string literal with its inner quotes escaped.
        // The main looper is idled first, so anything posted there has already run before
        // evaluated() is read.
        assertEquals("FunzioniTutte.aggiornaNomeStampanteBTAndroid(\"Cassa \\\"2\\\"\")", evaluated().last())

        val shown = latestDialog()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        android.scegliStampanteBTAndroid()
        assertEquals("Bluetooth non disponibile o disabilitato", ShadowToast.getTextOfLatestToast())
        // With Bluetooth off, only a toast appears and no new picker is shown.
        assertSame(shown, latestDialog())
    }

    @Test
    fun recuperaStampanteBluetoothGivesTheSavedPrinterToNewActivitiesToo() {
        launch()
        grant()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        pair("Stampante Bar")
        assertNull(android.recuperaStampanteBluetooth())
        android.scegliStampanteBTAndroid()
        choose("Stampante Bar")
        assertEquals("Stampante Bar", android.recuperaStampanteBluetooth())

        // The saved choice has to outlive the activity, so the first activity is torn down before
        // the second launch.
        controller.pause().stop().destroy()
        launch()
        assertEquals("Stampante Bar", android.recuperaStampanteBluetooth())
    }

    @Test
    fun printViaAPPBluetoothWritesToTheSavedPrinterOrAsksForOne() {
        launch()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val printer = pair("Stampante Sala", "Altro").first()
        // No Bluetooth permission has been granted yet, so the test expects a request for
        // BLUETOOTH_SCAN and then BLUETOOTH_CONNECT, in that order, and no dialog.
        android.printViaAPPBluetooth("senza permessi")
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertNull(latestDialog())

        grant()
        android.printViaAPPBluetooth("nessuna stampante salvata")
        choose("Stampante Sala")
        // The socket is taken from the shadow before printing, so its sink holds whatever the app
        // writes to this device.
        val socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        android.printViaAPPBluetooth("Conto tavolo 4: 12,00 €")
        assertEquals("Conto tavolo 4: 12,00 €", String(shadowOf(socket).outputStreamSink.readAllBytes(), Charsets.UTF_8))

        // The next connect fails, so the app shows the unavailable dialog. Its positive button
        // must lead back to the device picker.
        shadowOf(socket).setConnectException(IOException("spenta"))
        android.printViaAPPBluetooth("non raggiungibile")
        val unavailable = latestDialog()
        assertEquals("Dispositivo non disponibile", shadowOf(unavailable).title)
        unavailable.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Seleziona un dispositivo", shadowOf(latestDialog()).title)

        // Clears the recorded dialogs, so latestDialog can only return one that was opened after
        // this point.
        ShadowAlertDialog.reset()
        // "Stampante Sala" is no longer bonded, so printing must ask for a device again instead of
        // using the saved one.
        pair("Altro")
        android.printViaAPPBluetooth("non più associata")
        assertEquals("Seleziona un dispositivo", shadowOf(latestDialog()).title)

        choose("Altro")
        // Resetting gives a new socket that is still open. Because all devices share it, the
        // socket taken from printer is the same one the app uses for "Altro".
        ShadowBluetoothDevice.reset() // every device shares one socket, closed by now
        val freshSocket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // On the older release, location permission stands in for the Bluetooth runtime
        // permissions, so printing must work even with those two denied.
        onAndroid11 {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            android.printViaAPPBluetooth("Android 11")
            val sink = shadowOf(freshSocket).outputStreamSink
            // Reads only the bytes already available, so the read does not block waiting for more.
            assertEquals("Android 11", String(sink.readNBytes(sink.available()), Charsets.UTF_8))
        }
    }

    @Test
    fun showToastShowsTheText() {
        launch()
        android.showToast("Stampa completata")
        assertEquals("Stampa completata", ShadowToast.getTextOfLatestToast())
    }
}
