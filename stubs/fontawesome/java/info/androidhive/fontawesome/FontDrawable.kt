/*
 * Stand-in for the Font Awesome Android library (info.androidhive.fontawesome), which isn't served
 * by any registry here. Written from this app's callers (MainActivity's drawer menu icons): it
 * draws the string resource's text in the default font, so the fa_* strings in
 * stubs/fontawesome/res hold plain Unicode shapes instead of Font Awesome glyphs.
 */
package info.androidhive.fontawesome

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

import kotlin.math.ceil

/**
 * Draws the text of stringRes centred in its bounds. isSolid and isBrand pick a Font Awesome font
 * in the real library; there is only the default font here, so they are not used. Text sizes are
 * in dp and start at 24.
 */
class FontDrawable(context: Context, stringRes: Int, isSolid: Boolean, isBrand: Boolean) : Drawable() {
    private val text: String = context.getString(stringRes)
    private val density = context.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        paint.color = Color.BLACK
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 24 * density
    }

    fun setTextColor(color: Int) {
        paint.color = color
        invalidateSelf()
    }

    /**
     * Uses the list's default colour; states are not tracked.
     */
    fun setTextColor(colors: ColorStateList) {
        setTextColor(colors.defaultColor)
    }

    fun setTextSize(size: Float) {
        paint.textSize = size * density
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        // The baseline is moved so the glyph's vertical middle sits on the bounds' centre.
        val y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2
        canvas.drawText(text, bounds.exactCenterX(), y, paint)
    }

    override fun getIntrinsicWidth(): Int = ceil(paint.textSize).toInt()

    override fun getIntrinsicHeight(): Int = ceil(paint.textSize).toInt()

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
