package com.example.listecourses

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // ComponentActivity sets up its state in super.onCreate, so it must run before the window
        // or content are touched.
        super.onCreate(savedInstanceState)
        // La barre de navigation garde un fond noir (solide), pas de transparence.
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.Black.toArgb()
        setContent { App() }
    }
}
