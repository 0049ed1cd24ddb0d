/*
 * Shows a content view in a PopupWindow below an anchor. The Builder keeps the content, animation
 * style and gravity. On the first showAsDropDown it creates one BasePopup from them, then reuses
 * it for later calls and for dismiss.
 */
package com.galmedex.base;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galmedex.base.action.AnimStyleConstants;

/**
 * Popup window and the Builder the app's popups are made with.
 */
public class BasePopup extends PopupWindow {

    public BasePopup(Context context) {
        super(context);
    }

    /**
     * Collects the popup's content and settings; {@link #showAsDropDown(View)} makes the popup.
     */
    @SuppressWarnings("unchecked")
    public static class Builder<B extends Builder<?>> {

        private final Context mContext;
        private BasePopup mPopup;
        private View mContentView;
        /**
         * 0 until set; only a value other than AnimStyleConstants.NO_STYLE is applied, and
         * otherwise the popup keeps the PopupWindow's own animation.
         */
        private int mAnimStyle;
        /**
         * 0 until set, which is Gravity.NO_GRAVITY.
         */
        private int mGravity;

        public Builder(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        public B setContentView(View view) {
            mContentView = view;
            return (B) this;
        }

        public B setAnimStyle(int id) {
            mAnimStyle = id;
            return (B) this;
        }

        public B setGravity(int gravity) {
            mGravity = gravity;
            return (B) this;
        }

        public String getString(int id) {
            return mContext.getString(id);
        }

        public int getColor(int id) {
            return ContextCompat.getColor(mContext, id);
        }

        @Nullable
        public BasePopup getPopup() {
            return mPopup;
        }

        public BasePopup showAsDropDown(View anchor) {
            if (mPopup == null) {
                // Built on the first call only, so content or animation changes made later do not
                // reach it, while gravity is read on every call.
                mPopup = new BasePopup(mContext);
                mPopup.setContentView(mContentView);
                mPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                mPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                // A transparent background, together with outside touches and focus, lets a touch
                // outside or the back key dismiss the popup.
                mPopup.setBackgroundDrawable(new ColorDrawable(0));
                mPopup.setOutsideTouchable(true);
                mPopup.setFocusable(true);
                if (mAnimStyle != AnimStyleConstants.NO_STYLE) {
                    mPopup.setAnimationStyle(mAnimStyle);
                }
            }
            // No offset is applied; the gravity aligns the popup with the anchor.
            mPopup.showAsDropDown(anchor, 0, 0, mGravity);
            return mPopup;
        }

        public void dismiss() {
            // Does nothing before the first show.
            if (mPopup != null) {
                mPopup.dismiss();
            }
        }
    }
}
