/*
 * Draws its image as a circle inside a thin ring. Each way of setting the image (bitmap, drawable,
 * resource or URI) ends with a Bitmap in imageBitmap and a call to build. build makes a
 * BitmapShader, works out the image and ring circles from the view's current size, and sets the
 * shader matrix. onDraw then paints just those two circles. build runs again on every size change,
 * because the radii depend on getWidth and getHeight.
 */
package com.brivevio.tvlink.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.util.ViewHelper;

public class CircleImageView extends ImageView {

    private int bitmapWidth;
    private int bitmapHeight;
    private int borderColor;
    private int borderWidth;

    private Bitmap imageBitmap;

    private final RectF imageRect = new RectF();
    private final RectF borderRect = new RectF();
    private final Matrix matrix = new Matrix();
    private final Paint imagePaint = new Paint();
    private final Paint borderPaint = new Paint();

    private float borderRadius;
    private float imageRadius;

    private BitmapShader bitmapShader;

    private ColorFilter colorFilter;

    /**
     * Stays false until create has finished; build returns early while it is false.
     */
    private boolean ready = false;
    private boolean buildOnReady = false;

    public CircleImageView(Context context) {
        super(context);
        create(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        create(context);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        create(context);
    }

    private void create(Context context) {
        // The shader matrix does its own centre-crop scaling, so the scale type is fixed to match
        // it.
        super.setScaleType(ScaleType.CENTER_CROP);

        //define border settings
        this.borderWidth = 2;
        try {
            if(context != null) {
                // A null context or any exception during the lookup leaves the ring black.
                this.borderColor = ViewHelper.getColorCompat(context.getResources(), R.color.alt_nearly_transparent_dark_bg);
            } else {
                this.borderColor = Color.BLACK;
            }
        } catch (Exception ex) {
            this.borderColor = Color.BLACK;
        }

        this.ready = true;
        if(this.buildOnReady) {
            //build bitmap immediately
            this.build();

            //set flag back
            this.buildOnReady = false;
        }
    }

    private void build() {
        //defer the build until the view is set up
        if(!this.ready) {
            this.buildOnReady = true;
            return;
        }

        if(imageBitmap != null) {

            //set shader
            bitmapShader = new BitmapShader(imageBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            //image paint
            imagePaint.setAntiAlias(true);
            imagePaint.setShader(bitmapShader);

            //define border paint
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);

            //get bitmap details
            bitmapHeight = imageBitmap.getHeight();
            bitmapWidth = imageBitmap.getWidth();

            //define rectangles
            borderRect.set(0, 0, getWidth(), getHeight());
            // For example, a 100x80 view with borderWidth 2 gives borderRadius min(39, 49) = 39.
            // The 2 px stroke centred there touches the edge of the shorter side. imageRect is
            // then (2, 2, 98, 78), so imageRadius is min(38, 48) = 38.
            borderRadius = Math.min((borderRect.height() - borderWidth) / 2, (borderRect.width() - borderWidth) / 2);
            imageRect.set(borderWidth, borderWidth, borderRect.width() - borderWidth, borderRect.height() - borderWidth);
            imageRadius = Math.min(imageRect.height() / 2,  imageRect.width() / 2);

            //apply matrix
            updateShaderMatrix();

            //force redraw
            invalidate();
        }
    }

    private void updateShaderMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        // set(null) resets the matrix to identity, so each build starts from scratch.
        matrix.set(null);

        // Compares aspect ratios by cross-multiplying, with no division. For a 200x100 bitmap in a
        // 96x76 rect, 15200 > 9600, so the bitmap is wider. It is then scaled by height (76/100 =
        // 0.76), and dx = (96 - 152) * 0.5 = -28 trims 28 px from each side.
        if (bitmapWidth * imageRect.height() > imageRect.width() * bitmapHeight) {
            scale = imageRect.height() / bitmapHeight;
            dx = (imageRect.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = imageRect.width() / bitmapWidth;
            dy = (imageRect.height() - bitmapHeight * scale) * 0.5f;
        }

        matrix.setScale(scale, scale);
        // The offsets are cast to whole pixels, and borderWidth is added so the bitmap starts at
        // imageRect's top-left corner, inside the ring.
        matrix.postTranslate((int) (dx + 0.5f) + borderWidth, (int) (dy + 0.5f) + borderWidth);

        bitmapShader.setLocalMatrix(matrix);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // super.onDraw is never called, so the normal drawable drawing never happens; without a
        // drawable not even the ring is drawn.
        if(this.getDrawable() == null) return;

        //create the circle
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, imageRadius, imagePaint);
        if (borderWidth > 0)
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, borderRadius, borderPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before the first layout, width and height are 0, so this is where the radii get real
        // values.
        this.build();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm); //set image
        // A bitmap set here is used as is, with no conversion.
        imageBitmap = bm;
        this.build();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable); //set image
        assign();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId); //set image
        assign();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri); //set image
        assign();
    }

    private void assign() {

        Drawable drawable = getDrawable();
        //without a drawable the previous bitmap is kept
        Bitmap bitmap = imageBitmap;

        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                try {
                    // A drawable that is not a bitmap is painted into a new ARGB bitmap at its
                    // intrinsic size. ColorDrawable gets 2x2 because it reports no intrinsic size.
                    bitmap = Bitmap.createBitmap(drawable instanceof ColorDrawable ? 2 : drawable.getIntrinsicWidth(), drawable instanceof ColorDrawable ? 2 : drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                } catch (Throwable err) {
                    // Any failure, such as a non-positive intrinsic size or running out of memory,
                    // leaves imageBitmap null, so build does nothing.
                    bitmap = null;
                }
            }
        }

        imageBitmap = bitmap;
        this.build();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // An equal filter, or null when none is set, returns early and skips a redraw.
        if (cf == null ? colorFilter == null : cf.equals(colorFilter)) {
            return;
        }

        colorFilter = cf;
        // The filter goes only on imagePaint, so the ring keeps its colour.
        imagePaint.setColorFilter(cf);
        invalidate();
    }
}
