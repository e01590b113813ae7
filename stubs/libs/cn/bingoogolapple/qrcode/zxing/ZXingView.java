// Stand-in for BGAQRCode's ZXingView (cn.bingoogolapple.qrcode.zxing), which no registry serves: the ZXing flavour of
// QRCodeView, a plain view without a camera.
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

public class ZXingView extends QRCodeView {

    public ZXingView(Context context) {
        super(context);
    }

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Feeds a decoded text as if the camera had read it. */
    public void decodeText(String result) {
        onPostParseResult(result);
    }
}
