/*
 * Stand-in for the Font Awesome Android library (info.androidhive.fontawesome), which isn't served
 * by any registry here. Written from this app's callers: layouts inflate it and code uses only what
 * TextView already has. It shows its text in the default font, so the fa_* strings in
 * stubs/fontawesome/res hold plain Unicode shapes instead of Font Awesome glyphs.
 */
package info.androidhive.fontawesome

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class FontTextView : AppCompatTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
