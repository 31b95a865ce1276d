/*
 * Draws the battery health widget image as a square ARGB bitmap. The image has a rounded
 * background, a full circular track, a clockwise progress arc from the top sized by the health
 * percentage, and the rounded percentage centred as text. The arc colour blends from lavender at
 * 0% to green at 100%. When the feature is enabled, the track reuses that colour at low alpha;
 * otherwise it uses a fixed theme track colour. palette picks the background, track and text
 * colours for light or dark theme, and render builds a new bitmap on each call.
 */
package com.tornerix.notifyme.batteryhealth

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Typeface
import androidx.core.graphics.ColorUtils
import java.util.Locale

object BatteryHealthWidgetBitmapRenderer {

    fun render(
        snapshot: BatteryHealthSnapshot?,
        enabled: Boolean,
        darkTheme: Boolean
    ): Bitmap {
        val colors = palette(darkTheme)
        val bitmap = Bitmap.createBitmap(SIZE_PX, SIZE_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        val inset = SIZE_PX * 0.08f
        val bounds = RectF(inset, inset, SIZE_PX - inset, SIZE_PX - inset)
        // NaN or infinite values become null and count as missing, while finite values are
        // clamped, so 120 draws as 100 and -5 as 0.
        val healthPercent = snapshot?.healthPercent
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0.0, 100.0)
        // Missing health gives a fraction of 0, so no progress arc is drawn; 85.0 gives 0.85, an
        // arc of 306 degrees.
        val progressFraction = ((healthPercent ?: 0.0) / 100.0).toFloat()
        val arcColor = ColorUtils.blendARGB(
            PASTEL_LAVENDER,
            PASTEL_GREEN,
            progressFraction
        )

        val cornerRadius = SIZE_PX * 0.30f
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.background
            style = Paint.Style.FILL
        }
        val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // trackAlpha is out of 255, so 52 makes the track a faint copy of the arc colour.
            color = if (enabled) ColorUtils.setAlphaComponent(arcColor, colors.trackAlpha) else colors.track
            style = Paint.Style.STROKE
            strokeWidth = SIZE_PX * 0.105f
            strokeCap = Paint.Cap.ROUND
        }
        val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = arcColor
            style = Paint.Style.STROKE
            strokeWidth = SIZE_PX * 0.105f
            strokeCap = Paint.Cap.ROUND
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.text
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            // The "__" placeholder is drawn slightly larger than a number.
            textSize = if (healthPercent == null) SIZE_PX * 0.34f else SIZE_PX * 0.31f
        }

        canvas.drawRoundRect(
            RectF(0f, 0f, SIZE_PX.toFloat(), SIZE_PX.toFloat()),
            cornerRadius,
            cornerRadius,
            backgroundPaint
        )
        // A start angle of -90 degrees is twelve o'clock, and the sweep runs clockwise.
        canvas.drawArc(bounds, -90f, 360f, false, trackPaint)
        if (progressFraction > 0f) {
            canvas.drawArc(
                bounds,
                -90f,
                360f * progressFraction,
                false,
                progressPaint
            )
        }

        // "%.0f" rounds to a whole number, so 84.6 shows as 85, and a missing value shows "__".
        val label = healthPercent?.let {
            String.format(Locale.getDefault(), "%.0f", it)
        } ?: "__"
        val fontMetrics = textPaint.fontMetrics
        // Ascent is negative, so subtracting the mean of ascent and descent moves the baseline
        // down until the glyphs sit vertically centred.
        val baseline = SIZE_PX / 2f - (fontMetrics.ascent + fontMetrics.descent) / 2f
        canvas.drawText(label, SIZE_PX / 2f, baseline, textPaint)
        return bitmap
    }

    private fun palette(darkTheme: Boolean): Palette {
        return if (darkTheme) {
            Palette(
                background = DARK_BACKGROUND,
                track = DARK_TRACK,
                text = DARK_TEXT,
                trackAlpha = 52
            )
        } else {
            Palette(
                background = LIGHT_BACKGROUND,
                track = LIGHT_TRACK,
                text = LIGHT_TEXT,
                trackAlpha = 52
            )
        }
    }

    private data class Palette(
        val background: Int,
        val track: Int,
        val text: Int,
        val trackAlpha: Int
    )

    private const val SIZE_PX = 416
    private const val LIGHT_BACKGROUND = 0xFFEAF8E5.toInt()
    private const val LIGHT_TRACK = 0x33C4B5E6
    private const val LIGHT_TEXT = 0xFF1F2340.toInt()
    private const val DARK_BACKGROUND = 0xFF10141D.toInt()
    private const val DARK_TRACK = 0x55D8E0EE
    private const val DARK_TEXT = 0xFFF4F7FB.toInt()
    private const val PASTEL_LAVENDER = 0xFFB7A6F6.toInt()
    private const val PASTEL_GREEN = 0xFFA7E7B4.toInt()
}
