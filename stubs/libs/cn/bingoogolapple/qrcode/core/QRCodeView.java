// Stand-in for BGAQRCode's QRCodeView (cn.bingoogolapple.qrcode), which no registry serves: a plain view in place of
// the camera scanner. It keeps the delegate and the camera/spot state; results reach the delegate through
// onScanQRCodeSuccess.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class QRCodeView extends FrameLayout {

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    protected Delegate mDelegate;
    protected boolean mCameraOpen = false;
    protected boolean mSpotting = false;
    protected int mCameraId = 0;

    public QRCodeView(Context context) {
        this(context, null);
    }

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        TextView hint = new TextView(context);
        hint.setText("将二维码放入框内，即可自动扫描");
        hint.setTextColor(Color.WHITE);
        hint.setGravity(Gravity.CENTER);
        addView(hint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /** Opens the back camera (preview only). */
    public void startCamera() {
        startCamera(0);
    }

    public void startCamera(int cameraFacing) {
        mCameraId = cameraFacing;
        mCameraOpen = true;
    }

    public void stopCamera() {
        mSpotting = false;
        mCameraOpen = false;
    }

    public void startSpotAndShowRect() {
        mSpotting = true;
    }

    public void stopSpotAndHiddenRect() {
        mSpotting = false;
    }

    public boolean isCameraOpen() {
        return mCameraOpen;
    }

    public boolean isSpotting() {
        return mSpotting;
    }

    /** Hands a decoded text to the delegate while spotting, as the camera would. */
    protected void onPostParseResult(String result) {
        if (mSpotting && mDelegate != null) {
            mDelegate.onScanQRCodeSuccess(result);
        }
    }
}
