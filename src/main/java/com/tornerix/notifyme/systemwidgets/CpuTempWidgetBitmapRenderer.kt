/*
 * Draws the CPU temperature widget face as a square 416-pixel bitmap. It uses the same tile, ring
 * and centered-value layout as the charging renderer, with a CPU label below. The ring color comes
 * from colorForTemperature, a three-band blend between fixed color pairs, which is also public for
 * other callers. A missing or non-finite temperature shows "--°C" plus an extra "Unavailable"
 * caption above the label.
 */
package com.tornerix.notifyme.systemwidgets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Typeface
import androidx.core.graphics.ColorUtils
import java.util.Locale

object CpuTempWidgetBitmapRenderer {
    private const val DARK_BACKGROUND = 0xFF10141D.toInt()
    private const val LIGHT_BACKGROUND = 0xFFEAF8E5.toInt()
    private const val DARK_TEXT = 0xFFF4F7FB.toInt()
    private const val LIGHT_TEXT = 0xFF1F2340.toInt()
    private const val DARK_SUBTLE_TEXT = 0xFFAAB7C7.toInt()
    private const val LIGHT_SUBTLE_TEXT = 0xFF506078.toInt()
    private const val NORMAL_GREEN = 0xFFA7E7B4.toInt()
    private const val DEEP_GREEN = 0xFF7FD694.toInt()
    private const val WARM_RED = 0xFFF4A9A9.toInt()
    private const val HOT_RED = 0xFFFF6B6B.toInt()
    /**
     * Upper bound of the green band. The warm band ends at 75 °C, and the hot band saturates at 95
     * °C.
     */
    private const val NORMAL_THRESHOLD_CELSIUS = 60f
    private const val SIZE_PX = 416

    fun render(temperatureCelsius: Float?, darkTheme: Boolean): Bitmap {
        // NaN and infinite temperatures are treated as missing before both coloring and text.
        val safeTemp = temperatureCelsius?.takeIf { it.isFinite() }
        val accentColor = colorForTemperature(safeTemp)
        val backgroundColor = if (darkTheme) DARK_BACKGROUND else LIGHT_BACKGROUND
        val primaryTextColor = if (darkTheme) DARK_TEXT else LIGHT_TEXT
        val secondaryTextColor = if (darkTheme) DARK_SUBTLE_TEXT else LIGHT_SUBTLE_TEXT

        val bitmap = Bitmap.createBitmap(SIZE_PX, SIZE_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        val bounds = RectF(0f, 0f, SIZE_PX.toFloat(), SIZE_PX.toFloat())
        val strokeWidth = SIZE_PX * 0.105f
        val arcRect = RectF(bounds).apply {
            inset(SIZE_PX * 0.08f, SIZE_PX * 0.08f)
        }
        val cornerRadius = SIZE_PX * 0.30f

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
            textSize = SIZE_PX * 0.10f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.03f
        }
        val captionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = secondaryTextColor
            textSize = SIZE_PX * 0.078f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
            textAlign = Paint.Align.CENTER
        }

        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint)
        canvas.drawArc(arcRect, -90f, 360f, false, strokePaint)

        // Locale.US keeps a dot as the decimal separator, so 47.26 becomes "47.3°C". No sign is
        // forced, so only sub-zero readings show one.
        val temperatureText = safeTemp?.let { String.format(Locale.US, "%.1f°C", it) } ?: "--°C"
        val valueMetrics = valuePaint.fontMetrics
        canvas.drawText(
            temperatureText,
            SIZE_PX / 2f,
            (SIZE_PX / 2f) - (valueMetrics.ascent + valueMetrics.descent) / 2f,
            valuePaint,
        )
        // The caption at y ≈ 299.5 sits between the centered value and the CPU label at y = 332.8.
        if (safeTemp == null) {
            canvas.drawText("Unavailable", SIZE_PX / 2f, SIZE_PX * 0.72f, captionPaint)
        }
        canvas.drawText("CPU", SIZE_PX / 2f, SIZE_PX * 0.80f, labelPaint)
        return bitmap
    }

    fun colorForTemperature(temperatureCelsius: Float?): Int {
        // Null falls back to NORMAL_GREEN, which is the same color drawn at exactly 60 °C.
        val temp = temperatureCelsius ?: return NORMAL_GREEN
        return when {
            temp <= NORMAL_THRESHOLD_CELSIUS -> {
                // Cooler readings blend toward DEEP_GREEN: 40 °C gives progress 0.5, halfway
                // there, and 20 °C or below gives the full DEEP_GREEN.
                val progress = ((NORMAL_THRESHOLD_CELSIUS - temp) / 40f).coerceIn(0f, 1f)
                ColorUtils.blendARGB(NORMAL_GREEN, DEEP_GREEN, progress)
            }
            temp <= 75f -> {
                // Between 60 and 75 °C the color blends toward WARM_RED, so 70 °C gives progress
                // 10/15 ≈ 0.67 of the way.
                val progress = ((temp - NORMAL_THRESHOLD_CELSIUS) / 15f).coerceIn(0f, 1f)
                ColorUtils.blendARGB(NORMAL_GREEN, WARM_RED, progress)
            }
            else -> {
                // Above 75 °C the color blends toward HOT_RED: 85 °C gives progress 0.5, and 95 °C
                // or above clamps to HOT_RED.
                val progress = ((temp - 75f) / 20f).coerceIn(0f, 1f)
                ColorUtils.blendARGB(WARM_RED, HOT_RED, progress)
            }
        }
    }
}
