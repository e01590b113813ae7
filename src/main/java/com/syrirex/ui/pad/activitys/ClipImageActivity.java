/*
 * Decodes the input image at reduced size and shows it in a ClipView with a fixed centred crop
 * frame. On confirm it cuts the frame's region out of the bitmap and writes it as JPEG.
 * ClipOptions carries the ratio and both paths as intent extras in both directions: a caller
 * builds it with prepare() and starts this activity, onCreate reads it back from the intent, and
 * the result intent gets the same extras. A failed read or write shows a toast and ends with
 * RESULT_CANCELED.
 */
package com.syrirex.ui.pad.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syrirex.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image at inputPath with a centred frame of aspectX:aspectY and writes the crop as
 * JPEG to outputPath. Returns RESULT_OK with the options in the result intent, or RESULT_CANCELED.
 */
public class ClipImageActivity extends AppCompatActivity {

    /**
     * Rebuilt from the launching intent in every onCreate and written back into the result intent
     * on confirm.
     */
    private ClipOptions options;
    private ClipView clipView;

    public static ClipOptions prepare() {
        return new ClipOptions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_image);
        options = ClipOptions.createFromBundle(getIntent());
        // The first pass reads only the image dimensions into bounds and allocates no pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(options.getInputPath(), bounds);
        BitmapFactory.Options decode = new BitmapFactory.Options();
        int sample = 1;
        // The sample doubles until both sides fit within 2048. A 5000x3000 image gives sample 4
        // (1250x750), because at sample 2 the width of 2500 is still too large. After a failed
        // bounds read the loop ends at once with sample 1, and the null check below handles the
        // file.
        while (bounds.outWidth / sample > 2048 || bounds.outHeight / sample > 2048) {
            sample *= 2;
        }
        decode.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(options.getInputPath(), decode);
        // A missing or undecodable file gives null, and the activity ends before any view uses the
        // bitmap.
        if (bitmap == null) {
            Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        clipView = new ClipView(this, bitmap, options.getAspectX(), options.getAspectY());
        ((FrameLayout) findViewById(R.id.clipContainer)).addView(clipView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        findViewById(R.id.clipCancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.clipConfirm).setOnClickListener(v -> {
            // The crop is cut from the sampled bitmap, so its pixel size matches that bitmap and
            // not the original file.
            Bitmap clipped = clipView.clip();
            // try-with-resources closes the stream whether writing succeeds or fails; only an
            // IOException from opening or writing takes the cancel branch.
            try (FileOutputStream out = new FileOutputStream(options.getOutputPath())) {
                clipped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            Intent data = new Intent();
            // The result carries the same four extras as the request, so the caller can read
            // outputPath back from it.
            options.writeTo(data);
            setResult(RESULT_OK, data);
            finish();
        });
    }

    /**
     * Shows the bitmap fitted into the view and a centred crop frame of the given aspect ratio.
     */
    static class ClipView extends View {
        private final Bitmap bitmap;
        private final int aspectX;
        private final int aspectY;
        /**
         * Both rects are in view coordinates and are set in onSizeChanged: imageRect is where the
         * fitted bitmap is drawn, and frameRect is the crop frame.
         */
        private final RectF imageRect = new RectF();
        private final RectF frameRect = new RectF();
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint maskPaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ClipView(Context context, Bitmap bitmap, int aspectX, int aspectY) {
            super(context);
            this.bitmap = bitmap;
            // A ratio part of zero or below falls back to 1, which also keeps the divisions in
            // onSizeChanged away from zero.
            this.aspectX = aspectX > 0 ? aspectX : 1;
            this.aspectY = aspectY > 0 ? aspectY : 1;
            // A partly transparent black that dims everything outside the frame.
            maskPaint.setColor(0x99000000);
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(4f);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The smaller ratio keeps the whole bitmap visible. A 2000x1000 bitmap in a 1000x1000
            // view gives scale 0.5, so it is drawn at 1000x500 from (0, 250) to (1000, 750).
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            float iw = bitmap.getWidth() * scale;
            float ih = bitmap.getHeight() * scale;
            imageRect.set((w - iw) / 2f, (h - ih) / 2f, (w + iw) / 2f, (h + ih) / 2f);
            // The frame starts at the full image width. If that makes it taller than the image, it
            // is sized from the image height instead: with the 1000x500 image and a 1:1 ratio, fh
            // = 1000 > 500, so the frame becomes 500x500.
            float fw = iw;
            float fh = fw * aspectY / aspectX;
            if (fh > ih) {
                fh = ih;
                fw = fh * aspectX / aspectY;
            }
            // Shrunk to 90% so the frame sits inside the image with a margin: 500x500 becomes
            // 450x450, centred at (500, 500), which gives left and top 275.
            fw *= 0.9f;
            fh *= 0.9f;
            frameRect.set(imageRect.centerX() - fw / 2f, imageRect.centerY() - fh / 2f,
                    imageRect.centerX() + fw / 2f, imageRect.centerY() + fh / 2f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A null source rect draws the whole bitmap scaled into imageRect.
            canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
            // The four mask rects cover the areas above, below, left and right of the frame
            // without overlap, so the dimming is even and the frame stays clear.
            canvas.drawRect(0, 0, getWidth(), frameRect.top, maskPaint);
            canvas.drawRect(0, frameRect.bottom, getWidth(), getHeight(), maskPaint);
            canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, maskPaint);
            canvas.drawRect(frameRect.right, frameRect.top, getWidth(), frameRect.bottom, maskPaint);
            canvas.drawRect(frameRect, framePaint);
        }

        /**
         * Maps the frame from view space back to bitmap pixels with one scale, which fits both
         * axes because the fit kept the bitmap's proportions. In the example the scale is 2000 /
         * 1000 = 2: left (275 - 0) * 2 = 550 and top (275 - 250) * 2 = 50, giving a 900x900 crop.
         */
        Bitmap clip() {
            float scale = bitmap.getWidth() / imageRect.width();
            Rect src = new Rect(
                    Math.max(0, Math.round((frameRect.left - imageRect.left) * scale)),
                    Math.max(0, Math.round((frameRect.top - imageRect.top) * scale)),
                    Math.min(bitmap.getWidth(), Math.round((frameRect.right - imageRect.left) * scale)),
                    Math.min(bitmap.getHeight(), Math.round((frameRect.bottom - imageRect.top) * scale)));
            // The clamping above keeps the rect inside the bitmap, and the minimum of 1 keeps
            // createBitmap from getting a zero width or height.
            return Bitmap.createBitmap(bitmap, src.left, src.top, Math.max(1, src.width()), Math.max(1, src.height()));
        }
    }

    /**
     * A builder-style holder for the crop request. Each setter returns this for chaining, and both
     * directions use the same four extra keys.
     */
    public static class ClipOptions {
        private static final String KEY_ASPECT_X = "aspectX";
        private static final String KEY_ASPECT_Y = "aspectY";
        private static final String KEY_INPUT_PATH = "inputPath";
        private static final String KEY_OUTPUT_PATH = "outputPath";

        /**
         * The ratio is 1:1 until it is set.
         */
        private int aspectX = 1;
        private int aspectY = 1;
        private String inputPath;
        private String outputPath;

        public ClipOptions aspectX(int aspectX) {
            this.aspectX = aspectX;
            return this;
        }

        public ClipOptions aspectY(int aspectY) {
            this.aspectY = aspectY;
            return this;
        }

        public ClipOptions inputPath(String inputPath) {
            this.inputPath = inputPath;
            return this;
        }

        public ClipOptions outputPath(String outputPath) {
            this.outputPath = outputPath;
            return this;
        }

        public int getAspectX() {
            return aspectX;
        }

        public int getAspectY() {
            return aspectY;
        }

        public String getInputPath() {
            return inputPath;
        }

        public String getOutputPath() {
            return outputPath;
        }

        /**
         * Packs the options into the intent, so the result reaches the given activity's
         * onActivityResult with requestCode.
         */
        public void startForResult(Activity activity, int requestCode) {
            Intent intent = new Intent(activity, ClipImageActivity.class);
            writeTo(intent);
            activity.startActivityForResult(intent, requestCode);
        }

        void writeTo(Intent intent) {
            intent.putExtra(KEY_ASPECT_X, aspectX);
            intent.putExtra(KEY_ASPECT_Y, aspectY);
            intent.putExtra(KEY_INPUT_PATH, inputPath);
            intent.putExtra(KEY_OUTPUT_PATH, outputPath);
        }

        /**
         * Missing ratio extras read as 1 and missing paths read as null.
         */
        public static ClipOptions createFromBundle(Intent intent) {
            return new ClipOptions()
                    .aspectX(intent.getIntExtra(KEY_ASPECT_X, 1))
                    .aspectY(intent.getIntExtra(KEY_ASPECT_Y, 1))
                    .inputPath(intent.getStringExtra(KEY_INPUT_PATH))
                    .outputPath(intent.getStringExtra(KEY_OUTPUT_PATH));
        }
    }
}
