/*
 * Draws a vehicle-style dashboard on a Swing panel, with a speed gauge, an RPM gauge and bar, and
 * four text readout cards. updateValues stores clamped targets, and a 16 ms Swing timer eases the
 * drawn values toward them and repaints. paintComponent fills a gradient and a diagonal mesh, then
 * picks a landscape or portrait layout by aspect ratio. Both layouts reuse the same gauge, RPM bar
 * and card routines. Card texts are read from DesktopDataHolder values on every paint, so they
 * refresh at the timer's rate rather than through updateValues.
 */
package com.garrinia.desktop.ui.components

import com.garrinia.desktop.core.DesktopDataHolder
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Arc2D
import java.awt.geom.Line2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JPanel
import javax.swing.Timer
import kotlin.math.roundToInt

class CosmicHudPanel : JPanel() {

    // Desired values and interpolated values
    private var currentSpeed = 0f
    /**
     * The current* values are what gets drawn. The target* values are written only by updateValues
     * and approached by the timer, so a jump in input shows as a glide.
     */
    private var targetSpeed = 0f
    private var currentRpm = 0f
    private var targetRpm = 0f

    // Color Palettes
    private val colorBgStart = Color(0x05, 0x08, 0x14)
    private val colorBgEnd = Color(0x0A, 0x11, 0x28)
    private val colorNeonCyan = Color(0x00, 0xF0, 0xFF)
    private val colorNeonBlue = Color(0x00, 0x80, 0xFF)
    private val colorNeonAmber = Color(0xFF, 0xB7, 0x00)
    private val colorNeonRed = Color(0xFF, 0x00, 0x55)
    private val colorNeonGreen = Color(0x00, 0xFF, 0x66)
    private val colorNeonPurple = Color(0xBD, 0x00, 0xFF)
    private val colorCardBg = Color(0x0D, 0x1B, 0x2A, 220)
    private val colorCardBorder = Color(0x1B, 0x3A, 0x4B)
    private val colorTextDim = Color(0x7B, 0x9E, 0xBF)

    init {
        isOpaque = true
        background = colorBgStart

        // Timer for smooth gauge animation (~60 FPS)
        Timer(16) {
            // Ease current values towards targets
            val diffSpeed = targetSpeed - currentSpeed
            // Each tick closes 15% of the remaining gap, so the approach is exponential and never
            // lands exactly on the target. For example, from 0 toward 100 the value goes 15,
            // 27.75, and so on, and after 20 ticks (about 0.32 s) about 3.9% of the gap remains.
            currentSpeed += diffSpeed * 0.15f

            val diffRpm = targetRpm - currentRpm
            currentRpm += diffRpm * 0.15f

            // Repaints on every tick even when the values have settled, which is also what makes
            // the time-based SHIFT blink in drawRpmBar animate.
            repaint()
        }.start()
    }

    /**
     * Clamping here keeps targets inside the scales the gauges divide by (260 and 8000), so the
     * eased values also stay in range.
     */
    fun updateValues(speed: Float, rpm: Float) {
        // Clamp speed to 0..260 and RPM to 0..8000 ranges
        targetSpeed = speed.coerceIn(0f, 260f)
        targetRpm = rpm.coerceIn(0f, 8000f)
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        val g2 = g as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)

        val w = width.toFloat()
        val h = height.toFloat()
        // A panel that has not been laid out yet has zero size, and the layout maths below would
        // produce zero or negative radii and fonts.
        if (w <= 0 || h <= 0) return

        // 1. Draw Cosmic Background Gradient
        val bgGrad = GradientPaint(0f, 0f, colorBgStart, 0f, h, colorBgEnd)
        g2.paint = bgGrad
        g2.fillRect(0, 0, width, height)

