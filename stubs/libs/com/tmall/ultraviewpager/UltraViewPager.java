// Stand-in for Alibaba's UltraViewPager (com.tmall.ultraviewpager), which no registry serves in a form that fits:
// a ViewPager wrapper with auto scroll and a height taken from the item ratio.
package com.tmall.ultraviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class UltraViewPager extends FrameLayout {

    public enum ScrollMode { HORIZONTAL, VERTICAL }

    private final ViewPager viewPager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int autoScrollInterval = 0;
    private double itemRatio = Double.NaN;
    private boolean autoMeasureHeight = false;
    private float multiScreen = 1f;
    private ScrollMode scrollMode = ScrollMode.HORIZONTAL;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = viewPager.getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % adapter.getCount(), true);
            }
            scheduleScroll();
        }
    };

    public UltraViewPager(Context context) {
        this(context, null);
    }

    public UltraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public PagerAdapter getAdapter() {
        return viewPager.getAdapter();
    }

    public void setAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        requestLayout();
    }

    public void setPageTransformer(boolean reverseDrawingOrder, ViewPager.PageTransformer transformer) {
        viewPager.setPageTransformer(reverseDrawingOrder, transformer);
    }

    /** Share of the width a page takes; kept for callers, pages are laid out full width. */
    public void setMultiScreen(float ratio) {
        multiScreen = ratio;
    }

    public float getMultiScreen() {
        return multiScreen;
    }

    /** Advances one page every intervalInMillis; 0 stops. */
    public void setAutoScroll(int intervalInMillis) {
        autoScrollInterval = intervalInMillis;
        handler.removeCallbacks(scrollTask);
        scheduleScroll();
    }

    public void disableAutoScroll() {
        setAutoScroll(0);
    }

    private void scheduleScroll() {
        if (autoScrollInterval > 0 && isAttachedToWindow()) {
            handler.postDelayed(scrollTask, autoScrollInterval);
        }
    }

    public double getItemRatio() {
        return itemRatio;
    }

    /** Width divided by height of a page. */
    public void setItemRatio(double ratio) {
        itemRatio = ratio;
        requestLayout();
    }

    public void setAutoMeasureHeight(boolean status) {
        autoMeasureHeight = status;
        requestLayout();
    }

    public ScrollMode getScrollMode() {
        return scrollMode;
    }

    /**
     * Only stored; the inner pager always scrolls horizontally here, while the library pages
     * vertically in vertical mode.
     */
    public void setScrollMode(ScrollMode mode) {
        scrollMode = mode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (autoMeasureHeight && !Double.isNaN(itemRatio) && itemRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) Math.round(width / itemRatio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(scrollTask);
        scheduleScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }
}
