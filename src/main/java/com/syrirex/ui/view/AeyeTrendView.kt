/*
 * Draws a list of AeyeTrendBean entries as a line chart. Each vision value is clamped to
 * [minScore, maxScore] and mapped to a pixel point; the chart has axis lines, score and month
 * labels, a polyline, dots and a callout on the selected entry. initData rebuilds scorePoints
 * whenever data is assigned or the size changes, and onDraw reads scorePoints and data together. A
 * tap near a point or a month label sets selectMonth and redraws. When there is exactly one entry,
 * every drawing uses the fixed x oneDotX. The paints and brokenPath are shared by the draw
 * methods, so each one sets color and style before drawing.
 */
package com.syrirex.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.syrirex.R
import com.syrirex.common.AeyeTrendBean
import timber.log.Timber

class AeyeTrendView : View {

    /**
     * Top of the plotted range. Values above it are clamped down to it, and it is drawn at the
     * maxHeightVale row.
     */
    private var maxScore: Float = 5.3f

    /**
     * Bottom of the plotted range. Values below it are clamped up to it, and it is drawn at the
     * minHeightVale row.
     */
    private var minScore: Float = 4.0f

    constructor(context: Context) : super(context) {
        // With null attrs the styled-attribute reads fall back to the current field values.
        initConfig(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initConfig(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        initConfig(context, attrs)
    }

    private val brokenLineWith = 0.5f
    /**
     * Property initializers run before the constructor bodies, so this value is already in place
     * when initConfig uses it as the fallback.
     */
    private var brokenLineColor: Int = 0xff3aa5ff.toInt()
    private val straightLineColor: Int = 0xffB8B8B8.toInt()

    private val textNormalColor: Int = straightLineColor

    /**
     * Fixed x in pixels for the single-entry case, where the spacing would otherwise divide 0 by
     * 0.
     */
    private val oneDotX = 300

    private val monthCount: Int get() = data.size

    /**
     * One-based index of the highlighted entry. If it is larger than the entry count, nothing is
     * highlighted.
     */
    private var selectMonth = 1

    /**
     * Pixel positions, one for each data entry in the same order, rebuilt only by initData.
     */
    private var scorePoints: List<Point>? = null

    /**
     * Shared by the polyline, the dots and the callout, and each of them sets color, style or
     * width before use.
     */
    private val brokenPaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = brokenLineWith.dipToPx(context).toFloat()
            strokeCap = Paint.Cap.ROUND
        }
    }

