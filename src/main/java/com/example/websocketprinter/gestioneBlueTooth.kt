/*
 * Handles choosing a Bluetooth printer in an Android app that hosts a WebView. It checks runtime
 * permissions and lets the user pick from the bonded devices in a dialog. The chosen name is
 * stored in shared preferences and sent to the page through JavaScript. Later calls read that name
 * back, find the bonded device with that name and create an RFCOMM socket to it. Requesting
 * permissions and running JavaScript both cast the context to Activity, so the class must be built
 * with one. Devices are matched by display name only, so two bonded devices with the same name
 * cannot be told apart.
 */
package com.example.websocketprinter

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.ParcelUuid
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.util.UUID

class gestioneBlueTooth(private val context: Context, private val webView: WebView) {
    private val REQUEST_ENABLE_BT = 1
    /**
     * Both permission branches pass this request code, and the user's answer arrives in the
     * Activity's onRequestPermissionsResult, not in this class.
     */
    private val REQUEST_PERMISSION_BLUETOOTH = 2
    private val uuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB") // UUID standard SPP

    /**
     * This is null on hardware without Bluetooth, and each use below guards it with a null check
     * or a safe call.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    val discoveredDevices = mutableListOf<BluetoothDevice>()
    val stampanteSelezionata: Nothing? = null

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("MyAppPreferences", Context.MODE_PRIVATE)
    private val printerUUID: ParcelUuid = ParcelUuid.fromString("000018f0-0000-1000-8000-00805f9b34fb")


    /**
     * Returns true only when the permissions are already granted. When they are missing it starts
     * the system request and returns false at once, so the caller must check again after the user
     * answers. API 31 and later need both SCAN and CONNECT; older versions need only fine
     * location.
     */
    fun checkPermissions(): Boolean {

        var value = false
        Log.e("MainActivity", "Check Permessi")

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Richiedi permessi per Android 12 e versioni successive
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_SCAN
                ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                value = true
            } else {

                Log.e("MainActivity", "Check Permessi 2")
                ActivityCompat.requestPermissions(
                    context as Activity, arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ), REQUEST_PERMISSION_BLUETOOTH
                )
            }
        } else {
            // Richiedi permessi per versioni precedenti
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                value = true

            } else {

                Log.e("MainActivity", "Check Permessi 3")
                ActivityCompat.requestPermissions(
                    context as Activity, arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), REQUEST_PERMISSION_BLUETOOTH
                )
            }
        }

        return  value

    }



    fun selectDevice(context: Context, tipo: String) {
        // A null bonded set shows a single placeholder entry, which can be picked and saved like a
        // real name. An empty set gives a dialog with no entries.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {

            val pairedDevices: Set<BluetoothDevice>? = bluetoothAdapter.bondedDevices
            val deviceNames = pairedDevices?.map { it.name }?.toTypedArray() ?: arrayOf("Nessun dispositivo trovato")

            // Crea un dialogo per selezionare il dispositivo
            val builder = AlertDialog.Builder(this.context)
            builder.setTitle("Seleziona un dispositivo")
            // `which` is an index into deviceNames, so what gets saved is the display name, not
            // the hardware address.
            builder.setItems(deviceNames) { _, which ->
                val selectedDeviceName = deviceNames[which]
                // Salva il nome del dispositivo selezionato
                saveSelectedDevice(selectedDeviceName, tipo)
                // Mostra un messaggio di conferma
                Toast.makeText(this.context, "Dispositivo selezionato: $selectedDeviceName", Toast.LENGTH_SHORT).show()
            }
            builder.show()
        } else {
            // Bluetooth non disponibile o disabilitato
            Toast.makeText(this.context, "Bluetooth non disponibile o disabilitato", Toast.LENGTH_SHORT).show()
        }
    }



    // Salva il dispositivo selezionato
    private fun saveSelectedDevice(deviceName: String, tipo: String) {
        // Only "stampante" is stored. For any other tipo the editor is dropped without apply, so
        // nothing changes.
        val editor = sharedPreferences.edit()

        if(tipo == "stampante"){
            editor.putString("SelectedPrinterDevice", deviceName)
            // JSONObject.quote wraps the name in double quotes and escapes it, so a name
            // containing a quote still forms a valid JavaScript string argument.
            executeJavascript("FunzioniTutte.aggiornaNomeStampanteBTAndroid(" + JSONObject.quote(deviceName) + ")") { result ->
                Log.e("MainActivity", "aggiornaNomeStampanteBTAndroid: $result")
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so getSelectedDevice sees the new name right away.
            editor.apply()

        }

    }


    /**
     * evaluateJavascript must run on the UI thread, hence runOnUiThread. The callback gets the
     * script's value as a JSON-encoded string, for example "null" when the script returns nothing.
     */
    fun executeJavascript(javascriptCode: String, callback: (String) -> Unit) {

        val mainActivity = context as Activity
        mainActivity.runOnUiThread {
            webView.evaluateJavascript(javascriptCode) { result ->
                // Chiama il callback con il risultato come stringa
                callback(result)
            }

        }
    }




    // Recupera il dispositivo selezionato
    fun getSelectedDevice(tipo: String): String? {
        // Only "stampante" maps to a stored key; any other tipo returns null.
        if(tipo == "stampante"){
            return sharedPreferences.getString("SelectedPrinterDevice", null)
        }
        return  null
    }


    /**
     * Returns true only when a saved name exists and some bonded device has exactly that name. A
     * missing adapter or a null bonded set counts as unavailable through the elvis fallback.
     * Having no saved name also shows a toast.
     */
    fun checkSavedDeviceAvailability(tipo: String): Boolean {
        Log.e("MainActivity", "Check Saved Device Availability")
        val savedDeviceName = getSelectedDevice(tipo)

        if (savedDeviceName != null) {
            val pairedDevices: Set<BluetoothDevice>? = bluetoothAdapter?.bondedDevices
            val deviceAvailable = pairedDevices?.any { it.name == savedDeviceName } ?: false

            if (deviceAvailable) {
                Log.e("MainActivity", "Device disponibile $savedDeviceName")
                return true
            } else {
                Log.e("MainActivity", "Device non disponibile")
                return false
            }
        } else {
            // Nessun dispositivo salvato
            Toast.makeText(context, "Nessun dispositivo salvato.", Toast.LENGTH_SHORT).show()
            return false
        }
    }


    fun notifyDeviceUnavailable(deviceName: String, tipo: String) {
        // "Sì" reopens the picker with the same tipo; "No" only dismisses the dialog.
        val builder = AlertDialog.Builder(context,  R.style.CustomAlertDialogTheme)
        builder.setTitle("Dispositivo non disponibile")
        builder.setMessage("Il dispositivo salvato \"$deviceName\" non è disponibile. Vuoi selezionare un nuovo dispositivo?")
        builder.setPositiveButton("Sì") { _, _ ->
            // Invoca il selettore di dispositivi
            selectDevice(context, tipo)
        }
        builder.setNegativeButton("No", null)
        builder.show()

    }






    /**
     * On API 31 and later this returns null when CONNECT is not granted; older versions skip the
     * check. The socket is created but not connected, so the caller must call connect and later
     * close.
     */
    fun createBluetoothSocket(device: BluetoothDevice): BluetoothSocket? {
        // Controlla il permesso BLUETOOTH_CONNECT
        // BLUETOOTH_CONNECT exists only from Android 12 on
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.e("MainActivity", "Permesso per connettersi a dispositivi Bluetooth non concesso.")
            return null
        }


        var socket: BluetoothSocket? = null

        // A SecurityException returns null with no fallback. Any other exception moves on to the
        // reflective attempt below.
        try {
            // Tenta di creare un socket RFCOMM usando l'UUID predefinito
            socket = device.createRfcommSocketToServiceRecord(uuid)
        } catch (e: SecurityException) {
            Log.e("MainActivity", "Errore di sicurezza durante la creazione del socket RFCOMM: ${e.message}")
        } catch (e: Exception) {
            Log.e("MainActivity", "Errore durante la creazione del socket RFCOMM: ${e.message}")

            // Prova usando la reflection se il metodo precedente fallisce
            try {
                // Opens the socket on fixed RFCOMM channel 1 instead of finding the channel from
                // the service UUID.
                val method = device.javaClass.getMethod("createRfcommSocket", Int::class.java)
                socket = method.invoke(device, 1) as BluetoothSocket
            } catch (e: Exception) {
                Log.e("MainActivity", "Errore durante la creazione del socket RFCOMM con reflection: ${e.message}")
            }
        }
        return socket
    }


    /**
     * Scans the bonded devices in order and returns the first whose name matches. It returns null
     * when permission is missing, when there is no adapter or when nothing matches.
     */
    fun findBluetoothDevice(name: String): BluetoothDevice? {
        // Controlla il permesso BLUETOOTH_CONNECT
        // BLUETOOTH_CONNECT exists only from Android 12 on
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.e("MainActivity", "Permesso per connettersi a dispositivi Bluetooth non concesso.")
            return null
        }
        val pairedDevices: Set<BluetoothDevice>? = bluetoothAdapter?.bondedDevices
        pairedDevices?.forEach { device ->
            if (device.name == name) {
                // forEach is inline, so this return leaves findBluetoothDevice itself, not just
                // the lambda.
                return device
            }
        }
        return null
    }

}
