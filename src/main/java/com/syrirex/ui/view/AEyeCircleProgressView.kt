/*
 * Draws a circular progress ring: a full background circle, a gradient arc for progress out of 100
 * that starts at the top and runs clockwise, and the value with a percent sign centered inside.
 * Setting progress, a color or the text size through its setter invalidates the view, and styled
 * attributes in init go through those same setters. onSizeChanged computes the center, radius and
 * arc bounds from the padded size and rebuilds the gradient shader. onDraw reuses one Path for
 * both the circle and the arc.
 */
package com.syrirex.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import com.syrirex.R
import com.syrirex.common._paddingStart
import com.syrirex.common.dp
import com.syrirex.common.heightWithoutPadding
import com.syrirex.common.sp
import com.syrirex.common.widthWithoutPadding

import kotlin.math.abs
import kotlin.math.min

class AEyeCircleProgressView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * Not clamped; the sweep is progress / max * 360 degrees, so 25 gives 90 degrees.
     */
    var progress: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private var radius = 0f
    private var centerX = 0f
    private var centerY = 0f
    private val path = Path()
    private val circleRect = RectF()
    private val max = 100
    private val internalPadding: Float by lazy {
        this@AEyeCircleProgressView.context.dp(8f)
    }

    /**
     * The setter pushes the size into textPaint, which creates that paint on first access; the
     * equality check skips redundant invalidates.
     */
    private var textSize: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                textPaint.textSize = field
                invalidate()
            }
        }

    /**
     * When first created from the textSize setter during init, it reads the already-updated
     * textSize field and the current textColor.
     */
    private val textPaint: TextPaint by lazy {
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = this@AEyeCircleProgressView.textSize
            color = textColor
        }
    }

    private var textColor = Color.BLACK
        set(value) {
            if (field != value) {
                field = value
                textPaint.color = field
                invalidate()
            }
        }

    private val progressPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = this@AEyeCircleProgressView.context.dp(5f)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            // The gradient runs diagonally from the top-left to the bottom-right of the view; when
            // the paint is first created from the color setters in init, width and height are
            // still 0, which is why onSizeChanged rebuilds the shader.
            shader = LinearGradient(
                0f, 0f, this@AEyeCircleProgressView.width.toFloat(),
                this@AEyeCircleProgressView.height.toFloat(), progressStartColor, progressEndColor, Shader.TileMode.CLAMP
            )
        }
    }

    private var progressStartColor = Color.GREEN
        set(value) {
            if (field != value) {
                field = value
                // A new LinearGradient is built because its colors are fixed once it is
                // constructed.
                progressPaint.shader = LinearGradient(
                    0f, 0f, width.toFloat(),
                    height.toFloat(), field, progressEndColor, Shader.TileMode.CLAMP
                )
                invalidate()
            }
        }

    private var progressEndColor = Color.BLUE
        set(value) {
            if (field != value) {
                field = value
                progressPaint.shader = LinearGradient(
                    0f, 0f, width.toFloat(),
                    height.toFloat(), progressStartColor, field, Shader.TileMode.CLAMP
                )
                invalidate()
            }
        }

    private val bgPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = this@AEyeCircleProgressView.context.dp(5f)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            color = bgColor
        }
    }

    private var bgColor = Color.LTGRAY
        set(value) {
            if (field != value) {
                field = value
                bgPaint.color = field
                invalidate()
            }
        }

    init {
        if (context != null && attrs != null) {
            val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.AEyeCircleProgressView, defStyleAttr, 0)
            try {
                // Read as an int and then converted, so the attribute gives whole percentages; the
                // setter invalidates the view.
                progress = ta.getInt(R.styleable.AEyeCircleProgressView_circle_progress, 0).toFloat()

                progressStartColor =
                    ta.getColor(R.styleable.AEyeCircleProgressView_circle_progress_start_color, progressStartColor)
                progressEndColor =
                    ta.getColor(R.styleable.AEyeCircleProgressView_circle_progress_end_color, progressEndColor)
                bgColor = ta.getColor(R.styleable.AEyeCircleProgressView_circle_progress_bg_color, Color.LTGRAY)
                textSize = ta.getDimension(
                    R.styleable.AEyeCircleProgressView_circle_progress_text_size,
                    context.sp(14f)
                )
                textColor = ta.getColor(
                    R.styleable.AEyeCircleProgressView_circle_progress_text_color,
                    Color.BLACK
                )
            } finally {
                ta.recycle()
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Example, taking internalPadding as 8: with widthWithoutPadding() 200 and
        // heightWithoutPadding() 180, width is 192, height 172 and radius 86, which leaves 4 px on
        // the tighter side where the outer half of the 5 dp stroke falls.
        val width = this.widthWithoutPadding() - internalPadding
        val height = this.heightWithoutPadding() - internalPadding
        radius = min(width, height) * 0.5f
        // Adding internalPadding back centers the circle in the full padded area, so centerX is
        // paddingStart + 100 in the example above.
        centerX = _paddingStart() + (width + internalPadding) * 0.5f
        centerY = paddingTop + (height + internalPadding) * 0.5f
        // circleRect bounds the same circle as the background, so the arc drawn in onDraw lies
        // exactly on the background ring.
        circleRect.left = centerX - radius
        circleRect.top = centerY - radius
        circleRect.bottom = centerY + radius
        circleRect.right = centerX + radius

        // Rebuilt with the real size, replacing any shader that was created while the size was
        // still zero.
        progressPaint.shader = LinearGradient(
            0f, 0f, this@AEyeCircleProgressView.width.toFloat(),
            this@AEyeCircleProgressView.height.toFloat(), progressStartColor, progressEndColor, Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.apply {
            // The shared path is reset before each use so that shapes do not accumulate across
            // frames.
            path.reset()
            path.addCircle(centerX, centerY, radius, Path.Direction.CW)
            drawPath(path, bgPaint)

            path.reset()
            // Starts at -90 degrees, which is the top, and sweeps clockwise; progress 25 ends at
            // the right-hand side.
            path.addArc(circleRect, -90f, progress / max * 360f)
            drawPath(path, progressPaint)

            // Kotlin prints a Float with a decimal part, so 25 shows as 25.0%.
            val text = "$progress%"
            // Calculate the baseline of the text so that it's drawn on
            // center of the circle.
            val textWidth = textPaint.measureText(text)
            val textHeight = textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent
            // Example: ascent -30 and descent 8 give textHeight 38, so the baseline is centerY +
            // 30 - 19 = centerY + 11 and the glyph box spans centerY - 19 to centerY + 19.
            drawText(
                text, centerX - (textWidth * 0.5f),
                centerY + abs(textPaint.fontMetrics.ascent) - (textHeight * 0.5f), textPaint
            )
        }
    }
}