    private val straightPaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = Color.WHITE
            style = Paint.Style.FILL
            isFakeBoldText = false
        }
    }

    private val textPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.WHITE
            textSize = 12.dipToPx(context).toFloat()
            isFakeBoldText = false
        }
    }

    /**
     * Reused by drawBrokenLine and drawFloatTextBackground, and both reset it first.
     */
    private val brokenPath: Path by lazy { Path() }

    private var viewWith = 0f

    private var viewHeight = 0f

    /**
     * maxScore sits at 30% of the height from the top and minScore at 60%, so values span the band
     * between those rows.
     */
    private val maxHeightVale = 0.3f

    private val minHeightVale = 0.6f

    private fun initConfig(context: Context, attrs: AttributeSet?) {
        // Reads the three styleable attributes and keeps the current values when an attribute is
        // absent. recycle must come last.
        context.obtainStyledAttributes(attrs, R.styleable.AeyeTrendView).apply{
            maxScore = getFloat(R.styleable.AeyeTrendView_maxScore, maxScore)
            minScore = getFloat(R.styleable.AeyeTrendView_minScore, minScore)
            brokenLineColor = getColor(R.styleable.AeyeTrendView_brokenLineColor, brokenLineColor)
            recycle()
        }
    }

    /**
     * Only reassigning the list recomputes points and redraws. Adding to the list in place does
     * not.
     */
    var data: ArrayList<AeyeTrendBean> = ArrayList()

        set(value) {
            field = value
            initData()
        }

    /**
     * Starts at 15dp and is replaced in drawText by the 12dp label size. It is used as a vertical
     * offset for labels and callout text.
     */
    private var mTextSize: Int = 15.dipToPx(context)

    /**
     * Points are placed using viewWith and viewHeight as they are when data is assigned, and again
     * by onSizeChanged when the size changes.
     */
    private fun initData() {
        scorePoints = ArrayList()
        // Example: height 1000 and width 1000 give maxY 300, minY 600, a band of 300, and a
        // viewport of 700 with 150 margins. Three entries land at x 150, 500 and 850. A vision of
        // 4.65 with a range of 5.3 to 4.0 gives 0.65/1.3 = 0.5, so y = 450.
        val maxY = viewHeight * maxHeightVale
        val minY = viewHeight * minHeightVale
        var height = minY - maxY
        val viewPortWidth = viewWith - viewWith * 0.15f * 2
        data.forEachIndexed { index, aeyeTrendBean ->
            val point = Point()
            val xItem = index.toFloat() / (monthCount - 1)
            point.x = ((xItem * viewPortWidth) + viewWith * 0.15f).toInt()
            // The clamp writes back into the bean, so the entries in data are changed and the
            // callout shows the clamped value.
            if (aeyeTrendBean.vision > maxScore) {
                aeyeTrendBean.vision = maxScore
            } else if (aeyeTrendBean.vision < minScore) {
                aeyeTrendBean.vision = minScore
            }
            point.y = ((((maxScore - aeyeTrendBean.vision) / (maxScore - minScore)) * height) + maxY).toInt()
            (scorePoints as ArrayList<Point>).add(point)
        }
        data.forEach { Timber.d("当前数据 $it") }

        // Before layout, viewWith and viewHeight are 0, so points are placed again when
        // onSizeChanged supplies the real size.
        if (data.isNotEmpty()) {
            invalidate()
        }
    }

    /**
     * 宽高有变化时触发
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWith = w.toFloat()
        viewHeight = h.toFloat()
        initData()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Empty data draws nothing. Labels come first and axes next, then the polyline, and dots
        // are drawn last so they sit on top.
        if (data.isNotEmpty()) {
            drawText(canvas)

            drawMonthLine(canvas)

            drawBrokenLine(canvas)

            drawPoints(canvas)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {

        // DOWN returns true so the view keeps receiving the gesture. UP treats a vertical movement
        // of more than 50 px as a swipe, passes it to super and returns false. Any shorter
        // movement counts as a tap.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                x1 = event.x
                y1 = event.y
                return  true
            }
            MotionEvent.ACTION_MOVE -> {
                super.onTouchEvent(event)
            }
            MotionEvent.ACTION_UP -> {
                x2 = event.x
                y2 = event.y
                return if (y1 - y2 > 50.0f)  {            //向上滑动
                    super.onTouchEvent(event)
                    false
                } else if (y2 - y1 > 50.0f) {                //向下滑动

                    super.onTouchEvent(event)
                    false
                } else { //两次点击屏幕不超过阈值，做点击操作处理
                    onActionUpEvent(event)
                    true
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                super.onTouchEvent(event)
            }
        }
        return true
    }

    /**
     * Down and up coordinates. Only the y values decide between a swipe and a tap.
     */
    private var x1 = 0f
    private var x2 = 0f
    private var y1 = 0f
    private var y2 = 0f

    private fun onActionUpEvent(event: MotionEvent): Boolean {
        if (validateTouch(event.getX(), event.getY())) {
            invalidate()
            return true
        }
        return false
    }

    private fun validateTouch(x: Float, y: Float): Boolean {

        // The first pass accepts a tap within 16dp of a point, as a box of 8dp doubled on each
        // side, and the first match wins.
        scorePoints?.forEachIndexed { index, point ->
            if (x > point.x - 8.dipToPx(context) * 2 && x < point.x + 8.dipToPx(context) * 2 &&
                y > point.y - 8.dipToPx(context) * 2 && y < point.y + 8.dipToPx(context) * 2) {
                selectMonth = index + 1
                return true
            }
        }
        val viewPortWidth = viewWith - viewWith * 0.15f * 2
        // The second pass accepts taps below the axis row, 70% of the height minus 3dp, that fall
        // within 8dp of a month label's x. Example: width 1000, three entries, density 1; a tap at
        // x 505 below the axis selects month 2.
        val maxY = viewHeight * 0.7f - 3.dipToPx(context)

        var xArray = FloatArray(data.size)

        data.forEachIndexed { index, aeyeTrendBean ->
            xArray[index] = index.toFloat() / (monthCount - 1) * viewPortWidth + viewWith * 0.15f
        }

        if (y > maxY) {
            xArray.forEachIndexed { index, fl ->
                if (x < fl + 8.dipToPx(context) && x > fl - 8.dipToPx(context)) {
                    selectMonth = index + 1
                    return true
                }
            }
        }

        return false
    }

    /**
     * Circles are layered for each point, and later ones overdraw earlier ones. A 2dp dot comes
     * first. The selected entry adds an 8dp halo, a 5dp disc, a callout and the value text. Every
     * point finishes with 1.5dp and 2.5dp dots.
     */
    private fun drawPoints(canvas: Canvas) {

        brokenPaint.apply {
            strokeWidth = 1.dipToPx(context).toFloat()
        }

        scorePoints?.forEachIndexed { index, point ->
            brokenPaint.apply {
                color = brokenLineColor
                style = Paint.Style.FILL
            }
            if (scorePoints?.size == 1) {
                canvas.drawCircle(oneDotX.toFloat(), point.y.toFloat(), 2.dipToPx(context).toFloat(), brokenPaint)
            } else {
                canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), 2.dipToPx(context).toFloat(), brokenPaint)
            }

            brokenPaint.apply {
                color = 0xff3aa5ff.toInt()
                style = Paint.Style.FILL
            }

            if (index == selectMonth - 1) {
                brokenPaint.apply {
                    color = 0xffd0f3f2.toInt()
                }
                if (scorePoints?.size == 1) {
                    canvas.drawCircle(oneDotX.toFloat(), point.y.toFloat(), 8.dipToPx(context).toFloat(), brokenPaint)
                } else {
                    canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), 8.dipToPx(context).toFloat(), brokenPaint)
                }
                brokenPaint.apply {
                    color = 0xff3aa5ff.toInt()
                }
                if (scorePoints?.size == 1) {
                    canvas.drawCircle(oneDotX.toFloat(), point.y.toFloat(), 5.dipToPx(context).toFloat(), brokenPaint)
                } else {
                    canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), 5.dipToPx(context).toFloat(), brokenPaint)
                }

                //画悬浮窗
                if (scorePoints?.size == 1) {
                    // The callout's tip sits 8dp above the point.
                    drawFloatTextBackground(canvas, oneDotX, point.y - 8.dipToPx(context))
                } else {
                    drawFloatTextBackground(canvas, point.x, point.y - 8.dipToPx(context))
                }
                textPaint.color = Color.WHITE
                if (scorePoints?.size == 1) {
                    // The baseline is 5dp plus mTextSize above the point. The text starts at the
                    // point's x under the paint's default left alignment.
                    canvas.drawText(data[index].vision.toString(), oneDotX.toFloat(), point.y.toFloat() - 5.dipToPx(context) - mTextSize, textPaint)
                } else {
                    canvas.drawText(data[index].vision.toString(), point.x.toFloat(), point.y.toFloat() - 5.dipToPx(context) - mTextSize, textPaint)
                }
            }

            brokenPaint.apply {
                color = 0xff3aa5ff.toInt()
            }
            if (scorePoints?.size == 1) {
                canvas.drawCircle(oneDotX.toFloat(), point.y.toFloat(), 1.5f.dipToPx(context).toFloat(), brokenPaint)
            } else {
                canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), 1.5f.dipToPx(context).toFloat(), brokenPaint)
            }

            brokenPaint.apply {
                style = Paint.Style.FILL
                color = brokenLineColor
            }
            if (scorePoints?.size == 1) {
                canvas.drawCircle(oneDotX.toFloat(), point.y.toFloat(), 2.5f.dipToPx(context).toFloat(), brokenPaint)
            } else {
                canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), 2.5f.dipToPx(context).toFloat(), brokenPaint)
            }
        }

    }

    /**
     * The horizontal axis runs at 70% of the height to the right edge, and the vertical axis runs
     * from y = monthLinePosition down to it. Example: width 1000, density 1, mTextSize 12 gives
     * 100 - 10 + 12 = 102.
     */
    private fun drawMonthLine(canvas: Canvas) {
        straightPaint.apply {
            strokeWidth = 1.dipToPx(context).toFloat()
        }
        val monthLinePosition = viewWith * 0.1f - 10.dipToPx(context) + mTextSize
        canvas.drawLine(monthLinePosition, viewHeight * 0.7f, viewWith, viewHeight * 0.7f, straightPaint)
        canvas.drawLine(monthLinePosition, monthLinePosition, monthLinePosition, viewHeight * 0.7f, straightPaint)

    }

    private fun drawBrokenLine(canvas: Canvas) {
        brokenPath.reset()

        brokenPaint.apply {
            color = brokenLineColor
            style = Paint.Style.STROKE
            strokeWidth = 2.dipToPx(context).toFloat()
        }
        if (data.size == 0) return
        scorePoints?.run {
            if (size == 1) {
                brokenPath.moveTo(oneDotX.toFloat(), get(0).y.toFloat())
            } else {
                // The path starts at the first point and then joins every point in order. With a
                // single entry, every vertex is at oneDotX.
                brokenPath.moveTo(get(0).x.toFloat(), get(0).y.toFloat())
            }
            for (index in indices) {
                if (size == 1) {
                    brokenPath.lineTo(oneDotX.toFloat(), get(index).y.toFloat())
                } else {
                    brokenPath.lineTo(get(index).x.toFloat(), get(index).y.toFloat())
                }
            }
        }
        canvas.drawPath(brokenPath, brokenPaint)
    }

    private fun drawText(canvas: Canvas) {
        textPaint.textSize = 12.dipToPx(context).toFloat()
        textPaint.color = textNormalColor
        canvas.drawText(maxScore.toString(), viewWith * 0.1f - 10.dipToPx(context), viewHeight * maxHeightVale + mTextSize * 0.25f, textPaint)
        // The middle label is the literal 4.7, placed at the 45% row between the two bounds' rows.
        // It does not follow maxScore or minScore.
        canvas.drawText(4.7.toString(), viewWith * 0.1f - 10.dipToPx(context), viewHeight * 0.45f + mTextSize * 0.25f, textPaint)
        canvas.drawText(minScore.toString(), viewWith * 0.1f - 10.dipToPx(context), viewHeight * minHeightVale + mTextSize * 0.25f, textPaint)
        textPaint.color = 0xff7c7c7c.toInt()
        val viewPortWidth = viewWith - viewWith * 0.15f * 2
        textPaint.textSize = 12.dipToPx(context).toFloat()
        textPaint.apply {
            style = Paint.Style.FILL
            color = textNormalColor
        }
        // Updated before drawMonthLine and drawPoints, which use it later in the same onDraw.
        mTextSize = textPaint.textSize.toInt()
        data.forEachIndexed { index, aeyeTrendBean ->
            val xItem = index.toFloat() / (monthCount - 1)

            val xPoint = (xItem * viewPortWidth) + viewWith * 0.15f
            // The selected month's label takes the line color, and the color is reset after each
            // label.
            if (index == selectMonth - 1) {
                textPaint.apply {
                    style = Paint.Style.FILL
                    color = brokenLineColor
                }
            }
            if (data.size == 1) {
                // Month labels sit below the axis at 70% of the height, plus 9dp and mTextSize.
                canvas.drawText(aeyeTrendBean.month, oneDotX.toFloat(), viewHeight * 0.7f + 4.dipToPx(context) + mTextSize + 5.dipToPx(context), textPaint)
            } else {
                canvas.drawText(aeyeTrendBean.month, xPoint, viewHeight * 0.7f + 4.dipToPx(context) + mTextSize + 5.dipToPx(context), textPaint)
            }
            textPaint.color = textNormalColor
        }

    }

    private fun drawFloatTextBackground(canvas: Canvas, x: Int, y: Int) {
        // Traces a callout with its tip at (x, y). The box is 34dp wide and 17dp tall, centred on
        // x, with a 10dp-wide notch over the tip, and the path closes back at the tip.
        brokenPath.reset()

        brokenPaint.apply {
            color = brokenLineColor
            style = Paint.Style.FILL
        }
        val point = Point(x, y)
        brokenPath.moveTo(point.x.toFloat(), point.y.toFloat())
        point.x += 5.dipToPx(context)
        point.y -= 5.dipToPx(context)

        brokenPath.lineTo(point.x.toFloat(), point.y.toFloat())
        point.x += 12.dipToPx(context)
        brokenPath.lineTo(point.x.toFloat(), point.y.toFloat())
        point.y -= 17.dipToPx(context)
        brokenPath.lineTo(point.x.toFloat(), point.y.toFloat())
        point.x -= 34.dipToPx(context)
        brokenPath.lineTo(point.x.toFloat(), point.y.toFloat())
        point.y += 17.dipToPx(context)
        brokenPath.lineTo(point.x.toFloat(), point.y.toFloat())
        point.x += 12.dipToPx(context)
        brokenPath.lineTo(point.x.toFloat(), point.y.toFloat())

        brokenPath.lineTo(x.toFloat(), y.toFloat())
        canvas.drawPath(brokenPath, brokenPaint)
    }

    /**
     * Point positions only change at the next data assignment or size change. The axis label
     * reflects the new value on the next draw.
     */
    fun setMaxScore(value: Int) {
        // Only whole numbers can be set here. The XML attribute accepts fractional bounds.
        maxScore = value.toFloat()
    }

    fun setMinScore(value: Int) {
        minScore = value.toFloat()
    }

    internal fun Int.dipToPx(context: Context): Int {
        val scale = context.resources.displayMetrics.density
        // Rounds half away from zero. Example: density 2.75 and 8dp give 22 + 0.5, truncated to
        // 22.
        return (this * scale + if (this >= 0) 0.5f else -0.5f).toInt()
    }

    internal fun Float.dipToPx(context: Context): Int {
        // Same rounding for fractional sizes. Example: 1.5dp at density 2.75 gives 4.125 + 0.5,
        // truncated to 4.
        val scale = context.resources.displayMetrics.density
        return (this * scale + if (this >= 0) 0.5f else -0.5f).toInt()
    }
}
