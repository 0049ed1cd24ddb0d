package com.hjq.shape.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** Stand-in for ShapeView's ShapeButton: a button whose background is app:shape_solidColor with corners of app:shape_radius. */
public class ShapeButton extends AppCompatButton {

    public ShapeButton(Context context) {
        this(context, null);
    }

    public ShapeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int color = attr(attrs, "shape_solidColor");
        int radius = attr(attrs, "shape_radius");
        if (color != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{color});
            GradientDrawable background = new GradientDrawable();
            background.setColor(a.getColorStateList(0));
            a.recycle();
            if (radius != 0) {
                a = context.obtainStyledAttributes(attrs, new int[]{radius});
                background.setCornerRadius(a.getDimension(0, 0));
                a.recycle();
            }
            setBackground(background);
        }
    }

    private int attr(AttributeSet attrs, String name) {
        int id = getResources().getIdentifier(name, "attr", getContext().getPackageName());
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if (id != 0 && attrs.getAttributeNameResource(i) == id) {
                return id;
            }
        }
        return 0;
    }
}
