/*
 * Draws the square battery-temperature widget image: a rounded background, a full ring tinted by
 * temperature, the reading centered, and a fixed label under it. The theme flag only swaps
 * background and text colors. A missing or non-finite reading is drawn as dashes, with the same
 * color the color function gives for null. colorForTemperature is also public, so callers can
 * reuse the ring tint outside the bitmap.
 */
package com.tornerix.notifyme.batterytemp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Typeface
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.createBitmap
import java.util.Locale

internal object BatteryTempWidgetBitmapRenderer {
    fun render(temperatureCelsius: Float?, darkTheme: Boolean): Bitmap {
        // NaN and infinities become null, so they take the placeholder text and color path.
        val safeTemperature = temperatureCelsius?.takeIf(Float::isFinite)
        val arcColor = colorForTemperature(safeTemperature)
        val background = if (darkTheme) DARK_BACKGROUND else LIGHT_BACKGROUND
        val primaryText = if (darkTheme) DARK_TEXT else LIGHT_TEXT
        val secondaryText = if (darkTheme) DARK_SUBTLE_TEXT else LIGHT_SUBTLE_TEXT
        val bitmap = createBitmap(SIZE_PX, SIZE_PX)
        val canvas = Canvas(bitmap)
        // Clearing to transparent leaves the corners outside the rounded rectangle see-through.
        canvas.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // The 8% inset is 33.28 px at 416 px. The 43.68 px stroke spreads half its width outward,
        // so the ring stays inside the bitmap.
        val inset = SIZE_PX * 0.08f
        val arcRect = RectF(inset, inset, SIZE_PX - inset, SIZE_PX - inset)
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = background
        }
        val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = arcColor
            strokeWidth = SIZE_PX * 0.105f
            strokeCap = Paint.Cap.ROUND
        }
        // Locale.US forces a dot decimal: 36.46 becomes "36.5°C".
        val statusText = safeTemperature?.let { String.format(Locale.US, "%.1f°C", it) }
            ?: "--°C"
        val statusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = primaryText
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            // The placeholder uses 83.2 px against 79.04 px for a real reading.
            textSize = if (safeTemperature == null) SIZE_PX * 0.20f else SIZE_PX * 0.19f
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = secondaryText
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textSize = SIZE_PX * 0.10f
            letterSpacing = 0.03f
        }

        canvas.drawRoundRect(
            RectF(0f, 0f, SIZE_PX.toFloat(), SIZE_PX.toFloat()),
            SIZE_PX * 0.30f,
            SIZE_PX * 0.30f,
            backgroundPaint,
        )
        // Starting at -90 degrees with a 360 sweep draws a closed ring from the top. It shows
        // color only, not a fill level.
        canvas.drawArc(arcRect, -90f, 360f, false, arcPaint)
        val fontMetrics = statusPaint.fontMetrics
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyphs are centered on the midline.
        val statusY = SIZE_PX / 2f - (fontMetrics.ascent + fontMetrics.descent) / 2f
        canvas.drawText(statusText, SIZE_PX / 2f, statusY, statusPaint)
        canvas.drawText("Battery", SIZE_PX / 2f, SIZE_PX * 0.78f, labelPaint)
        return bitmap
    }

    /**
     * Four ranges: at or below 30, pastel green deepens toward proper green and is fully there at
     * 20. From 30 to 40 it blends to pastel red, so 35 gives a fraction of 0.5. From 40 to 45 it
     * blends to bright red, so 42.5 gives 0.5. At 45 and above it is bright red. Each boundary
     * lands on the same color from both sides.
     */
    fun colorForTemperature(temperatureCelsius: Float?): Int {
        if (temperatureCelsius == null) return PASTEL_GREEN
        return when {
            temperatureCelsius <= AMBIENT_TEMPERATURE_CELSIUS -> {
                val fraction = ((AMBIENT_TEMPERATURE_CELSIUS - temperatureCelsius) / COOL_BLEND_SPAN_CELSIUS)
                    .coerceIn(0f, 1f)
                ColorUtils.blendARGB(PASTEL_GREEN, PROPER_GREEN, fraction)
            }
            temperatureCelsius < HOT_PASTEL_TEMPERATURE_CELSIUS -> {
                val fraction = ((temperatureCelsius - AMBIENT_TEMPERATURE_CELSIUS) / COOL_BLEND_SPAN_CELSIUS)
                    .coerceIn(0f, 1f)
                ColorUtils.blendARGB(PASTEL_GREEN, PASTEL_RED, fraction)
            }
            temperatureCelsius < HOT_BRIGHT_TEMPERATURE_CELSIUS -> {
                // 5 is the span from 40 to 45, so the fraction reaches 1 exactly at the bright-red
                // threshold.
                val fraction = ((temperatureCelsius - HOT_PASTEL_TEMPERATURE_CELSIUS) / 5f).coerceIn(0f, 1f)
                ColorUtils.blendARGB(PASTEL_RED, BRIGHT_RED, fraction)
            }
            else -> BRIGHT_RED
        }
    }

    /**
     * Every size and position in render is a fraction of this edge length.
     */
    private const val SIZE_PX = 416

    private const val AMBIENT_TEMPERATURE_CELSIUS = 30f

    /**
     * Used as the blend span both below and above ambient.
     */
    private const val COOL_BLEND_SPAN_CELSIUS = 10f

    private const val HOT_PASTEL_TEMPERATURE_CELSIUS = 40f

    private const val HOT_BRIGHT_TEMPERATURE_CELSIUS = 45f

    private const val PASTEL_GREEN = 0xffa7e7b4.toInt()

    private const val PROPER_GREEN = 0xff7fd694.toInt()

    private const val PASTEL_RED = 0xfff4a9a9.toInt()

    private const val BRIGHT_RED = 0xffff6b6b.toInt()

    private const val LIGHT_BACKGROUND = 0xffeaf8e5.toInt()

    private const val DARK_BACKGROUND = 0xff10141d.toInt()

    private const val LIGHT_TEXT = 0xff1f2340.toInt()

    private const val DARK_TEXT = 0xfff4f7fb.toInt()

    private const val LIGHT_SUBTLE_TEXT = 0xff506078.toInt()

    private const val DARK_SUBTLE_TEXT = 0xffaab7c7.toInt()
}
