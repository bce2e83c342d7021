package com.example.websocketprinter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.example.websocketprinter.ui.theme.WebSocketPrinterTheme

@Composable
fun Greeting(messages: List<String>, modifier: Modifier = Modifier) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
    ) {
        messages.forEach { message ->
            Text(message)
        }
    }
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    WebSocketPrinterTheme {
        Greeting(messages = mutableListOf<String>(
            "Server started successfully!",
            "Connection from 192.168.1.1",
        ))
    }

}
