package com.galmedex.mtlabel.app;

import com.galmedex.base.BaseActivity;

/**
 * App fragment whose page carries its own title bar.
 */
public abstract class TitleBarFragment<A extends BaseActivity> extends BaseFormFragment<A> {
}
