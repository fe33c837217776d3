/*
 * Builds round text badges. The builder keeps width and height only as the intrinsic size, while
 * draw fits both the circle and the text size to the bounds.
 */
package com.hcl.balajishankar.bshcalllogspro;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the outside TextDrawable library, which no registry here serves: a filled circle
 * in the given colour with the text centred on it, sized by the width and height configured.
 * Only the members this app calls.
 */
public class TextDrawable extends Drawable {
    private final String mText;
    private final int mWidth, mHeight;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Builder builder, String text, int color) {
        mText = text;
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;
        mPaint.setColor(color);
        mTextPaint.setColor(0xFFFFFFFF);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private int mWidth = -1, mHeight = -1;

        public Builder beginConfig() { return this; }
        public Builder width(int width) { mWidth = width; return this; }
        public Builder height(int height) { mHeight = height; return this; }
        public Builder endConfig() { return this; }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        float cx = getBounds().exactCenterX(), cy = getBounds().exactCenterY();
        float radius = Math.min(getBounds().width(), getBounds().height()) / 2f;
        canvas.drawCircle(cx, cy, radius, mPaint);
        mTextPaint.setTextSize(radius);
        canvas.drawText(mText, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }

    @Override
    public int getIntrinsicWidth() { return mWidth; }

    @Override
    public int getIntrinsicHeight() { return mHeight; }

    @Override
    public void setAlpha(int alpha) { mPaint.setAlpha(alpha); }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { mPaint.setColorFilter(colorFilter); }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
