/*
 * Maps a number to a color by blending linearly between the two stops around it, and clamps to the
 * end colors outside the range of the stops.
 */
package com.tornerix.notifyme.systemwidgets

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

object WidgetColorInterpolation {
    data class ColorStop(
        val value: Float,
        @param:ColorInt val color: Int
    )

    fun colorForValue(value: Float, stops: List<ColorStop>): Int {
        /**
         * An empty stop list always yields white.
         */
        if (stops.isEmpty()) return Color.WHITE

        /**
         * Sorting lets callers pass stops in any order.
         */
        val sortedStops = stops.sortedBy { it.value }
        if (value <= sortedStops.first().value) {
            return sortedStops.first().color
        }
        if (value >= sortedStops.last().value) {
            return sortedStops.last().color
        }

        /**
         * Here the value lies strictly between the first and last stops, so upperIndex is at least
         * 1 and upperIndex - 1 is valid.
         */
        val upperIndex = sortedStops.indexOfFirst { value <= it.value }
        val upper = sortedStops[upperIndex]
        val lower = sortedStops[upperIndex - 1]
        val range = (upper.value - lower.value).coerceAtLeast(0.0001f)
        /**
         * For example, with stops 30 → green and 50 → red, a value of 40 gives a fraction of 0.5,
         * which is a halfway blend.
         */
        val fraction = ((value - lower.value) / range).coerceIn(0f, 1f)
        return ColorUtils.blendARGB(lower.color, upper.color, fraction)
    }
}
