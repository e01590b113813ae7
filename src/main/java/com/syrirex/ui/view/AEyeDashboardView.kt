/*
 * Draws a gauge: a ring of gray tick drawables from -128 to 128 degrees, blue ticks over them up
 * to the angle for currentValue, and four centred text lines stacked upward from the bottom.
 * onMeasure fixes the height at 70% of the width. onSizeChanged computes the radius and baselines
 * that onDraw reads, so drawing depends on a size pass having run first. setValue either sets
 * currentValue at once or animates it over one second, redrawing on every frame. A single Paint is
 * shared by all text, and each draw method resets its size and colour.
 */
package com.syrirex.ui.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import com.syrirex.R
import com.syrirex.common.heightWithoutPadding
import com.syrirex.common.widthWithoutPadding
import kotlin.math.roundToInt

class AEyeDashboardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr : Int = 0)
    : View(context, attrs, defStyleAttr) {

    private val textPaint : Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textAlign = Paint.Align.CENTER
        }
    }

    /**
     * Bounds start at the origin, so where the tick lands is set only by the canvas rotate and
     * translate in the draw methods. The !! throws if the resource cannot be loaded.
     */
    private val grayCalibration : Drawable by lazy {
        ContextCompat.getDrawable(context, R.drawable.ic_gray_calibration)!!.apply {
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        }
    }

    private val blueCalibration : Drawable by lazy {
        ContextCompat.getDrawable(context, R.drawable.ic_blue_calibration)!!.apply {
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        }
    }

    private var radius : Int = 0

    private var evaluationBaseLine : Int = 0
    private var levelBaseLine : Int = 0
    private var nameBaseLine : Int = 0
    private var valueBaseLine : Int = 0

    /**
     * Ticks sit every 8 degrees from -128 to 128 inclusive, which gives 33 ticks ((128 - -128) / 8
     * + 1).
     */
    private val startDegree = -128
    private val endDegree = 128
    private val step = 8
    private val maxValue = 100
    /**
     * Used only in the denominator of the angle formula, so with 0 the value maps straight onto
     * 0..maxValue.
     */
    private var minValue = 0
    private var currentValue = 0

    // 评价
    private val evaluationTextSize = 30F
    var title : String = ""
        set(value) {
            if(field != value) {
                field = value
                invalidate()
            }
        }

    // 优秀
    private val levelTextSize = 30F
    var subTitle : String = ""
        set(value) {
            if(field != value) {
                field = value
                invalidate()
            }
        }

    // 视力AEye指数
    private val nameTextSize = 30F
    var name : String = "视力AEye指数"
        set(value) {
            if(field != value) {
                field = value
                invalidate()
            }
        }

    // 数字
    private val valueTextSize = 160F

    /**
     * A spec size of 0 falls back to the default measurement. Otherwise the height spec is ignored
     * and height is 70% of width, e.g. 1000 px wide gives 700 px tall.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measureWidth = MeasureSpec.getSize(widthMeasureSpec)
        if(measureWidth == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            val measureHeight = (measureWidth * 0.7F).roundToInt()
            setMeasuredDimension(measureWidth, measureHeight)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val widthWithoutPadding = widthWithoutPadding()
        val heightWithoutPadding = heightWithoutPadding()

        // Text is centred at x = radius with Align.CENTER, and radius is also the rotation centre
        // for the ticks; onDraw moves the canvas right by the left padding first.
        radius = (widthWithoutPadding / 2F).roundToInt()

        // The subTitle baseline is the lowest line; the name "evaluation" matches the 评价 size used
        // for it.
        evaluationBaseLine = heightWithoutPadding - paddingBottom - 4
        // 优秀评价
        val levelBaseLine = evaluationBaseLine - 20
        // ascent is negative, so ascent - descent is minus the full text height. Each baseline
        // above therefore sits 20 px plus one text height higher; e.g. ascent -28 and descent 7
        // give -35, so levelBaseLine is evaluationBaseLine - 55.
        this.levelBaseLine = levelBaseLine + (textPaint.apply { textSize = evaluationTextSize }.fontMetrics.run {
            (ascent - descent).roundToInt()
        })

        // 视力AEye指数
        val nameBaseLine = this.levelBaseLine - 20
        this.nameBaseLine = nameBaseLine + (textPaint.apply { textSize = levelTextSize }.fontMetrics.run {
            (ascent - descent).roundToInt()
        })

        // 数字
        val valueBaseLine = this.nameBaseLine - 20
        // The offset comes from the 30F name size, not the 160F value size, so the number's
        // baseline sits one small-text height above the name.
        this.valueBaseLine = valueBaseLine + (textPaint.apply { textSize = nameTextSize }.fontMetrics.run {
            (ascent - descent).roundToInt()
        })
    }

    override fun onDraw(canvas: Canvas) {
        // Only x is shifted, so x = radius lands at the centre of the padded content area for both
        // ticks and text.
        canvas.translate(paddingLeft.toFloat(), 0F)
        // Gray ticks go first so the blue ticks drawn next cover them.
        drawCalibrations(canvas)
        drawCurrentValue(canvas)
        drawSubTitle(canvas)
        drawTitle(canvas)
        drawValueText(canvas)
        drawName(canvas)
    }

    private fun drawCalibrations(canvas : Canvas) {
        val widthWithoutPadding = widthWithoutPadding()
        for(i in startDegree..endDegree step step) {
            canvas.save()
            // Rotating about (radius, radius) turns a tick drawn at the top centre around a point
            // half a width below the top.
            canvas.rotate(i.toFloat(), radius.toFloat(), radius.toFloat())
            // This centres the drawable horizontally at y = 0, so the 0-degree tick points
            // straight up.
            canvas.translate(widthWithoutPadding * 0.5F - grayCalibration.intrinsicWidth * 0.5F, 0F)
            grayCalibration.draw(canvas)
            canvas.restore()
        }
    }

    private fun drawCurrentValue(canvas : Canvas) {
        val widthWithoutPadding = widthWithoutPadding()
        canvas.run {
            // Example: currentValue 50 gives -128 + 256 * 0.5 = 0 degrees, so 17 blue ticks are
            // drawn. A value of 0 gives -128, so one tick is drawn. Values are not clamped, so a
            // negative value draws none and a value above 100 goes past endDegree.
            var currentDgree = startDegree + (endDegree - startDegree).toFloat() *
                    ((currentValue.toFloat()) / (maxValue.toFloat() - minValue))
            // Stepping from startDegree keeps the blue ticks on the same angles as the gray ones.
            // E.g. value 3 gives -120.32, which rounds to -120 and draws 2 ticks.
            for (i in startDegree..currentDgree.roundToInt() step step) {
                save()
                this.rotate(i.toFloat(), radius.toFloat(), radius.toFloat())
                translate(widthWithoutPadding * 0.5F - blueCalibration.intrinsicWidth * 0.5F, 0F)
                blueCalibration.draw(this)
                restore()
            }
        }
    }

    private fun drawSubTitle(canvas : Canvas) {
        canvas.drawText(subTitle
            , radius.toFloat()
            , evaluationBaseLine.toFloat()
            , textPaint.apply {
                // Size and colour are set on every draw because the paint is shared, so the order
                // of draws in onDraw does not matter.
                textSize = evaluationTextSize
                color = Color.LTGRAY
            })
    }

    private fun drawTitle(canvas : Canvas) {
        canvas.drawText(title
            , radius.toFloat()
            , levelBaseLine.toFloat()
            , textPaint.apply {
                textSize = levelTextSize
                color = Color.DKGRAY
            })
    }

    private fun drawValueText(canvas : Canvas) {
        canvas.drawText(currentValue.toString()
            , radius.toFloat()
            , valueBaseLine.toFloat()
            , textPaint.apply {
                textSize = valueTextSize
                color = Color.BLACK
            })
    }

    private fun drawName(canvas: Canvas) {
        canvas.drawText(name
            , radius.toFloat()
            , nameBaseLine.toFloat()
            , textPaint.apply {
                textSize = nameTextSize
                color = Color.LTGRAY
            })
    }

    fun setValue(value : Int, animate : Boolean = true) {
        if(animate) {
            animateToValue(value)
        } else {
            this.currentValue = value
            invalidate()
        }
    }

    private fun animateToValue(value : Int) {
        // Each call starts a new animator from the value shown at that moment, so a call made
        // mid-animation starts from an in-between value.
        val animator = ValueAnimator.ofInt(currentValue, value).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = 1000
            addUpdateListener(object: ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animator : ValueAnimator) {
                    currentValue = animator?.animatedValue as Int
                    // postInvalidate queues a redraw with the new value on each frame of the 1000
                    // ms ease-in-out run.
                    postInvalidate()
                }
            })
        }
        animator.start()
    }
}
