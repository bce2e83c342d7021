/*
 * Wraps composable content in MaterialTheme, using its default colors, typography and shapes.
 */
package com.example.websocketprinter.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun WebSocketPrinterTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
