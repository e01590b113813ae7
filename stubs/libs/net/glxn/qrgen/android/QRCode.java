// Stand-in for QRGen's Android module (net.glxn.qrgen.android), which no registry serves: builds on the served
// net.glxn.qrgen:core and zxing core to render a real QR code into an Android Bitmap.
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import net.glxn.qrgen.core.AbstractQRCode;
import net.glxn.qrgen.core.exception.QRGenerationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class QRCode extends AbstractQRCode {

    private final String text;

    protected QRCode(String text) {
        this.text = text;
        qrWriter = new com.google.zxing.qrcode.QRCodeWriter();
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    public Bitmap bitmap() {
        try {
            BitMatrix matrix = createMatrix(text);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            throw new QRGenerationException("Failed to create QR image from text", e);
        }
    }

    @Override
    public File file() {
        return file("QRCode");
    }

    @Override
    public File file(String name) {
        try {
            File file = createTempFile(name);
            OutputStream out = new FileOutputStream(file);
            try {
                writeToStream(out);
            } finally {
                out.close();
            }
            return file;
        } catch (Exception e) {
            throw new QRGenerationException("Failed to create QR image from text", e);
        }
    }

    @Override
    protected void writeToStream(OutputStream stream) throws IOException, WriterException {
        // Always writes a PNG, whatever image type was chosen, whereas QRGen writes the image in
        // the type chosen with to().
        bitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
    }

    @Override
    protected BitMatrix createMatrix(String text) throws WriterException {
        if (!hints.containsKey(EncodeHintType.CHARACTER_SET)) {
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        return super.createMatrix(text);
    }
}
