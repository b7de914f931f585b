package com.jalvevan.amplia

import android.text.Editable

/**
 * Lets a plain String be assigned to EditText.text; an empty string gives an empty Editable.
 */
fun String.toEditable(): Editable =
    Editable.Factory.getInstance().newEditable(this)
