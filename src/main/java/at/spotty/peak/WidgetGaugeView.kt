/*
 * Draws a price gauge into a new ARGB bitmap of the given size. It shows the time at the top, the
 * logo above centre, and a 270° gradient arc. A white dot sits on the arc where currentValue falls
 * between minValue and maxValue, with min and max labels near the arc ends. The value and a
 * "ct/kWh" caption go in the middle. Sizes scale from width, and the dot and label radius also
 * come from width alone, while the arc spans the full height.
 */
package at.spotty.peak

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient

import androidx.core.content.ContextCompat

import kotlin.math.cos
import kotlin.math.sin

fun createWidgetGaugeView(
    context: Context,
    width: Int,
    height: Int,
    currentValue: Float,
    minValue: Float,
    maxValue: Float,
    currentTime: String
): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // stroke is an inset, not the drawn arc thickness (width * 0.05). The arc rectangle sits
    // stroke pixels in from every edge, for example 64 px on a 400 px bitmap.
    val stroke = width * 0.16f
    val centerX = (width / 2).toFloat()
    // centerY comes from integer division, so an odd height rounds down by half a pixel.
    val centerY = height / 2

    // === ZEIT ===
    val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = width * 0.08f
        color = android.graphics.Color.BLACK
        textAlign = Paint.Align.CENTER
    }

    // The baseline at stroke / 1.5, about 43 px on a 400 px bitmap, puts the time above the arc.
    canvas.drawText(currentTime, centerX, stroke / 1.5f, timePaint)

    // === LOGO ===
    val logoDrawable = ContextCompat.getDrawable(context, R.drawable.spotty_logo_svg)!!
    val logoWidth = (width * 0.38).toInt()
    val logoHeight = (height * 0.095).toInt()
    val logoLeft = (width - logoWidth) / 2
    // On a 400×400 bitmap the logo is 38 px high and its top lands at 200 − 38 − 32 − 20 = 110.
    val logoTop = (centerY - logoHeight - (stroke / 2f)).toInt() - 20

    logoDrawable.setBounds(logoLeft, logoTop, logoLeft + logoWidth, logoTop + logoHeight)
    logoDrawable.draw(canvas)

    // === FARBGRADIENTEN-NEEDLE ===
    val colors = intArrayOf(
        Color.parseColor("#2fd888"), // hell grün
        Color.parseColor("#FFD60A"), // gelb
        Color.parseColor("#f9423a"), // rot
        Color.parseColor("#2fd888")
    )

    // Stops are fractions of a full turn. After the 135° rotation the arc starts at stop 0 and
    // ends 270° later at stop 0.75, two thirds of the way from yellow toward red.
    val positions = floatArrayOf(
        0.0f,
        0.5f,     // 180°
        0.875f,
        1f        // Rest bis 360°
    )

    val gradient = SweepGradient(width / 2f, height / 2f, colors, positions)
    val paintArc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = width * 0.05f
        strokeCap = Paint.Cap.ROUND
        shader = gradient
    }

    val startAngle = 135f
    val sweepAngle = 270f
    val arcRect = RectF(
        stroke, stroke,
        width - stroke, height - stroke
    )

    // Sweep-Gradient um 135° drehen
    canvas.save()
    // Rotating the canvas turns the arc and its sweep gradient together. Drawing from 0° therefore
    // starts at lower left and leaves the gap at the bottom. restore returns to unrotated
    // coordinates for the dot.
    canvas.rotate(startAngle, width / 2f, height / 2f)

    // Bogen zeichnen
    canvas.drawArc(arcRect, 0f, sweepAngle, false, paintArc)
    canvas.restore()

// === STROMPREIS-KREISPUNKT AN GRENZPUNKT ===
    val valueRange = maxValue - minValue
    // With min 10, max 30 and value 20, the proportion is 0.5 and the angle is 135 + 135 = 270°,
    // the top. Values outside the range are not clamped. Equal min and max give a NaN or infinite
    // proportion.
    val proportion = (currentValue - minValue) / valueRange

    val currentAngle = startAngle + proportion * sweepAngle // 0° = rechts, 90° = unten

    // This radius matches the arc's own radius only when the bitmap is square.
    val radius = centerX - stroke
    val px = (centerX + radius * cos(Math.toRadians(currentAngle.toDouble()))).toFloat()
    val py = (centerY + radius * sin(Math.toRadians(currentAngle.toDouble()))).toFloat()

// Jetzt der Punkt
    val cursorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        style = Paint.Style.FILL
    }
    canvas.drawCircle(px, py, width * 0.04f, cursorPaint)

    // === TICKS ===
    val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = width * 0.1f
        color = android.graphics.Color.BLACK
        textAlign = Paint.Align.CENTER
    }

    val minLabel = minValue.toString()
    val maxLabel = maxValue.toString()

    val angleMin = Math.toRadians(startAngle.toDouble())
    val xMin = (centerX + (radius + stroke / 2f) * cos(angleMin)).toFloat()
    val yMin = (centerY + (radius + stroke / 2f) * sin(angleMin)).toFloat()
    canvas.drawText(minLabel, xMin, yMin + 40f, tickPaint)

    // Like the min label at 135°, this label sits half a stroke outside the arc, here at its
    // lower-right end, and both are drawn 40 px lower.
    val angleMax = Math.toRadians(45.0 + 360.0) // = 405° => 45°
    val xMax = (centerX + (radius + stroke / 2f) * cos(angleMax)).toFloat()
    val yMax = (centerY + (radius + stroke / 2f) * sin(angleMax)).toFloat()
    canvas.drawText(maxLabel, xMax, yMax + 40f, tickPaint)

    // === AKTUELLER WERT MITTIG ===
    val valuePaint = Paint(Paint.FAKE_BOLD_TEXT_FLAG).apply {
        textSize = width * 0.15f
        color = android.graphics.Color.BLACK
        textAlign = Paint.Align.CENTER
    }

    // ascent is negative, so this sum is the negative text height. Subtracting half of it drops
    // the baseline so the digits centre on centerY.
    val fm = valuePaint.descent() + valuePaint.ascent()
    val textY = centerY - fm / 2f

    // Float.toString prints the value, so 12.3f shows as "12.3" with no fixed decimals. The
    // caption goes 0.2 widths lower.
    canvas.drawText(currentValue.toString(), centerX, textY, valuePaint)
    canvas.drawText("ct/kWh", centerX, textY + (width * 0.2f), tickPaint)

    return bitmap
}
