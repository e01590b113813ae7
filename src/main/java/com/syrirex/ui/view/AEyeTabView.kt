/*
 * Draws a row of equal-width text tabs inside a pill-shaped gradient outline, with a
 * gradient-filled pill behind the selected tab that slides to a new tab when the selection
 * changes. Measurement sums each label's width plus horizontal padding. Layout, and any change to
 * tabs, recomputes the shared geometry (tab width, baseline, background and selection rectangles)
 * that drawing and hit-testing both read. Taps go through a gesture detector that turns the x
 * position into an index and assigns selectedIndex. That setter checks the index, starts the slide
 * once the selection rectangle has a size, and notifies onTabChangedListener.
 */
package com.syrirex.ui.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.core.view.GestureDetectorCompat

import com.syrirex.R
import com.syrirex.common.RectFEvaluator
import com.syrirex.common._paddingEnd
import com.syrirex.common._paddingStart
import com.syrirex.common.dp
import com.syrirex.common.heightWithoutPadding
import com.syrirex.common.sp
import com.syrirex.common.widthWithoutPadding

import kotlin.math.absoluteValue
import kotlin.math.min
import kotlin.math.roundToInt

/*
 * Tab控件，支持动画
 */

class AEyeTabView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), GestureDetector.OnGestureListener {
    private val gestureDetectorCompat: GestureDetectorCompat =
        GestureDetectorCompat(this@AEyeTabView.context, this)
    private val bgRect = RectF()
    /**
     * Shared by measuring and drawing; onDraw overwrites its color for each tab, so its color only
     * matters at the moment of each drawText call.
     */
    private val textPaint: TextPaint by lazy {
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = this@AEyeTabView.context.sp(14.0f)
            color = Color.WHITE
        }
    }
    /**
     * Lazy, so the gradient spans the view width at its first use in onDraw and keeps that span
     * afterwards; selectedPaint works the same way.
     */
    private val bgBorderPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = this@AEyeTabView.context.dp(2.0f)
            shader = LinearGradient(
                0f,
                0f,
                width.toFloat(),
                0f,
                startColor,
                endColor,
                Shader.TileMode.CLAMP
            )
        }
    }

    private var selectedTextColor = Color.WHITE
    private var normalTextColor = Color.BLACK
    private var startColor = Color.parseColor("#78B8F4")
    private var endColor = Color.parseColor("#7084FB")
    /**
     * Added on both sides of each label when measuring width, and above and below the text when
     * measuring height; init sets it to 8dp.
     */
    private var tabsPadding = 0.0f
    /**
     * Content width divided by the tab count, set by invalidateData; onDraw and onSingleTapUp both
     * read it, so drawing and hit-testing use the same slots.
     */
    private var eachTabWidth: Float = 0.0f
    private var tabTextHeight: Float = 0f
    /**
     * Holds the text baseline y, not a bottom edge.
     */
    private var tabsBottom: Float = 0.0f

    /**
     * Has zero width until invalidateData runs with a real view width; the selectedIndex setter
     * uses that emptiness to decide whether to animate.
     */
    private val selectedRect = RectF()
    private val selectedPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            shader = LinearGradient(
                0f,
                0f,
                width.toFloat(),
                0f,
                startColor,
                endColor,
                Shader.TileMode.CLAMP
            )
        }
    }

    /**
     * Called with the new index and its label each time selectedIndex accepts a value, including a
     * tap on the tab that is already selected.
     */
    var onTabChangedListener: ((index: Int, text: String) -> Unit)? = null

    var tabs: List<CharSequence> = listOf()
        set(value) {
            // Compares with list equality, so assigning an equal list does nothing.
            if (value != field) {
                field = value
                // Recomputes geometry, then asks for a new measure and draw.
                invalidateData() // 页数改变，需要重新布局，计算每一页的宽度
                requestLayout()
                invalidate()
            }
        }

    init {
        context?.run {
            tabsPadding = dp(8.0f)
            attrs?.let {
                val array = theme.obtainStyledAttributes(it, R.styleable.AEyeTabView, defStyleAttr, 0)
                try {
                    // Assigning through the tabs setter runs invalidateData here, before the view
                    // has a size; onLayout recomputes the geometry once it does.
                    tabs = array.getTextArray(R.styleable.AEyeTabView_tabs)?.asList() ?: tabs
                    selectedTextColor =
                        array.getColor(R.styleable.AEyeTabView_selectedTextColor, selectedTextColor)
                    normalTextColor =
                        array.getColor(R.styleable.AEyeTabView_normalTextColor, normalTextColor)
                } finally {
                    array.recycle()
                }

                // 四周各增加2dp的内边距
                val edge = dp(2.0f)
                // Adds 2dp to every existing padding side, leaving room for the half of the 2dp
                // border stroke that falls outside bgRect.
                setPadding(
                    (_paddingStart() + edge).toInt(),
                    (paddingTop + edge).toInt(),
                    (_paddingEnd() + edge).toInt(),
                    paddingBottom + edge.toInt()
                )

                // Computed only when attrs is given; with null attrs it stays 0, so the measured
                // height is only twice tabsPadding.
                tabTextHeight =
                    textPaint.fontMetrics.descent.minus(textPaint.fontMetrics.ascent) // 获得字符高度
            }
        }
    }

    /**
     * Height is the text height plus tabsPadding above and below, capped at the height spec's size
     * whatever its mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 测量出文本的宽度
        var childMeasureWidth = 0.0f
        // Example: with tabsPadding at 16 px and labels 30 and 50 px wide, the total is 32+30 +
        // 32+50 = 144 px.
        tabs.forEach { tab ->
            childMeasureWidth =
                childMeasureWidth.plus(tabsPadding * 2.0f + textPaint.measureText(tab.toString()))
        }

        // 宽度：AT_MOST时使用文本的宽度，否则使用上层给定的值
        val width: Int =
            when (MeasureSpec.getMode(widthMeasureSpec)) {
                // UNSPECIFIED also takes the spec's size as it is.
                MeasureSpec.UNSPECIFIED, MeasureSpec.EXACTLY -> {
                    MeasureSpec.getSize(widthMeasureSpec)
                }
                // Uses the content width even when it is larger than the parent's limit.
                MeasureSpec.AT_MOST -> {
                    childMeasureWidth.roundToInt()
                }
                else -> {
                    throw IllegalStateException("Illegal MeasureSpec")
                }
            }

        // 高度使用文本的高度+上下padding的高度
        val height: Int = min(
            tabTextHeight.plus(tabsPadding * 2.0f)
                .roundToInt(), MeasureSpec.getSize(heightMeasureSpec)
        )

        // 设置宽高
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The geometry depends only on size and padding, so it is recomputed only when the bounds
        // change; tab changes go through the tabs setter instead.
        if (changed) {
            invalidateData()
        }
    }

    /**
     * Centers the ascent-to-descent box vertically. With paddingTop 4, content height 40, ascent
     * -14 and descent 4 (text height 18), the baseline is 4 + 20 + 14 - 9 = 29, so the glyphs span
     * 15..33 around the center at 24.
     */
    private fun invalidateData() {
        val mWidth = widthWithoutPadding()
        val mHeight = heightWithoutPadding()

        // 文本绘制基线的位置
        tabsBottom =
            paddingTop.toFloat().plus(mHeight.toFloat().times(0.5f))
                .plus(textPaint.fontMetrics.ascent.absoluteValue)
                .minus(tabTextHeight.times(0.5f))

        // 等分
        eachTabWidth = mWidth.toFloat().div(tabs.size)

        // 背景
        bgRect.apply {
            left = _paddingStart().toFloat()
            top = paddingTop.toFloat()
            right = left.plus(mWidth)
            bottom = top.plus(mHeight)
        }

        // 选择的位置
        selectedRect.apply {
            // Places the selection on its tab without animation: with 100 px tabs and
            // selectedIndex 2, it spans bgRect.left+200 to bgRect.left+300.
            left = bgRect.left.plus(eachTabWidth.times(selectedIndex))
            right = left.plus(eachTabWidth)
            bottom = bgRect.bottom
            top = bgRect.top
        }
    }

    /**
     * The target is the same slot that invalidateData computes; RectFEvaluator interpolates toward
     * it starting from the current selectedRect.
     */
    private fun animatedSelected() {
        // 先计算出要移动的区域
        val targetSelectedRectF: RectF = RectF().apply {
            left = bgRect.left.plus(eachTabWidth.times(selectedIndex))
            right = left.plus(eachTabWidth)
            bottom = bgRect.bottom
            top = bgRect.top
        }

        // 进行动画
        ObjectAnimator.ofObject(RectFEvaluator(), selectedRect, targetSelectedRectF).apply {
            addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    // selectedRect is a val that onDraw reads, so each frame copies the
                    // interpolated value into it and redraws.
                    selectedRect.set(animation.animatedValue as RectF)
                    invalidate()
                }
            })
            start()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.apply {
            // Half the height makes both ends fully round; the selection pill uses the same radius
            // so it matches the outline.
            val cornerRadius = bgRect.height().times(0.5f)
            // 画背景细边
            drawRoundRect(
                bgRect,
                cornerRadius,
                cornerRadius,
                bgBorderPaint
            )

            // 画要选中的区间
            drawRoundRect(
                selectedRect,
                cornerRadius, // x轴上的弧度
                cornerRadius, // y轴上的弧度
                selectedPaint
            )

            // Centers each label in its slot: with 100 px slots, a 40 px label and index 1, x =
            // paddingStart + 100 + 30.
            tabs.forEachIndexed { index, element ->
                // 逐个绘制文字内容，切换颜色
                val childMeasureWidth = textPaint.measureText(element.toString())

                // 要绘制的文本水平开始位置
                val startX = _paddingStart()
                    .plus(index.times(eachTabWidth))
                    .plus(eachTabWidth.minus(childMeasureWidth).times(0.5f))

                // 要绘制的文本
                val content = element.toString()

                // 绘制
                drawText(content, startX, tabsBottom, textPaint.apply {
                    // Mutates the shared textPaint before each draw, so the selected label and the
                    // other labels get different colors.
                    color = if (index == selectedIndex) selectedTextColor else normalTextColor
                })
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean =
        gestureDetectorCompat.onTouchEvent(event)

    override fun onShowPress(e: MotionEvent?) = Unit
    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        if (e == null) return false
        // Truncates toward zero. With paddingStart 4 and 100 px tabs, x = 250 gives 2.46, so index
        // 2; x = 2 in the padding gives -0.02, so index 0. The setter drops indices past the last
        // tab.
        selectedIndex = (e.x.minus(_paddingStart()).div(eachTabWidth)).toInt()
        invalidate()
        performClick()
        return true
    }

    /**
     * onTouchEvent returns the detector's result, so returning true here makes the view consume
     * ACTION_DOWN and receive the rest of the gesture, which onSingleTapUp and onLongPress need.
     */
    override fun onDown(e: MotionEvent?): Boolean = true

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean = false

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent?,
        distanceX: Float,
        distanceY: Float
    ): Boolean = false

    override fun onLongPress(e: MotionEvent?) {
        performLongClick()
    }

    var selectedIndex: Int = 0
        set(value) {
            // Ignores out-of-range values, including every index when tabs is empty, without
            // notifying the listener.
            if (value !in tabs.indices) return
            field = value
            // Before the first sized layout the rectangle is empty, so the value is only stored
            // and invalidateData places the pill later.
            if (!selectedRect.isEmpty) {
                animatedSelected()
            }
            onTabChangedListener?.invoke(value, tabs[value].toString())
        }
}
