/*
 * Draws the charging-wattage widget face as a square 416-pixel bitmap. It paints a rounded
 * background tile, a full-circle ring whose color follows the wattage, the signed wattage centered
 * in the middle and a fixed label below it. The theme flag swaps only the background and text
 * colors, while the ring color depends on the reading alone. Each call returns a new bitmap and
 * keeps no state between calls.
 */
package com.tornerix.notifyme.systemwidgets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Typeface
import java.util.Locale

object ChargingWattageWidgetBitmapRenderer {
    private const val DARK_BACKGROUND = 0xFF10141D.toInt()
    private const val LIGHT_BACKGROUND = 0xFFEAF8E5.toInt()
    private const val DARK_TEXT = 0xFFF4F7FB.toInt()
    private const val LIGHT_TEXT = 0xFF1F2340.toInt()
    private const val DARK_SUBTLE_TEXT = 0xFFAAB7C7.toInt()
    private const val LIGHT_SUBTLE_TEXT = 0xFF506078.toInt()
    private const val DISCHARGING_GRAY = 0xFF9DA8B8.toInt()
    private const val SIZE_PX = 416

    /**
     * Ring color stops are keyed in watts at 0, 20 and 60, and
     * WidgetColorInterpolation.colorForValue maps a positive reading onto them.
     */
    private val chargingStops = listOf(
        WidgetColorInterpolation.ColorStop(0f, 0xFF53BD6B.toInt()),
        WidgetColorInterpolation.ColorStop(20f, 0xFFF5C542.toInt()),
        WidgetColorInterpolation.ColorStop(60f, 0xFFE6544F.toInt()),
    )

    fun render(chargingWattageWatts: Float?, darkTheme: Boolean): Bitmap {
        // NaN and infinite readings become null, so they get the same gray ring and placeholder
        // text as a missing reading.
        val safeWattage = chargingWattageWatts?.takeIf { it.isFinite() }
        val accentColor = when {
            // Zero and negative readings get a gray ring, but the text still shows the signed
            // value, so -2.0 draws a gray ring with "-2.0W".
            safeWattage == null || safeWattage <= 0f -> DISCHARGING_GRAY
            else -> WidgetColorInterpolation.colorForValue(safeWattage, chargingStops)
        }
        val backgroundColor = if (darkTheme) DARK_BACKGROUND else LIGHT_BACKGROUND
        val primaryTextColor = if (darkTheme) DARK_TEXT else LIGHT_TEXT
        val secondaryTextColor = if (darkTheme) DARK_SUBTLE_TEXT else LIGHT_SUBTLE_TEXT

        val bitmap = Bitmap.createBitmap(SIZE_PX, SIZE_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Clears the new bitmap so the corners outside the rounded rectangle stay transparent.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        val bounds = RectF(0f, 0f, SIZE_PX.toFloat(), SIZE_PX.toFloat())
        // With SIZE_PX at 416, the ring is 43.68 px wide and its rect is inset 33.28 px per side,
        // so the outer half of the stroke (21.84 px) still lands inside the tile. The corner
        // radius is 124.8 px.
        val strokeWidth = SIZE_PX * 0.105f
        val arcRect = RectF(bounds)
        arcRect.inset(SIZE_PX * 0.08f, SIZE_PX * 0.08f)
        val cornerRadius = SIZE_PX * 0.3f

        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = backgroundColor
            style = Paint.Style.FILL
        }
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accentColor
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
            strokeCap = Paint.Cap.ROUND
        }
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = primaryTextColor
            textSize = SIZE_PX * 0.19f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = secondaryTextColor
            textSize = SIZE_PX * 0.1f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.03f
        }

        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint)
        // Starts at the top (-90 degrees) and sweeps a full 360, so the ring is always closed and
        // only its color carries the reading.
        canvas.drawArc(arcRect, -90f, 360f, false, strokePaint)

        // Locale.US keeps the decimal point a dot, and %+ forces a sign, so 12.34 becomes
        // "+12.3W".
        val wattageText = safeWattage?.let { String.format(Locale.US, "%+.1fW", it) } ?: "--.-W"
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the glyph box is centered on y = 208.
        val valueMetrics = valuePaint.fontMetrics
        canvas.drawText(
            wattageText,
            SIZE_PX / 2f,
            (SIZE_PX / 2f) - (valueMetrics.ascent + valueMetrics.descent) / 2f,
            valuePaint,
        )
        canvas.drawText("Charging", SIZE_PX / 2f, SIZE_PX * 0.78f, labelPaint)
        return bitmap
    }
}