        // 2. Background grid lines
        g2.color = Color(0x15, 0x22, 0x38, 40)
        // Assigning color replaces the gradient paint set above, so the mesh and everything after
        // it draw in solid colours.
        g2.stroke = BasicStroke(1f)
        // Draw a tech diagonal mesh pattern
        var x = 0f
        // Each line runs from (x, 0) down-left to (x - h, h), so x must run past w up to w + h for
        // lines to cover the lower-right corner. For example, with w=800 and h=600, lines start at
        // every 70 px up to x=1330.
        while (x < w + h) {
            g2.draw(Line2D.Float(x, 0f, x - h, h))
            x += 70f
        }

        // Choose layout by aspect ratio
        val isWide = w > h * 1.3f

        // The threshold is a 1.3 ratio: 1280x720 (1.78) takes the landscape layout, while 800x700
        // (1.14) takes the portrait layout.
        if (isWide) {
            // ==============================================
            // LANDSCAPE MULTI-LAYOUT
            // ==============================================
            drawLandscapeHUD(g2, w, h)
        } else {
            // ==============================================
            // PORTRAIT STACKED LAYOUT
            // ==============================================
            drawPortraitHUD(g2, w, h)
        }
    }

    private fun drawLandscapeHUD(g2: Graphics2D, w: Float, h: Float) {
        val centerY = h / 2f

        // 1. Calculate Speed Gauge Layout (Left Section)
        val speedCenterX = w * 0.22f
        // The radius is limited by both height and width. At 1280x720 it is min(273.6, 230.4) =
        // 230.4, so the gauge does not run into the centre section at 0.52w.
        val speedRadius = (h * 0.38f).coerceAtMost(w * 0.18f)
        drawSpeedGauge(g2, speedCenterX, centerY, speedRadius)

        // 2. Calculate RPM Bar and Telemetry Center (Middle Section)
        val centerSectionX = w * 0.52f
        drawCenterSection(g2, centerSectionX, centerY, w * 0.32f, h * 0.75f)

        // 3. Draw Telemetry Column (Right Section)
        val telemetryLeft = w * 0.72f
        val telemetryWidth = w * 0.25f
        // The column is inset 30 px at top and bottom, giving it a total height of h - 60.
        drawTelemetryColumn(g2, telemetryLeft, 30f, telemetryWidth, h - 60f)
    }

    private fun drawPortraitHUD(g2: Graphics2D, w: Float, h: Float) {
        val centerX = w / 2f
        
        // 1. Draw Main Speedometer (Top Portion)
        val topH = h * 0.52f
        // The radius is bounded by both panel width and the top 52% band, so the gauge stays above
        // the RPM bar drawn at 90% of that band.
        val speedRadius = (w * 0.35f).coerceAtMost(topH * 0.42f)
        drawSpeedGauge(g2, centerX, topH * 0.45f, speedRadius)

        // 2. Draw RPM Segmented HUD Bar
        drawRpmBar(g2, centerX, topH * 0.9f, w * 0.85f, 24f)

        // 3. Draw Grid Telemetry Cards (Lower Section)
        drawTelemetryGrid(g2, w, topH + 20f, h - topH - 40f)
    }

    private fun drawSpeedGauge(g2: Graphics2D, cx: Float, cy: Float, radius: Float) {
        // Arc2D angles are counter-clockwise from 3 o'clock, so starting at -45 with a negative
        // extent sweeps clockwise from the lower right. The arc ends at the upper right, leaving
        // the open quarter on the right side.
        val sweepTotal = 270.0  // 270 degrees clock-wise

        val strokeW = radius * 0.14f

        // Track Background Arc
        g2.color = Color(0x15, 0x28, 0x40)
        g2.stroke = BasicStroke(strokeW, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        val trackArc = Arc2D.Float(cx - radius, cy - radius, radius * 2, radius * 2, -45f, -sweepTotal.toFloat(), Arc2D.OPEN)
        g2.draw(trackArc)

        // Progress Filled Arc (Neon glow colors based on speed range)
        val speedPercent = (currentSpeed / 260f).coerceIn(0f, 1f)
        // For example, a speed of 130 gives 0.5 of 270, which is a 135 degree fill starting from
        // the same point as the track.
        val fillSweep = (sweepTotal * speedPercent).toFloat()

        // The fill is skipped only at exactly zero; any positive eased speed, however small, draws
        // an arc.
        if (fillSweep > 0) {
            // The colour follows the eased current speed, so the whole arc changes colour at once
            // as it crosses 80, 140 and 180.
            val speedColor = if (currentSpeed < 80f) colorNeonCyan
                             else if (currentSpeed < 140f) colorNeonBlue
                             else if (currentSpeed < 180f) colorNeonAmber
                             else colorNeonRed

            g2.color = speedColor
            g2.stroke = BasicStroke(strokeW, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            val fillArc = Arc2D.Float(cx - radius, cy - radius, radius * 2, radius * 2, -45f, -fillSweep, Arc2D.OPEN)
            g2.draw(fillArc)
        }

        // Draw value text in center
        g2.color = Color.WHITE
        // The font size scales with the radius and is truncated to an int, so very small panels
        // get tiny or zero-size text.
        g2.font = Font("SansSerif", Font.BOLD, (radius * 0.7f).toInt())
        val speedStr = currentSpeed.roundToInt().toString()
        val fm = g2.fontMetrics
        val speedStrW = fm.stringWidth(speedStr)
        // The text is centred horizontally on cx, and the baseline sits slightly below centre so
        // the digits look vertically centred.
        g2.drawString(speedStr, (cx - speedStrW / 2).toInt(), (cy + radius * 0.22f).toInt())

        // Draw Unit
        g2.color = colorNeonCyan
        g2.font = Font("SansSerif", Font.BOLD, (radius * 0.16f).toInt())
        val unitStr = "KM/H"
        val unitW = g2.fontMetrics.stringWidth(unitStr)
        g2.drawString(unitStr, (cx - unitW / 2).toInt(), (cy + radius * 0.45f).toInt())

        // Gauge small label
        g2.color = colorTextDim
        g2.font = Font("SansSerif", Font.PLAIN, (radius * 0.13f).toInt())
        val titleStr = "WARP VELOCITY"
        val titleW = g2.fontMetrics.stringWidth(titleStr)
        g2.drawString(titleStr, (cx - titleW / 2).toInt(), (cy - radius * 0.4f).toInt())
    }

    private fun drawCenterSection(g2: Graphics2D, cx: Float, cy: Float, width: Float, height: Float) {
        // 1. Draw RPM Gauge Arc for RPM Section
        val rpmRadius = (height * 0.36f)
        // The RPM arc is raised 20 px so that the number and the label below it fit above the
        // segmented bar.
        val rpmCenterY = cy - 20f
        
        // Background partial arc for RPM (240 deg span)
        g2.color = Color(0x15, 0x28, 0x40)
        g2.stroke = BasicStroke(16f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        // The arc starts at -60 and sweeps 240 degrees clockwise, leaving a 120 degree opening on
        // the right. The 16 px stroke is fixed and does not scale with the radius.
        val rpmBackgroundArc = Arc2D.Float(cx - rpmRadius, rpmCenterY - rpmRadius, rpmRadius * 2, rpmRadius * 2, -60f, -240f, Arc2D.OPEN)
        g2.draw(rpmBackgroundArc)

        val rpmPercent = (currentRpm / 8000f).coerceIn(0f, 1f)
        if (rpmPercent > 0) {
            val rpmColor = if (currentRpm > 5500) colorNeonRed
                           else if (currentRpm > 3500) colorNeonAmber
                           else colorNeonGreen
            g2.color = rpmColor
            // No new stroke is set here; the fill relies on the 16 px round stroke set for the
            // background arc above.
            val rpmFilled = Arc2D.Float(cx - rpmRadius, rpmCenterY - rpmRadius, rpmRadius * 2, rpmRadius * 2, -60f, -(240f * rpmPercent), Arc2D.OPEN)
            g2.draw(rpmFilled)
        }

        // RPM Text center
        g2.color = Color.WHITE
        g2.font = Font("SansSerif", Font.BOLD, (rpmRadius * 0.42f).toInt())
        val rpmStr = currentRpm.roundToInt().toString()
        val rpmW = g2.fontMetrics.stringWidth(rpmStr)
        g2.drawString(rpmStr, (cx - rpmW / 2).toInt(), (rpmCenterY + 10f).toInt())

        g2.color = colorNeonGreen
        g2.font = Font("SansSerif", Font.BOLD, 14)
        val tachStr = "TACHOMETER (RPM)"
        val tachW = g2.fontMetrics.stringWidth(tachStr)
        g2.drawString(tachStr, (cx - tachW / 2).toInt(), (rpmCenterY + 38f).toInt())

        // 2. Draw Segmented RPM Bar below central RPM gauge
        drawRpmBar(g2, cx, cy + height * 0.38f, width * 0.9f, 22f)
    }

    private fun drawRpmBar(g2: Graphics2D, cx: Float, cy: Float, barWidth: Float, barHeight: Float) {
        val left = cx - barWidth / 2f
        val top = cy - barHeight / 2f
        
        // Draw bar background
        g2.color = Color(0x0F, 0x1A, 0x2E)
        g2.fill(RoundRectangle2D.Float(left, top, barWidth, barHeight, 8f, 8f))
        
        // Split into segments (Number of boxes = 40)
        val totalSegments = 40
        val segGap = 3f
        // The 39 gaps are removed before dividing. For example, a 400 px bar gives (400 - 117) /
        // 40 = 7.075 px per segment.
        val segW = (barWidth - (totalSegments - 1) * segGap) / totalSegments
        
        val rpmPercent = (currentRpm / 8000f).coerceIn(0f, 1f)
        // Truncation lights only whole segments: 3000 rpm gives 0.375 * 40 = 15 lit segments.
        val activeSegments = (totalSegments * rpmPercent).toInt()

        for (i in 0 until totalSegments) {
            val sLeft = left + i * (segW + segGap)
            // Segment colour depends on the segment index, not the current RPM, so the lit bar
            // shows a fixed colour gradient. Green first appears at 16 lit segments (3200 rpm),
            // amber at 24 (4800 rpm), and red at 34 (6800 rpm).
            if (i < activeSegments) {
                // Color segments according to where they lie
                val segColor = if (i > 32) colorNeonRed
                               else if (i > 22) colorNeonAmber
                               else if (i > 14) colorNeonGreen
                               else colorNeonCyan

                g2.color = segColor
            } else {
                g2.color = Color(0x15, 0x25, 0x3D, 90) // Empty segment
            }
            g2.fill(RoundRectangle2D.Float(sLeft, top, segW, barHeight, 4f, 4f))
        }
        
        // Draw label on top left of RPM bar
        g2.color = if (currentRpm > 5500) colorNeonRed else colorNeonCyan
        g2.font = Font("SansSerif", Font.BOLD, 13)
        g2.drawString("RPM: ${currentRpm.roundToInt()}", left.toInt(), (top - 8f).toInt())
        
        // Blinking shift warning if highly revved
        if (currentRpm > 5000f) {
            // Wall-clock time toggles every 200 ms, giving a 400 ms blink cycle that advances only
            // because the timer keeps repainting.
            val blink = (System.currentTimeMillis() / 200) % 2 == 0L
            if (blink) {
                g2.color = colorNeonRed
                val shiftStr = "\u25b2 SHIFT \u25b2"
                val shiftW = g2.fontMetrics.stringWidth(shiftStr)
                // Right-aligned to the bar's edge, using the 13 pt font set for the RPM label.
                g2.drawString(shiftStr, (left + barWidth - shiftW).toInt(), (top - 8f).toInt())
            }
        }
    }

    private fun drawTelemetryColumn(g2: Graphics2D, left: Float, top: Float, width: Float, height: Float) {
        val rows = 4
        val gap = 14f
        // The three gaps are subtracted before splitting the height. For example, a height of 600
        // gives (600 - 42) / 4 = 139.5 px per card.
        val cardH = (height - gap * (rows - 1)) / rows
        
        val items = listOf(
            Triple("WARP CORE TEMP", DesktopDataHolder.coolantTempFlow.value, colorNeonCyan),
            Triple("ION REACTOR VOLTAGE", DesktopDataHolder.voltageFlow.value, colorNeonGreen),
            Triple("THRUST LOAD", DesktopDataHolder.engineLoadFlow.value, colorNeonPurple),
            Triple("PLASMA RATE", DesktopDataHolder.fuelRateFlow.value + " | " + DesktopDataHolder.fuel100kmFlow.value, colorNeonAmber)
        )
        
        for (i in items.indices) {
            val cTop = top + i * (cardH + gap)
            drawCosmicCard(g2, left, cTop, width, cardH, items[i].first, items[i].second, items[i].third)
        }
    }

    private fun drawTelemetryGrid(g2: Graphics2D, w: Float, top: Float, height: Float) {
        val pad = 16f
        val cols = 2
        val rows = 2
        // The padding counts both outer edges and the gap between cards. For example, w=400 gives
        // (400 - 48) / 2 = 176 px per card.
        val cardW = (w - pad * (cols + 1)) / cols
        val cardH = (height - pad * (rows + 1)) / rows
        
        val items = listOf(
            Triple("WARP CORE TEMP", DesktopDataHolder.coolantTempFlow.value, colorNeonCyan),
            Triple("ION VOLTAGE", DesktopDataHolder.voltageFlow.value, colorNeonGreen),
            Triple("THRUST LOAD", DesktopDataHolder.engineLoadFlow.value, colorNeonPurple),
            Triple("PLASMA FLOW", DesktopDataHolder.fuelRateFlow.value, colorNeonAmber)
        )
        
        for (i in items.indices) {
            // Cards fill the grid row by row: i=3 gives row 1, column 1 (bottom right).
            val r = i / cols
            val c = i % cols
            val cLeft = pad + c * (cardW + pad)
            val cTop = top + r * (cardH + pad)
            drawCosmicCard(g2, cLeft, cTop, cardW, cardH, items[i].first, items[i].second, items[i].third)
        }
    }

    /**
     * Draws a rounded card with a border, a short accent stroke near the top-left, a dim title and
     * a coloured value. Everything is sized from the card height.
     */
    private fun drawCosmicCard(g2: Graphics2D, left: Float, top: Float, width: Float, height: Float, title: String, value: String, accentColor: Color) {
        // Fill main panel
        g2.color = colorCardBg
        g2.fill(RoundRectangle2D.Float(left, top, width, height, 14f, 14f))

        // Border
        g2.color = colorCardBorder
        g2.stroke = BasicStroke(1.5f)
        g2.draw(RoundRectangle2D.Float(left, top, width, height, 14f, 14f))

        // Neon accent mark along the top edge near the left corner
        g2.color = accentColor
        g2.stroke = BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g2.draw(Line2D.Float(left + 16f, top + 3f, left + 45f, top + 3f))

        // Parameter Label
        g2.color = colorTextDim
        // The title font is 20% of the card height but never below 11. For example, a 139.5 px
        // card gets a 27 pt title.
        g2.font = Font("SansSerif", Font.BOLD, (height * 0.2f).coerceAtLeast(11f).toInt())
        g2.drawString(title, (left + 16f).toInt(), (top + height * 0.35f).toInt())

        // Parameter Value
        g2.color = accentColor
        // The value font is 35% of the height with a floor of 16. Its baseline at 78% keeps it
        // below the title's baseline at 35%.
        g2.font = Font("SansSerif", Font.BOLD, (height * 0.35f).coerceAtLeast(16f).toInt())
        g2.drawString(value, (left + 16f).toInt(), (top + height * 0.78f).toInt())
    }
}
