package com.galmedex.base.action;

import com.galmedex.base.R;

/**
 * Window animation styles passed to setAnimStyle.
 */
public interface AnimAction {

    int ANIM_SCALE = R.style.ScaleAnimStyle;
}
