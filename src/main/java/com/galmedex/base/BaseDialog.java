/*
 * Builds and shows dialogs. A Builder subclass collects content, gravity, width, animation, cancel
 * and keyboard settings. On its first show it creates one BaseDialog, applies those settings to
 * the window, and keeps the dialog for later shows and dismisses. Clicks on views registered
 * through the Builder go to its ClickListener when one is set, and otherwise to the Builder's own
 * onClick. Show, cancel and dismiss reach the Builder through the dialog's listeners, and
 * dismissing drops the work the Builder posted through ActionHandler.
 */
package com.galmedex.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.galmedex.base.action.ActionHandler;
import com.galmedex.base.action.AnimStyleConstants;
import com.galmedex.base.action.KeyboardAction;

/**
 * Dialog window with a gravity, a width ratio and an animation style, and the Builder the app's
 * dialogs are made with.
 */
public class BaseDialog extends AppCompatDialog implements ActionHandler, View.OnClickListener {

    /** Clicks on the views a Builder registered. */
    public interface ClickListener {
        void onClick(View view);
    }

    public interface DismissListener {
        /**
         * Called from the dialog's dismiss listener with the dismissed dialog, after the Builder's
         * pending work is removed.
         */
        void onDismiss(BaseDialog dialog);
    }

    public BaseDialog(Context context) {
        this(context, R.style.BaseDialogTheme);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setGravity(int gravity) {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(gravity);
        }
    }

    /**
     * Sets the window width to this part of the screen width.
     */
    public void setWidthRatio(float ratio) {
        // Width in pixels from the screen width: 0.8 on a 1080-pixel-wide screen gives 864.
        setWidth((int) (getContext().getResources().getDisplayMetrics().widthPixels * ratio));
    }

    /**
     * Private, yet Builder.create can reach it as a nested class to set MATCH_PARENT.
     */
    private void setWidth(int width) {
        Window window = getWindow();
        if (window != null) {
            // The window's current attributes are changed and set back so the new width takes
            // effect.
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            window.setAttributes(params);
        }
    }

