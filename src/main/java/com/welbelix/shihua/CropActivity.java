/*
 * startCrop hands over the source picture as intent data and the target as EXTRA_OUTPUT; onCreate
 * decodes the source into bitmap and shows it in CropView, whose touch handling keeps a rectangle.
 * On OK, save has CropView map that rectangle back to bitmap pixels, cuts that part out, writes it
 * and finishes. Both uris are read with getPath(), so they have to be file uris.
 */
package com.welbelix.shihua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.welbelix.lib.FileHelper;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the picture at the intent's data; the user drags out the part to keep (no mark keeps the
 * whole picture), and OK writes it as JPEG to the EXTRA_OUTPUT uri. Back writes nothing.
 */
public class CropActivity extends Activity {
    /**
     * Callers match this code in onActivityResult; the tests expect 301.
     */
    public static final int REQUEST_CROP = 301;

    private Bitmap bitmap;
    private CropView cropView;

    public static void startCrop(Activity activity, Uri src, Uri dst) {
        Intent it = new Intent(activity, CropActivity.class);
        it.setData(src);
        it.putExtra(MediaStore.EXTRA_OUTPUT, dst);
        activity.startActivityForResult(it, REQUEST_CROP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        // The picture is decoded at full size, and getCropRect works in this same bitmap's pixels.
        bitmap = FileHelper.readImageFrom(getIntent().getData().getPath(), this);
        cropView = findViewById(R.id.crop_view);
        cropView.setImageBitmap(bitmap);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        Rect r = cropView.getCropRect(bitmap);
        // getCropRect keeps the rectangle inside the bitmap, so these x, y, width and height
        // arguments stay in range.
        Bitmap part = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        Uri dst = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            FileOutputStream out = new FileOutputStream(dst.getPath());
            part.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // RESULT_OK is set only after the write succeeded; on an IOException the activity
            // still finishes, with the default RESULT_CANCELED.
            setResult(RESULT_OK);
        } catch (IOException e) {
            e.printStackTrace();
        }
        finish();
    }

    /** The picture with the marked rectangle drawn over it. */
    public static class CropView extends ImageView {
        /**
         * The mark is in view coordinates; the DOWN point fixes left and top and later events move
         * right and bottom, so it can be inverted until sorted.
         */
        private final RectF mark = new RectF();
        private final Paint paint = new Paint();

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.GREEN);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Each new touch starts a fresh mark of zero size.
                mark.set(event.getX(), event.getY(), event.getX(), event.getY());
            } else {
                // Every non-DOWN action, UP and CANCEL included, moves the far corner.
                mark.right = event.getX();
                mark.bottom = event.getY();
            }
            invalidate();
            // Returning true claims the gesture, so the following MOVE events are delivered here.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawRect(mark, paint);
        }

        /** The marked part in the bitmap's pixels, or the whole bitmap when nothing is marked. */
        Rect getCropRect(Bitmap bm) {
            RectF r = new RectF(mark);
            // sort swaps inverted edges, so a drag up or to the left still gives a positive width
            // and height.
            r.sort();
            Matrix inverse = new Matrix();
            // The image matrix maps bitmap pixels to the view, so its inverse maps the mark back;
            // for example, at scale 0.5 a view span of 50 to 150 becomes pixels 100 to 300.
            getImageMatrix().invert(inverse);
            inverse.mapRect(r);
            Rect out = new Rect();
            r.round(out);
            // An untouched mark is all zeros and so empty, and a mark wholly off the picture fails
            // intersect; both fall back to the whole bitmap, while intersect clips a partly
            // outside mark.
            if (out.isEmpty() || !out.intersect(0, 0, bm.getWidth(), bm.getHeight())) {
                out.set(0, 0, bm.getWidth(), bm.getHeight());
            }
            return out;
        }
    }
}
