package com.mg.magicalweather.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/*
 * Getting the full width and hight without showing black stripes.
 * VideoView's Measurement logic was overriden to just return what we intend.
 */

public class VideoViewCustom extends VideoView {

    /**
     * Both start at 0, so the view measures 0x0 until setDimensions is called.
     */
    private int mForceHeight = 0;
    private int mForceWidth = 0;

    public VideoViewCustom(Context context) {
        super(context);
    }
    
    public VideoViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VideoViewCustom(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Applies at the next measure pass; nothing here triggers one.
     */
    public void setDimensions(int w, int h) {
        this.mForceHeight = h;
        this.mForceWidth = w;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                
            // Ignores the parent's measure specs and the video's aspect ratio, so the video fills
            // exactly the forced size.
            setMeasuredDimension(mForceWidth, mForceHeight);
    }


}