    /**
     * {@link AnimStyleConstants#DEFAULT_STYLE} picks the style that fits the gravity.
     */
    public void setAnimStyle(int id) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // The style follows the window's gravity, so setGravity must be called first.
        if (id == AnimStyleConstants.DEFAULT_STYLE) {
            AnimStyleConstants.AnimStyleProvider styles = AnimStyleConstants.INSTANCE;
            // Start and end resolve to left and right as for left-to-right. Only an exact edge
            // matches, so TOP|CENTER_HORIZONTAL (49, not 48) and CENTER both fall to the scale
            // style.
            switch (Gravity.getAbsoluteGravity(window.getAttributes().gravity, View.LAYOUT_DIRECTION_LTR)) {
                case Gravity.TOP:
                    id = styles.getTopStyle();
                    break;
                case Gravity.BOTTOM:
                    id = styles.getBottomStyle();
                    break;
                case Gravity.LEFT:
                    id = styles.getLeftStyle();
                    break;
                case Gravity.RIGHT:
                    id = styles.getRightStyle();
                    break;
                default:
                    id = styles.getScaleStyle();
                    break;
            }
        }
        window.setWindowAnimations(id);
    }

    public void setOnClickListener(int... ids) {
        for (int id : ids) {
            // Ids missing from the content are skipped, so call this after setContentView.
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {}

    public String getString(int id) {
        return getContext().getString(id);
    }

    public String getString(int id, Object... formatArgs) {
        return getContext().getString(id, formatArgs);
    }

    /**
     * Collects the dialog's content and settings; {@link #show()} makes the dialog.
     */
    @SuppressWarnings("unchecked")
    public static class Builder<B extends Builder<?>> implements ActionHandler, KeyboardAction, View.OnClickListener {

        private final Context mContext;
        private BaseDialog mDialog;
        private View mContentView;

        /**
         * DEFAULT_STYLE until set, which lets the dialog choose an animation by gravity.
         */
        private int mAnimStyle = AnimStyleConstants.DEFAULT_STYLE;
        private int mGravity = Gravity.CENTER;
        /**
         * 0 means unset; create then picks the width by gravity.
         */
        private float mWidthScale;
        private boolean mCancelable = true;
        private boolean mCanceledOnTouchOutside = true;
        /**
         * Only whether an anchor view was given is kept; see create.
         */
        private boolean mAdjustResize;

        private ClickListener mClickListener;
        private DismissListener mDismissListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        public B setContentView(int id) {
            // A throwaway FrameLayout serves as parent so the root's layout params are read; the
            // view is not attached to it.
            return setContentView(LayoutInflater.from(mContext).inflate(id, new FrameLayout(mContext), false));
        }

        public B setContentView(View view) {
            mContentView = view;
            return (B) this;
        }

        @Nullable
        public <V extends View> V findViewById(int id) {
            // Null until a content view is set, so lookups before setContentView find nothing.
            return mContentView == null ? null : mContentView.findViewById(id);
        }

        public int getAnimStyle() {
            return mAnimStyle;
        }

        public B setAnimStyle(int id) {
            mAnimStyle = id;
            return (B) this;
        }

        public int getGravity() {
            return mGravity;
        }

        public B setGravity(int gravity) {
            mGravity = gravity;
            return (B) this;
        }

        /**
         * Sets the window width to this part of the screen width.
         */
        public B setWidthScale(float scale) {
            mWidthScale = scale;
            return (B) this;
        }

        public B setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return (B) this;
        }

        public B setCanceledOnTouchOutside(boolean cancel) {
            mCanceledOnTouchOutside = cancel;
            return (B) this;
        }

        /**
         * Keeps the view above the soft keyboard by resizing the dialog window.
         */
        public B setKeyboardAnchor(View view) {
            mAdjustResize = view != null;
            return (B) this;
        }

        public B setOnClickListener(int... ids) {
            for (int id : ids) {
                // A missing id gives null, which the View overload skips.
                setOnClickListener(findViewById(id));
            }
            return (B) this;
        }

        public B setOnClickListener(View... views) {
            for (View view : views) {
                if (view != null) {
                    // Each registered view routes through dispatchClick, which checks for a
                    // ClickListener at click time, so one set later still applies.
                    view.setOnClickListener(this::dispatchClick);
                }
            }
            return (B) this;
        }

        /**
         * Receives the clicks of the registered views instead of {@link #onClick(View)}.
         */
        public B setClickListener(ClickListener listener) {
            mClickListener = listener;
            return (B) this;
        }

        public B setDismissListener(DismissListener listener) {
            mDismissListener = listener;
            return (B) this;
        }

        private void dispatchClick(View view) {
            if (mClickListener != null) {
                mClickListener.onClick(view);
            } else {
                onClick(view);
            }
        }

        @Override
        public void onClick(View view) {}

        /** Called when the dialog has been shown. */
        public void onShow(BaseDialog dialog) {}

        /** Called when the dialog is cancelled by back or an outside touch. */
        public void onCancel() {}

        /**
         * Settings are applied to the window before show, in the order gravity, width, animation,
         * keyboard mode.
         */
        private BaseDialog create() {
            BaseDialog dialog = new BaseDialog(mContext);
            if (mContentView != null) {
                dialog.setContentView(mContentView);
            }
            dialog.setCancelable(mCancelable);
            dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
            dialog.setGravity(mGravity);
            // A positive scale wins; otherwise exactly TOP or BOTTOM gravity fills the width, and
            // any other gravity keeps the theme's width. For example, scale 0.9 on a 1000-pixel
            // screen gives 900.
            if (mWidthScale > 0) {
                dialog.setWidthRatio(mWidthScale);
            } else if (mGravity == Gravity.TOP || mGravity == Gravity.BOTTOM) {
                dialog.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            }
            // Comes after setGravity, since DEFAULT_STYLE is resolved from the window's gravity.
            dialog.setAnimStyle(mAnimStyle);
            if (mAdjustResize && dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            // The lambdas call back into this Builder, so subclasses override onShow and onCancel
            // to react.
            dialog.setOnShowListener(d -> onShow(dialog));
            dialog.setOnCancelListener(d -> onCancel());
            dialog.setOnDismissListener(d -> {
                // Drops the work this Builder posted through ActionHandler with itself as token.
                removeCallbacks();
                if (mDismissListener != null) {
                    mDismissListener.onDismiss(dialog);
                }
            });
            return dialog;
        }

        public BaseDialog show() {
            if (mDialog == null) {
                // The dialog is made once, so settings changed after the first show do not reach
                // it.
                mDialog = create();
            }
            mDialog.show();
            return mDialog;
        }

        public void dismiss() {
            // Does nothing before the first show.
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        @Nullable
        public BaseDialog getDialog() {
            return mDialog;
        }

        public String getString(int id) {
            return mContext.getString(id);
        }

        public Drawable getDrawable(int id) {
            return ContextCompat.getDrawable(mContext, id);
        }

        public void startActivity(Intent intent) {
            mContext.startActivity(intent);
        }

        @Override
        public void showKeyboard(View view) {
            KeyboardActionDefaults.showKeyboard(this, view);
        }

        @Override
        public void hideKeyboard(View view) {
            KeyboardActionDefaults.hideKeyboard(this, view);
        }

        @Override
        public void toggleSoftInput(View view) {
            KeyboardActionDefaults.toggleSoftInput(this, view);
        }
    }
}
