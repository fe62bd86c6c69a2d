package com.alrovik.ui.nointernet

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alrovik.R
import com.alrovik.common.CommonFunctions

/** Shown when a request fails without a connection; Retry goes back once there is one. */
class NoInternetActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_internet)
        findViewById<TextView>(R.id.btnRetry).setOnClickListener {
            // Retry does nothing while still offline. Once connected, it returns RESULT_OK and
            // closes.
            if (CommonFunctions.isConnected(this)) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
