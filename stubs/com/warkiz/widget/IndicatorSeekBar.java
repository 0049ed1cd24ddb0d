package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * Stand-in for IndicatorSeekBar: a float range (min, max, progress to one decimal) on an android SeekBar of
 * 1000 steps; no indicator bubble or tick marks.
 */
public class IndicatorSeekBar extends FrameLayout {

    private static final int STEPS = 1000;

    private final SeekBar mSeekBar;
    private float mMin = 0;
    private float mMax = 100;
    private float mProgress = 0;
    private OnSeekChangeListener mListener;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSeekBar = new SeekBar(context);
        mSeekBar.setMax(STEPS);
        addView(mSeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int step, boolean fromUser) {
                if (fromUser) {
                    // One decimal place, as the library reports float progress.
                    mProgress = Math.round((mMin + (mMax - mMin) * step / STEPS) * 10) / 10f;
                    notifySeeking(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mListener != null) mListener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) mListener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }

    public void setMin(float min) {
        mMin = min;
        setProgress(mProgress);
    }

    public void setMax(float max) {
        mMax = max;
        setProgress(mProgress);
    }

    /** Moves the thumb from code: listeners see fromUser false. */
    public void setProgress(float progress) {
        mProgress = Math.max(mMin, Math.min(mMax, progress));
        mSeekBar.setProgress(mMax > mMin ? Math.round((mProgress - mMin) * STEPS / (mMax - mMin)) : 0);
        notifySeeking(false);
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        mListener = listener;
    }

    private void notifySeeking(boolean fromUser) {
        if (mListener == null) return;
        SeekParams params = new SeekParams(this);
        params.progress = Math.round(mProgress);
        params.progressFloat = mProgress;
        params.fromUser = fromUser;
        mListener.onSeeking(params);
    }
}
