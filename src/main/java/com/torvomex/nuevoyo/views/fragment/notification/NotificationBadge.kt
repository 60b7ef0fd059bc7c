/*
 * Draws a count as white, centered text inside a red circle that sits over a slightly larger dark
 * red one, toward the top-right of the drawable's bounds. setCount stores the text, turns drawing
 * off when the text is "0" and asks the host to redraw. draw then paints only while drawing is on.
 * Only the Context constructor sets up the three paints, so draw needs an instance made through
 * it.
 */
package com.torvomex.nuevoyo.views.fragment.notification

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.Log

import androidx.core.content.ContextCompat

import com.torvomex.nuevoyo.R

class NotificationBadge() : Drawable() {

    private lateinit var mBadgePaint: Paint
    private lateinit var mBadgePaint1: Paint
    private lateinit var mTextPaint: Paint
    private val mTxtRect = Rect()

    private var mCount = ""
    private var mWillDraw: Boolean = false

    /**
     * Text size comes from the badge_text_size dimension. The outer paint uses the platform dark
     * red, so a thin darker rim shows around the red fill.
     */
    constructor(context: Context) : this() {
        val textSize = context.resources.getDimension(R.dimen.badge_text_size)
        mBadgePaint = Paint()
        mBadgePaint.color = Color.RED
        mBadgePaint.isAntiAlias = true
        mBadgePaint.style = Paint.Style.FILL
        mBadgePaint1 = Paint()
        mBadgePaint1.color = ContextCompat.getColor(context.applicationContext, android.R.color.holo_red_dark)
        mBadgePaint1.isAntiAlias = true
        mBadgePaint1.style = Paint.Style.FILL

        mTextPaint = Paint()
        mTextPaint.color = Color.WHITE
        mTextPaint.typeface = Typeface.DEFAULT
        mTextPaint.textSize = textSize
        mTextPaint.isAntiAlias = true
        mTextPaint.textAlign = Paint.Align.CENTER
    }

    override fun draw(canvas: Canvas) {
        Log.d("enter", "draw")
        Log.d("mWillDraw", mWillDraw.toString())
        if (!mWillDraw) {
            return
        }
        val bounds = bounds
        val width = bounds.right - bounds.left - 5.0f
        val height = bounds.bottom - bounds.top - 5.0f
        // Radius is a quarter of the larger side after a 5px inset. For 45x45 bounds, width and
        // height are 40, radius is 10 and the center is (30, 11). The rim circle has radius about
        // 11.07 and the fill about 10.79.
        val radius = Math.max(width, height) / 2 / 2.0f

        val centerX = width - radius
        val centerY = radius + 1.0f


        canvas.drawCircle(centerX, centerY, radius + 1.0714f, mBadgePaint1)

        canvas.drawCircle(centerX, centerY, radius + 0.785f, mBadgePaint)

        mTextPaint.getTextBounds(mCount, 0, mCount.length, mTxtRect)
        val textHeight = (mTxtRect.bottom - mTxtRect.top).toFloat()
        // Moving the baseline down by half the measured text height centers the glyphs vertically,
        // and CENTER alignment centers them horizontally on centerX.
        val textY = centerY + textHeight / 2.0f
        canvas.drawText(mCount, centerX, textY, mTextPaint)
    }

    fun setCount(count: String) {
        mCount = count
        Log.d("ENTER","setCount $count")

        // Only the exact text "0" hides the badge. Any other text, such as "00", is drawn.
        mWillDraw = !count.equals("0", ignoreCase = true)
        Log.d("mWillDraw", mWillDraw.toString())
        invalidateSelf()
    }

    override fun setAlpha(alpha: Int) {

    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }
}
