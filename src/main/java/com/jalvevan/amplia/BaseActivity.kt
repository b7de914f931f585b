/*
 * An abstract base activity that logs its creation and keeps process-wide state in its companion.
 * That state is a server URL, which setLab or setProd switches between two endpoints, and a shared
 * list of bitmaps.
 */
package com.jalvevan.amplia

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import java.util.ArrayList

abstract class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "ONCREATE BaseActivity")
    }

    companion object {
        private const val TAG = "amplia-BASEACTIVITY"
        /**
         * Any class can read the URL, but only setLab and setProd can change it, and it starts
         * equal to setLab's value.
         */
        var url = "https://fslab.example:8443"
            private set

        @Suppress("unused")
        fun setLab() {
            url = "https://fslab.example:8443"
        }

        @Suppress("unused")
        fun setProd() {
            url = "https://accountapi.example"
        }

        val ads = ArrayList<Bitmap>()
    }
}
