package com.warkiz.widget;

/** Stand-in for IndicatorSeekBar's SeekParams: what a seek event carries. */
public class SeekParams {

    public IndicatorSeekBar seekBar;
    public int progress;
    public float progressFloat;
    public boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar) {
        this.seekBar = seekBar;
    }
}
