package com.example.websocketprinter

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket

// Interfaccia esposta a JavaScript per la comunicazione nativa TCP
class NativeTcpBridge(private val webView: WebView) {

    /**
     * Metodo chiamato da JavaScript per effettuare una chiamata TCP.
     * @param ip L'indirizzo IP del target.
     * @param port La porta TCP.
     * @param data I dati da inviare (es. il comando in formato Stringa).
     * @param callbackFunctionName Il nome della funzione JS globale per ricevere il risultato.
     */
    @JavascriptInterface
    fun makeTcpCall(ip: String, port: Int, data: String, callbackFunctionName: String) {

        // L'operazione di rete DEVE essere eseguita in un thread in background!
        Thread {
            val response: String = try {
                // Tentativo di connessione al server TCP
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(ip, port), 5000)
                    socket.soTimeout = 5000

                    // Invia i dati (es. JSON, TXT, comando in ESC/POS)
                    val outputStream = socket.getOutputStream()
                    outputStream.write(data.toByteArray(Charsets.UTF_8))

                    // Ricevi la risposta
                    BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8)).use { reader ->
                        val line = reader.readLine() ?: "" // O reader.readText() per risposte più lunghe

                        // Successo: prepara la risposta JSON da inviare a JavaScript
                        JSONObject().put("success", line).toString()
                    }
                }

            } catch (e: Exception) {
                // Errore di connessione o I/O
                Log.e("TCP_CALL", "Errore durante la chiamata TCP", e)
                JSONObject().put("error", "Errore TCP: ${e.message}").toString()
            }

            // Aggiorna l'interfaccia utente nel Main Thread per chiamare il Callback JS
            val jsCallback = "window[${quoteJs(callbackFunctionName)}](${quoteJs(response)});"

            webView.post {
                webView.evaluateJavascript(jsCallback, null)
            }

        }.start()
    }

    private fun quoteJs(value: String): String =
        JSONObject.quote(value).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
}
