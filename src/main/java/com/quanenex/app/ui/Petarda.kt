/*
 * Draws three Canvas-based Compose widgets: a 240° dial that animates toward a probability clamped
 * to 0–100, a line chart normalised between its own minimum and maximum with a fading fill, and a
 * ladder of rungs split by side around a current-price row. The dial takes its centre label and
 * needle colour from cascadeZone, but the arc gradient is fixed and does not depend on the zone.
 * LiqLadder scales every bar against the largest usd across all rungs, so SHORT and LONG bars
 * share one scale, and it draws each rung through LadderRow. The widgets share no state and need
 * no particular call order.
 */
package com.quanenex.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/*
 * 3 wizualne komponenty:
 *   - CascadeDial: gauge prawdopodobieństwa Cascade Trigger (0-100)
 *   - Sparkline: mini-trend z listy punktów
 *   - LiqLadder: drabinka likwidacji SHORT/LONG wokół bieżącej ceny
 *
 * Wszystkie rysowane przez Compose Canvas.
 */

private fun cascadeZone(p: Int): Zone = when {
    // The bands are half-open: 24 gives CALM, 25 gives BUILDING, 74 gives LOADED, and 75 gives
    // TRIGGER. CascadeDial clamps its input first, so the else branch only receives 75–100.
    p < 25 -> Zone("CALM", Color(0xFF00D4AA))
    p < 50 -> Zone("BUILDING", Color(0xFFF0B429))
    p < 75 -> Zone("LOADED", Color(0xFFFF8C42))
    else -> Zone("TRIGGER", Color(0xFFFF4757))
}

@Composable
fun CascadeDial(prob: Int, side: String = "", modifier: Modifier = Modifier, dialSize: Int = 180) {
    // Clamping keeps the number, the zone and the arc inside the track, so 130 shows as 100 and -5
    // shows as 0.
    val p = prob.coerceIn(0, 100)
    val zone = cascadeZone(p)
    // Each change of prob eases over 900 ms from the current value. The arc and needle follow this
    // animated value, while the number and zone label switch to p at once.
    val animated by animateFloatAsState(
        targetValue = p.toFloat(),
        animationSpec = tween(durationMillis = 900),
        label = "cascade"
    )
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(modifier = Modifier.size(dialSize.dp), contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.size(dialSize.dp)) {
                // The stroke is 11% of the smaller side. At the default 180 dp this gives a stroke
                // of 19.8, a pad of 9.9 + 4 = 13.9, and an arc box of 152.2 dp.
                val stroke = size.minDimension * 0.11f
                // Half the stroke sits outside the arc box, and the round caps reach further, so
                // the extra 4 dp keeps them inside the canvas.
                val pad = stroke / 2 + 4.dp.toPx()
                val arcSize = Size(size.width - pad * 2, size.height - pad * 2)
                val topLeft = Offset(pad, pad)
                // Compose measures angles clockwise from 3 o'clock. Starting at 150° puts the
                // start at lower left, and the 240° sweep ends at 390°, which is 30° at lower
                // right. This leaves a 120° gap at the bottom.
                val startAngle = 150f
                val sweepTotal = 240f
                // Bg track
                drawArc(
                    color = Color(0xFF1A2540),
                    startAngle = startAngle, sweepAngle = sweepTotal, useCenter = false,
                    topLeft = topLeft, size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round)
                )
                // Value arc z gradientem zone. A sweep gradient starts at 3 o'clock, so the arc is
                // drawn rotated by startAngle and each stop is its value's share of the 240° sweep.
                // The gap fades back to the first colour, which the round cap at 0 reaches into.
                val zoneSweep = sweepTotal / 360f
                val zoneBrush = Brush.sweepGradient(
                    0f to Color(0xFF00D4AA),
                    0.33f * zoneSweep to Color(0xFFF0B429),
                    0.55f * zoneSweep to Color(0xFFFF8C42),
                    0.72f * zoneSweep to Color(0xFFFF4757),
                    1.0f * zoneSweep to Color(0xFFFF4757),
                    1.0f to Color(0xFF00D4AA),
                )
                // DrawScope.rotate pivots on the canvas centre by default, which is also the
                // centre of the arc box, so the arc stays in place and only its zero angle moves.
                rotate(startAngle) {
                    drawArc(
                        brush = zoneBrush,
                        startAngle = 0f, sweepAngle = sweepTotal * (animated / 100f), useCenter = false,
                        topLeft = topLeft, size = arcSize,
                        style = Stroke(width = stroke, cap = StrokeCap.Round)
                    )
                }
                // Needle — line z centra do peak
                val needleAngle = Math.toRadians((startAngle + animated / 100f * sweepTotal).toDouble())
                val cx = size.width / 2; val cy = size.height / 2
                val r = arcSize.minDimension / 2
                // The arc's inner edge lies at r - stroke/2, so a length of r - stroke ends the
                // needle half a stroke inside the coloured band.
                val nx = cx + (r - stroke) * cos(needleAngle).toFloat()
                val ny = cy + (r - stroke) * sin(needleAngle).toFloat()
                drawLine(zone.color, Offset(cx, cy), Offset(nx, ny), strokeWidth = 3.5f.dp.toPx(), cap = StrokeCap.Round)
                drawCircle(zone.color, radius = 5.dp.toPx(), center = Offset(cx, cy))
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The font scales with the dial, so the default 180 gives 43.2 sp.
                Text("$p", color = zone.color, fontSize = (dialSize * 0.24f).sp, fontWeight = FontWeight.Black)
                Text(zone.name, color = zone.color, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    letterSpacing = 1.5.sp)
                // The side line is hidden both for an empty string and for the literal "NONE".
                if (side.isNotEmpty() && side != "NONE") {
                    Text("↑ $side", color = Color(0xFF6B7FA3), fontSize = 10.sp)
                }
            }
        }
        Text("CASCADE RISK · łatwopalność", color = Color(0xFF6B7FA3), fontSize = 9.sp,
            fontWeight = FontWeight.Medium, letterSpacing = 1.sp)
    }
}

