/*
 * Draws a score dial: a translucent 200° arc starting at 170°, 41 ticks, "0"/"100" labels, centre
 * text, and a progress arc with a glowing dot at its tip. setMinuteValue turns a score into a
 * target sweep and a label, then starts two 3-second animators. These animators write
 * mCurrentAngle and mMinNum and request redraws, and onDraw reads those fields. onSizeChanged must
 * run before the first onDraw, because it creates the lateinit rectangles. While no score is set,
 * a tap near the centre text calls the registered listener.
 */
package com.syrirex.ui.view

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.syrirex.R
import kotlin.math.min

import timber.log.Timber

class FractionalTurntableView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // 默认值
    private val defaultSize by lazy { dipToPx(200f) }
    /**
     * Gap from the padding edge to the tick ring; the tick positions and the "0"/"100" label
     * positions are offset by it.
     */
    private val arcDistance by lazy { dipToPx(14f) }

    // 测量粗细
    private val mMiddleArcPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.strokeWidth = dipToPx(8f).toFloat()
            this.color = Color.WHITE
            this.style = Paint.Style.STROKE
            this.alpha = 80
            this.strokeCap = Paint.Cap.ROUND
        }
    }

    // 内部区域圆盘
    private val mInnerArcPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.strokeWidth = dipToPx(5f).toFloat()
            this.color = Color.WHITE
            this.alpha = 80
            this.style = Paint.Style.STROKE
        }
    }

    // 中心文字粗细
    private val mTextPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.WHITE
            this.textAlign = Paint.Align.CENTER
        }
    }

    /**
     * 标定的刻度线
     */
    private val mCalibrationPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.strokeWidth = dipToPx(2f).toFloat()
            this.style = Paint.Style.STROKE
            this.color = Color.WHITE
        }
    }
    private val mSmallCalibrationPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.strokeWidth = dipToPx(0.5f).toFloat()
            this.style = Paint.Style.STROKE
            this.color = Color.WHITE
            this.alpha = 255
            this.typeface = Typeface.DEFAULT_BOLD
        }
    }

    /**
     * 刻度数字的画笔
     */
    private val mCalibrationTextPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = dipToPx(15f).toFloat()
            this.color = Color.WHITE
        }
    }

    /**
     * Sweep of the progress arc in degrees, moved toward mTotalAngle by the first animator on
     * every frame.
     */
    private var mCurrentAngle: Float = 0f
    private var mTotalAngle: Float = 100f
    /**
     * Number drawn in the centre, stepped by the second animator from its current value toward
     * mMaxNum.
     */
    private var mMinNum: Int = 0
    private var mMaxNum = 100 //100配置信息

    //自定义填充颜色
    private val mArcProgressPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.style = Paint.Style.STROKE
            this.strokeWidth = dipToPx(4f).toFloat()
            this.color = Color.WHITE
            this.strokeCap = Paint.Cap.ROUND
        }
    }

    //中间圆圈画笔
    private val mBitmapPaint by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }


    //外圈的矩形
    private lateinit var mMiddleRect: RectF

    //进度区域的矩形
    private lateinit var mMiddleProgressRect: RectF

    // 进度的反光点
    private val bitmap: Bitmap by lazy {
        BitmapFactory.decodeResource(resources, R.drawable.ic_circle)
    }
    /**
     * pos, tan and mMatrix are reused on every frame to place the bitmap at the progress tip.
     */
    private val pos: FloatArray by lazy { FloatArray(2) }
    private val tan: FloatArray by lazy { FloatArray(2) }
    private val mMatrix: Matrix by lazy { Matrix() }

    //尚无分数时显示可点击的测试入口
    private var isTest: Boolean = true
    /**
     * Filled by drawCenterText only in test mode: x is radius and y is radius minus 20dp, the
     * label's baseline. Taps can only hit it after at least one such draw.
     */
    private val point: Point = Point()
    private var x1 = 0.0f
    private var x2 = 0.0f
    private var y1 = 0.0f
    private var y2 = 0.0f
    private var sesameLevel: String = "测视力>"
    private var mListener: (() -> Unit)? = null
    private var radius: Int = 0

    //中心键的点击回调
    fun setOnTextClickListener(mListener: () -> Unit) {
        this.mListener = mListener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        //宽度算出来的结果
        val measuredWidth = resolveMeasure(widthMeasureSpec, defaultSize)
        val measuredHeight = resolveMeasure(heightMeasureSpec, defaultSize)
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Every drawing call uses (radius, radius) as the centre, so the dial is centred only when
        // height equals width.
        radius = w / 2
        // Both rects are inset by defaultPadding raw pixels, not dp, on every side; the full arc
        // and the progress arc therefore share the same circle.
        mMiddleRect = RectF(
                defaultPadding.toFloat(), defaultPadding.toFloat(),
                (w - defaultPadding).toFloat(), (h - defaultPadding).toFloat()
        )
        mMiddleProgressRect = RectF(
                defaultPadding.toFloat(), defaultPadding.toFloat(),
                (w - defaultPadding).toFloat(), (h - defaultPadding).toFloat()
        )

    }

    /**
     * Progress is drawn last so the bright arc and dot sit above the translucent arc, ticks and
     * text.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        //圆弧
        drawMiddleArc(canvas)

        //刻度
        drawSmallCalibration(canvas)

        //文字
        drawCenterText(canvas)

        //进度
        drawRingProgress(canvas)
    }

    /**
     * 小刻度-圆形
     */
    private fun drawSmallCalibration(canvas: Canvas) {
        canvas.save()
        // A tick drawn straight up points at 270° in drawArc terms. Rotating by -100 moves it to
        // 170°, where the arc starts, and 40 further 5° steps end at 370°, i.e. 10°, the arc's
        // end.
        canvas.rotate(-100f, radius.toFloat(), radius.toFloat())
        // Ticks span the inner paint's stroke width (5dp) starting just inside padding plus
        // arcDistance; both ends are truncated to whole pixels.
        val startY = (defaultPadding + arcDistance - mInnerArcPaint.strokeWidth / 2 - 1).toInt().toFloat()
        // 小圆到大圆的刻度线
        val stopY = (startY + mInnerArcPaint.strokeWidth).toInt().toFloat()
        for (i in 0..40) {
            // The first and last of the 41 ticks use the 2dp paint to mark the ends; the 39 in
            // between use the 0.5dp paint.
            if (i == 0) {
                canvas.drawLine(radius.toFloat(), startY, radius.toFloat(), stopY, mCalibrationPaint)
            } else if (i == 40) {
                canvas.drawLine(radius.toFloat(), startY, radius.toFloat(), stopY, mCalibrationPaint)
            } else {
                canvas.drawLine(radius.toFloat(), startY, radius.toFloat(), stopY, mSmallCalibrationPaint)
            }
            canvas.rotate(5f, radius.toFloat(), radius.toFloat())
        }
        // Undoes the accumulated rotation (-100 plus 41 × 5) so later drawing is unrotated.
        canvas.restore()
    }


    // 画火星
    private fun drawRingProgress(canvas: Canvas) {
        //构建路径
        val path = Path()
        //添加圆弧
        path.addArc(mMiddleProgressRect, mStartAngle, mCurrentAngle)
        // 带有方向性的圆弧测量器
        val pathMeasure = PathMeasure(path, false)
        //获取位置
        pathMeasure.getPosTan(pathMeasure.length * 1, pos, tan)
        //重置一番
        mMatrix.reset()
        // 在中心移动火星
        //bitmap.getWidth() / 2：中点偏移位
        mMatrix.postTranslate(pos[0] - (bitmap.width shr 1), pos[1] - (bitmap.height shr 1))

        // 绘制进度条
        canvas.drawPath(path, mArcProgressPaint)
        // With zero sweep, the path is still drawn but the bitmap and dot are skipped.
        if (mCurrentAngle == 0f) {
            return
        }

        // 绘制火星(位图) ---------------------------- 旋转的点
        canvas.drawBitmap(bitmap, mMatrix, mBitmapPaint)

        //绘制光点效果
        mBitmapPaint.color = Color.WHITE
        // A 6dp white dot over the bitmap marks the tip.
        canvas.drawCircle(pos[0], pos[1], dipToPx(6f).toFloat(), mBitmapPaint)
    }

    /**
     * 中心刻度尺的样式
     */
    private fun drawCenterText(canvas: Canvas) {
        // Label x positions are derived from padding, arcDistance and the inner stroke, so "0"
        // sits inside the left end of the arc and "100" inside the right end.
        val leftX = (defaultPadding + arcDistance + mInnerArcPaint.strokeWidth + dipToPx(5F)).toInt()
        val rightX = (2 * radius - mInnerArcPaint.strokeWidth * 2 - defaultPadding - arcDistance - dipToPx(25f)).toInt()
        canvas.drawText("0", leftX.toFloat(), (radius + dipToPx(23f)).toFloat(), mCalibrationTextPaint)
        canvas.drawText("100", rightX.toFloat(), (radius + dipToPx(23f)).toFloat(), mCalibrationTextPaint)

        // mTextPaint is shared between branches, so each branch sets its own size and typeface
        // before drawing.
        if (isTest) {
            mTextPaint.textSize = dipToPx(20f).toFloat()
            mTextPaint.typeface = Typeface.MONOSPACE
            canvas.drawText(sesameLevel, radius.toFloat(), radius - dipToPx(20f).toFloat(), mTextPaint)
            point.x = radius
            point.y = point.x - dipToPx(20f)
        } else {
            mTextPaint.textSize = dipToPx(50f).toFloat()
            mTextPaint.style = Paint.Style.FILL
            mTextPaint.typeface = Typeface.DEFAULT_BOLD
            // Shows the animated mMinNum in 50dp bold above centre, with the label 20dp-high below
            // it.
            canvas.drawText(mMinNum.toString(), radius.toFloat(), radius - dipToPx(20f).toFloat(), mTextPaint)
            mTextPaint.textSize = dipToPx(20f).toFloat()
            mTextPaint.typeface = Typeface.MONOSPACE
            canvas.drawText(sesameLevel, radius.toFloat(), radius + dipToPx(23f).toFloat(), mTextPaint)
        }
    }

    /**
     * 圆弧
     */
    private fun drawMiddleArc(canvas: Canvas) {
        canvas.drawArc(mMiddleRect, mStartAngle, mEndAngle, false, mMiddleArcPaint)

    }

    /**
     * 控件的尺寸
     */
    private fun resolveMeasure(measureSpec: Int, defaultSize: Int): Int {
        // UNSPECIFIED keeps the 200dp default; AT_MOST caps the default at the offered size;
        // EXACTLY takes the offered size.
        var result = defaultSize
        val specSize = MeasureSpec.getSize(measureSpec)
        val specMode = MeasureSpec.getMode(measureSpec)
        when (specMode) {
            MeasureSpec.AT_MOST
            -> result = min(specSize, defaultSize)

            MeasureSpec.EXACTLY //大小固定时候
            -> result = specSize
        }
        return result
    }

    /**
     * 获取事件
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        var isValidate = true
        when (event.action) {
            // Returning true for DOWN keeps the following MOVE and UP events coming to this view.
            MotionEvent.ACTION_DOWN -> {
                x1 = event.x
                y1 = event.y
            }

            MotionEvent.ACTION_MOVE -> super.onTouchEvent(event)

            MotionEvent.ACTION_UP -> {
                x2 = event.x
                y2 = event.y
                // Only vertical travel decides: more than 50 pixels up or down counts as a swipe,
                // which goes to super and returns false.
                if (y1 - y2 > 50 || y2 - y1 > 50) {
                    super.onTouchEvent(event)
                    isValidate = false
                } else {
                    // Any other UP is treated as a tap; the method still returns true whether or
                    // not the tap hit the centre.
                    onActionUpEvent(event)
                }
            }
            MotionEvent.ACTION_CANCEL -> super.onTouchEvent(event)
        }
        return isValidate
    }

    private fun onActionUpEvent(event: MotionEvent): Boolean {
        val isValidate = validateTouch(event.x, event.y)
        if (isValidate) {
            invalidate()
        }
        return isValidate
    }

    /**
     * 是否点击了中心
     */
    private fun validateTouch(x: Float, y: Float): Boolean {
        Timber.d("定位位置 ： x $x  y $y \n point $point \n dipToPx(100f) * 2 ${dipToPx(50f) * 2}")
        // The hit box is ±100dp horizontally and ±40dp vertically around point, and only counts in
        // test mode. At density 2 that is ±200px by ±80px.
        if (isTest && x > point.x - dipToPx(50f) * 2 && x < point.x + dipToPx(50f) * 2 && y > point.y - dipToPx(20f) * 2 && y < point.y + dipToPx(20f) * 2) {
            mListener?.invoke()
            return true
        }
        return false
    }

    /**
     * 设置值
     */
    fun setMinuteValue(values: Int) {
        // mMaxNum becomes the target for the centre number, and the branches below pick the target
        // sweep and label. Example: 20 gives 20*120/150+2 = 18°; 50 gives 8+50+50 = 108°; 90 gives
        // -1.6+180 = 178.4°; 100 gives 16+183 = 199°.
        mMaxNum = values
        isTest = values == 0
        if (values == 0) {
            // Zero still gets a 2° sweep, so the tip appears.
            mTotalAngle = values * 120 / 150f + 2
            sesameLevel = "测视力>"
        } else if ((1 <= values && 40 >= values)) {
            mTotalAngle = values * 120 / 150f + 2
            sesameLevel = "努力吧"
        } else if (40 <= values && 60 >= values) {
            sesameLevel = "刚及格"
            mTotalAngle = values * 40 / 250f + values + 50
        } else if (80 >= values) {
            sesameLevel = "加油啊"
            mTotalAngle = values * 40 / 250f + values + 50
        } else if (100 > values) {
            mTotalAngle = (values - 100) * 40 / 250f + 180
            sesameLevel = "棒棒哒"
        } else {
            sesameLevel = "完美"
            mTotalAngle = values * 40 / 250f + 183
        }
        startAnim()
    }

    /**
     * 设置启动动画
     */
    private fun startAnim() {
        // Both animators start from the currently shown angle and number, so a new value animates
        // onward from wherever the dial is.
        val animator = ValueAnimator.ofFloat(mCurrentAngle, mTotalAngle)
        animator.interpolator = AccelerateDecelerateInterpolator()
        // Angle and number share the 3000ms duration so both finish together, but the angle eases
        // in and out while the number moves linearly.
        animator.duration = 3000
        animator.addUpdateListener { valueAnimator ->
            mCurrentAngle = valueAnimator.animatedValue as Float
            postInvalidate()
        }
        animator.start()

        val animator2 = ValueAnimator.ofInt(mMinNum, mMaxNum)
        animator2.duration = 3000
        animator2.interpolator = LinearInterpolator()
        animator2.addUpdateListener { valueAnimator ->
            mMinNum = valueAnimator.animatedValue as Int
            postInvalidate()
        }
        animator2.start()
    }

    /**
     * 转化像素
     */
    private fun dipToPx(dip: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Rounds half away from zero. Example: 0.5dp at density 1.5 gives 0.75+0.5 = 1.25, which
        // becomes 1px.
        return (dip * scale + if (dip >= 0) 0.5f else -0.5f).toInt()
    }

    companion object {

        /**
         * Used directly as pixels in onSizeChanged and the tick and label maths.
         */
        private const val defaultPadding = 20
        /**
         * Passed to drawArc as the sweep, so the arc covers 170° through 370°.
         */
        private const val mEndAngle = 200f
        private const val mStartAngle = 170f
    }
}
