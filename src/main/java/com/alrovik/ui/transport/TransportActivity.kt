package com.alrovik.ui.transport

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alrovik.R

/**
 * Opens a screen outside the main navigation, named by the extra "destination" (home asks for
 * "search_menu" with the restaurant's "name"); shows the name and goes back with RESULT_OK.
 */
class TransportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transport)
        // With no "name" extra, the title is empty.
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra("name")
        // Set when the screen is created, so the caller gets RESULT_OK however the screen is left.
        setResult(RESULT_OK)
    }
}
