/*
 * Draws a pill-shaped button whose background is either a horizontal gradient fill or a stroked
 * outline, with its text and an optional right-arrow icon centered together as one group. Styled
 * attributes read in init set the arrow gap, arrow visibility, background style and stroke color
 * and width. onMeasure widens the measured size to fit the arrow and side padding, and
 * onSizeChanged rebuilds the outline path for the new size. onDraw paints the outline, then the
 * text, then the arrow, and does not call super.onDraw, so Button's own text drawing is replaced.
 */
package com.syrirex.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import android.widget.Button

import androidx.core.content.ContextCompat

import com.syrirex.R
import com.syrirex.common._paddingStart
import com.syrirex.common.dp
import com.syrirex.common.heightWithoutPadding
import com.syrirex.common.widthWithoutPadding

import kotlin.math.abs
import kotlin.math.roundToInt

class AEyeButton @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Button(context, attrs, defStyleAttr) {
    private val textPaint: TextPaint by lazy {
        TextPaint(Paint.ANTI_ALIAS_FLAG)
    }

    /**
     * The gradient runs horizontally over a fixed span from x = 0 to x = 500 pixels with CLAMP, so
     * on a wider button everything past x = 500 keeps the end color.
     */
    private val gradientBgPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, 500f, 0f, ContextCompat.getColor(this@AEyeButton.context, R.color.gradientStartColor),
                ContextCompat.getColor(this@AEyeButton.context, R.color.gradientEndColor), Shader.TileMode.CLAMP
            )
        }
    }

    /**
     * Built lazily on first use in onDraw, which comes after init has read the attributes, so it
     * takes the styled stroke color and width rather than the field defaults.
     */
    private val strokeBgPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = strokeBgWidth
            color = strokeBgColor
        }
    }

    private val outlinePath = Path()

    // 显示箭头
    private var isShowArrow = true

    private var strokeBgColor = Color.BLACK

    // 按钮轮廓与边的距离
    private val paddingOutline: Float = this.context.dp(2f)

    /**
     * This value is used only when the view is created without attributes; when inflated from XML,
     * a missing attribute falls back to dp(2f) instead.
     */
    private var strokeBgWidth = this.context.dp(1f)

    private val arrow: Drawable by lazy {
        ContextCompat.getDrawable(this@AEyeButton.context, R.drawable.ic_arrow_right)!!.apply {
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        }
    }

    /**
     * Gap in pixels between the end of the text and the arrow; it stays 0 when the view is created
     * without attributes.
     */
    private var arrowSpace: Float = 0f

    // 是否使用描边样式的背景
    private var isStrokeBg: Boolean = false

    init {
        if (context != null && attrs != null) {
            val ta = context.theme.obtainStyledAttributes(
                attrs, R.styleable.AEyeButton, defStyleAttr, 0
            )
            try {
                // The 8f default is raw pixels, not dp, because getDimension returns its fallback
                // unconverted.
                arrowSpace = ta.getDimension(R.styleable.AEyeButton_as_arrow_space, 8f)
                isShowArrow = ta.getBoolean(R.styleable.AEyeButton_as_show_arrow, true)
                isStrokeBg = ta.getBoolean(R.styleable.AEyeButton_is_stroke_bg, false)
                strokeBgColor = ta.getColor(R.styleable.AEyeButton_stroke_bg_color, Color.BLACK)
                strokeBgWidth = ta.getDimension(R.styleable.AEyeButton_stroke_bg_width, context!!.dp(2f))
            } finally {
                ta.recycle()
            }
        }
    }

    /**
     * Example: if Button measures 100 wide, the arrow is 24 wide and arrowSpace is 8, the width
     * becomes 132 plus dp(16), which is 8 dp on each side; the measured height is kept.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width = measuredWidth.toFloat()
        val height = measuredHeight.toFloat()
        if (isShowArrow) {
            val arrowWidth = arrow.intrinsicWidth.toFloat()
            width += (arrowWidth + arrowSpace)
        }
        val padding = 8f
        setMeasuredDimension((width + context.dp(padding * 2)).roundToInt(), height.toInt())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Reset first so the outline for the previous size is not kept alongside the new one.
        outlinePath.reset()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A corner radius of h/2 on a rectangle inset by paddingOutline gives a pill whose
            // ends are half circles.
            outlinePath.addRoundRect(paddingOutline, paddingOutline, w - paddingOutline,
                h - paddingOutline, h * 0.5f, h * 0.5f, Path.Direction.CW)
        } else {
            // Below Lollipop only two circles are added, one at each end, each with a diameter of
            // h minus twice paddingOutline.
            outlinePath.addCircle(paddingOutline + h * 0.5f, h * 0.5f, (h - paddingOutline * 2) * 0.5f, Path.Direction.CW)
            outlinePath.addCircle(w - h * 0.5f - paddingOutline, h * 0.5f, (h - paddingOutline * 2) * 0.5f, Path.Direction.CW)
        }
        outlinePath.close()
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.apply {
            val w = widthWithoutPadding()
            val h = heightWithoutPadding()
            drawPath(outlinePath, if (isStrokeBg) strokeBgPaint else gradientBgPaint)

            textPaint.apply {
                textSize = this@AEyeButton.textSize
                color = this@AEyeButton.currentTextColor
            }
            val textWidth = textPaint.measureText(text.toString())
            val textHeight = abs(textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent)
            // Centers text, gap and arrow as one group. Example: w 200, text 60, gap 8 and arrow
            // 24 give (200 - 92) / 2 = 54, so after the start padding the text spans 54 to 114 and
            // the arrow starts at 122.
            val textX = _paddingStart() + (if (isShowArrow) {
                (w - textWidth - arrowSpace - arrow.intrinsicWidth)
            } else {
                w - textWidth
            }) * 0.5f
            val textEnd = textX + textWidth
            // The top of the font box is paddingTop + (h - textHeight) / 2; adding textHeight
            // minus descent moves from that top down to the baseline.
            drawText(
                text.toString(), textX,
                paddingTop + (h - textHeight) * 0.5f + textHeight - textPaint.fontMetrics.descent, textPaint
            )

            if (isShowArrow) {
                // save and restore keep the translation from carrying over into later drawing on
                // the same canvas.
                save()
                translate(textEnd + arrowSpace, paddingTop + (h - arrow.intrinsicHeight) * 0.5f)
                arrow.draw(this)
                restore()
            }
        }
    }
}
