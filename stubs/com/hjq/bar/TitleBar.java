/*
 * Builds the bar from three plain text views and reads only the title, leftTitle, rightTitle,
 * leftIcon and rightIcon attributes, so other TitleBar attributes, such as title colour, title
 * size or bar style, have no effect in this stub, unlike the library.
 */
package com.hjq.bar;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Stand-in for the TitleBar library: left, title and right text views in a bar. Reads app:title, app:leftTitle,
 * app:rightTitle, app:leftIcon (default a back arrow, @null for none) and app:rightIcon; the title defaults
 * to the activity's title.
 */
public class TitleBar extends FrameLayout implements View.OnClickListener {

    private final TextView mLeftView;
    private final TextView mTitleView;
    private final TextView mRightView;
    private OnTitleBarListener mListener;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(dp(48));
        mLeftView = addText(Gravity.START);
        mTitleView = addText(Gravity.CENTER);
        mRightView = addText(Gravity.END);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        CharSequence title = text(attrs, "title");
        if (title == null && context instanceof Activity) {
            title = ((Activity) context).getTitle();
        }
        mTitleView.setText(title);
        mLeftView.setText(text(attrs, "leftTitle"));
        mRightView.setText(text(attrs, "rightTitle"));
        int left = index(attrs, "leftIcon");
        Drawable leftIcon = left < 0 ? ContextCompat.getDrawable(context, androidx.appcompat.R.drawable.abc_ic_ab_back_material)
                : drawable(attrs, left);
        mLeftView.setCompoundDrawablesRelativeWithIntrinsicBounds(leftIcon, null, null, null);
        int right = index(attrs, "rightIcon");
        mRightView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, right < 0 ? null : drawable(attrs, right), null);
    }

    public void setOnTitleBarListener(OnTitleBarListener listener) {
        mListener = listener;
    }

    public TitleBar setTitle(CharSequence title) {
        mTitleView.setText(title);
        return this;
    }

    public TitleBar setTitle(int id) {
        return setTitle(getResources().getText(id));
    }

    public CharSequence getTitle() {
        return mTitleView.getText();
    }

    public TitleBar setRightTitle(CharSequence title) {
        mRightView.setText(title);
        return this;
    }

    public TextView getLeftView() {
        return mLeftView;
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public TextView getRightView() {
        return mRightView;
    }

    @Override
    public void onClick(View view) {
        if (mListener == null) {
            return;
        }
        if (view == mLeftView) {
            mListener.onLeftClick(view);
        } else if (view == mTitleView) {
            mListener.onTitleClick(view);
        } else {
            mListener.onRightClick(view);
        }
    }

    private TextView addText(int gravity) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(12), 0, dp(12), 0);
        view.setCompoundDrawablePadding(dp(4));
        view.setOnClickListener(this);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity));
        return view;
    }

    /** The position of app:name in the XML attributes, or -1. */
    private int index(AttributeSet attrs, String name) {
        int id = getResources().getIdentifier(name, "attr", getContext().getPackageName());
        for (int i = 0; attrs != null && id != 0 && i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeNameResource(i) == id) {
                return i;
            }
        }
        return -1;
    }

    private CharSequence text(AttributeSet attrs, String name) {
        int i = index(attrs, name);
        if (i < 0) {
            return null;
        }
        int id = attrs.getAttributeResourceValue(i, 0);
        return id != 0 ? getResources().getText(id) : attrs.getAttributeValue(i);
    }

    private Drawable drawable(AttributeSet attrs, int i) {
        int id = attrs.getAttributeResourceValue(i, 0);
        return id != 0 ? ContextCompat.getDrawable(getContext(), id) : null;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