@Composable
fun Sparkline(points: List<Float>, up: Boolean = true, modifier: Modifier = Modifier, heightDp: Int = 44) {
    // With fewer than two points nothing is composed, because stepX divides by points.size - 1.
    if (points.size < 2) return
    val accent = if (up) Color(0xFF00D4AA) else Color(0xFFFF4757)
    Canvas(modifier = modifier.fillMaxWidth().height(heightDp.dp)) {
        val minV = points.min(); val maxV = points.max()
        // The floor keeps the division finite for a flat series. In that case every v - minV is 0,
        // so the whole line sits on the lower margin at 93% of the height.
        val range = max(maxV - minV, 0.000001f)
        val stepX = size.width / (points.size - 1)
        fun x(i: Int) = i * stepX
        // The minimum maps to 93% of the height and the maximum to 7%, which leaves a 7% margin
        // top and bottom. At 44 px that is 40.92 and 3.08.
        fun y(v: Float) = size.height - ((v - minV) / range) * (size.height * 0.86f) - size.height * 0.07f
        // Line
        val line = Path().apply {
            moveTo(x(0), y(points[0]))
            for (i in 1 until points.size) lineTo(x(i), y(points[i]))
        }
        // Filled area
        val fill = Path().apply {
            // The fill copies the line and closes down to the bottom edge, so the gradient covers
            // only the area under the curve. It is drawn before the stroke, so the line stays on
            // top.
            addPath(line)
            lineTo(x(points.size - 1), size.height)
            lineTo(x(0), size.height)
            close()
        }
        drawPath(
            path = fill,
            brush = Brush.verticalGradient(
                0f to accent.copy(alpha = 0.20f),
                1f to accent.copy(alpha = 0.0f),
            )
        )
        drawPath(path = line, color = accent, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
        // Last point dot
        drawCircle(accent, radius = 3.dp.toPx(), center = Offset(x(points.size - 1), y(points.last())))
    }
}

@Composable
fun LiqLadder(price: Double, poc: Double, rungs: List<LiqRung>, modifier: Modifier = Modifier) {
    val green = Color(0xFF00D4AA)
    val red = Color(0xFFFF4757)
    val dim = Color(0xFF6B7FA3)
    // An empty list gives 1.0, and the floor keeps LadderRow from dividing by zero or a negative.
    val maxUsd = rungs.maxOfOrNull { it.usd }?.coerceAtLeast(1.0) ?: 1.0
    // Both lists sort highest price first, so the whole ladder reads high to low. Rungs whose side
    // is neither SHORT nor LONG are not drawn but still count toward maxUsd.
    val shorts = rungs.filter { it.side == "SHORT" }.sortedByDescending { it.price }
    val longs = rungs.filter { it.side == "LONG" }.sortedByDescending { it.price }
    Column(modifier.fillMaxWidth()) {
        // SHORT rungs — top
        shorts.forEach { rung -> LadderRow(rung, maxUsd, red) }
        // Current price marker
        Row(Modifier.fillMaxWidth().padding(vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Canvas(Modifier.size(34.dp, 2.dp)) {
                drawLine(Color(0xFF3B82F6), Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = size.height, cap = StrokeCap.Round)
            }
            Spacer(Modifier.width(8.dp))
            Text(fmtPrice(price), color = Color(0xFFE8EDF5), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(6.dp))
            Text("← cena", color = dim, fontSize = 9.sp)
            // POC appears only when it is positive, and the weighted spacer pushes it to the right
            // edge.
            if (poc > 0) {
                Spacer(Modifier.weight(1f))
                Text("POC ${fmtPrice(poc)}", color = Color(0xFFF0B429), fontSize = 9.sp)
            }
        }
        // LONG rungs — bottom
        longs.forEach { rung -> LadderRow(rung, maxUsd, green) }
    }
}

@Composable
private fun LadderRow(rung: LiqRung, maxUsd: Double, color: Color) {
    val dim = Color(0xFF6B7FA3)
    // The 8% floor keeps tiny rungs visible: 2,000 against a maximum of 100,000 gives 0.02, which
    // is raised to 0.08.
    val barFrac = (rung.usd / maxUsd).toFloat().coerceIn(0.08f, 1f)
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(rung.side, modifier = Modifier.width(38.dp), color = color, fontSize = 9.sp, fontWeight = FontWeight.Bold)
        Box(modifier = Modifier.weight(1f).height(14.dp)) {
            Canvas(modifier = Modifier.fillMaxWidth().height(14.dp)) {
                // The faint full-width track is drawn first, then the stronger bar from the left
                // edge over it, so the bar's length reads against the track.
                drawRoundRect(
                    color = color.copy(alpha = 0.16f),
                    size = Size(size.width, size.height),
                    cornerRadius = CornerRadius(6f, 6f),
                )
                drawRoundRect(
                    color = color.copy(alpha = 0.55f),
                    size = Size(size.width * barFrac, size.height),
                    cornerRadius = CornerRadius(6f, 6f),
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Text(fmtUsd(rung.usd), modifier = Modifier.width(56.dp), color = Color(0xFFE8EDF5), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(fmtPrice(rung.price), modifier = Modifier.width(56.dp), color = dim, fontSize = 10.sp)
        // Only non-negative values get an explicit "+", because negatives already carry a minus
        // from the format. For example, 1.234 gives "+1.2%" and -0.56 gives "-0.6%". String.format
        // uses the default locale, so the decimal separator can be a comma.
        Text("${if (rung.distPct >= 0) "+" else ""}${String.format("%.1f", rung.distPct)}%", color = dim, fontSize = 9.sp)
    }
}
