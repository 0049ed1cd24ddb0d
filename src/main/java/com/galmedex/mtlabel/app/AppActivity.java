/*
 * Base activity that wires the first TitleBar in its layout to back navigation and the title
 * setters, and sets up the status bar. It also shows toasts and owns a single loading dialog.
 * initLayout must run before the title setters do anything, since mTitleBar stays null until then.
 * Every showDialog overload funnels into showDialog(message, timeout). That method and hideDialog
 * share one Runnable, so any call cancels a pending timed hide.
 */
package com.galmedex.mtlabel.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galmedex.base.BaseActivity;
import com.galmedex.base.BaseDialog;
import com.galmedex.mtlabel.R;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.hjq.toast.Toaster;

/**
 * App screen: the TitleBar of its layout (left click goes back), the status bar, toasts and a
 * loading dialog.
 */
public abstract class AppActivity extends BaseActivity implements OnTitleBarListener {

    @Nullable
    private TitleBar mTitleBar;
    @Nullable
    private BaseDialog mDialog;
    /**
     * One fixed Runnable instance, so removeCallbacks cancels exactly the hide that showDialog
     * posted earlier.
     */
    private final Runnable mHideDialog = this::hideDialog;

    @Override
    protected void initLayout() {
        super.initLayout();
        // Depth-first search from the content root; the first TitleBar in child order wins, and a
        // layout without one leaves the title methods doing nothing.
        mTitleBar = findTitleBar(findViewById(android.R.id.content));
        if (mTitleBar != null) {
            mTitleBar.setOnTitleBarListener(this);
            // Hands the title bar to ImmersionBar so its placement accounts for the status bar.
            ImmersionBar.setTitleBar(this, mTitleBar);
        }
        // Subclasses can override createStatusBarConfig to change the style; it is applied after
        // the title bar is registered.
        createStatusBarConfig().init();
    }

    @Nullable
    private static TitleBar findTitleBar(@Nullable View view) {
        if (view instanceof TitleBar) {
            return (TitleBar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TitleBar titleBar = findTitleBar(group.getChildAt(i));
                if (titleBar != null) {
                    return titleBar;
                }
            }
        }
        return null;
    }

    public ImmersionBar createStatusBarConfig() {
        return ImmersionBar.with(this).statusBarDarkFont(true);
    }

    @Override
    public void onLeftClick(View view) {
        // The title bar's left button behaves like the system back action.
        onBackPressed();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The activity title is still set when there is no title bar.
        if (mTitleBar != null) {
            mTitleBar.setTitle(title);
        }
    }

    public void setRightTitle(int id) {
        setRightTitle(getString(id));
    }

    public void setRightTitle(@Nullable CharSequence title) {
        if (mTitleBar != null) {
            mTitleBar.setRightTitle(title);
        }
    }

    public void toast(@Nullable CharSequence text) {
        Toaster.show(text);
    }

    public void toast(int id) {
        toast(getString(id));
    }

    public void showDialog() {
        showDialog(null, 0);
    }

    /**
     * Shows the loading dialog and hides it again after the given time.
     */
    public void showDialog(long timeoutMillis) {
        showDialog(null, timeoutMillis);
    }

    public void showDialog(@Nullable CharSequence message) {
        showDialog(message, 0);
    }

    /**
     * Shows the loading dialog with the message (the loading text when null); a timeout above 0
     * hides it after that many milliseconds.
     */
    public void showDialog(@Nullable CharSequence message, long timeoutMillis) {
        // A finishing or destroyed activity gets no dialog, since its window is going away.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Created on first use and reused afterwards; the content layout is set only once.
        if (mDialog == null) {
            mDialog = new BaseDialog(this);
            mDialog.setContentView(R.layout.base_dialog_loading);
        }
        TextView messageView = mDialog.findViewById(R.id.tv_base_loading_message);
        if (messageView != null) {
            // A null message falls back to the loading text, so a reused dialog never keeps an
            // earlier message.
            messageView.setText(message != null ? message : getString(R.string.common_loading));
        }
        // Clears any earlier timeout first: after showDialog(3000) then showDialog() one second
        // later, the dialog stays until hideDialog is called.
        removeCallbacks(mHideDialog);
        mDialog.show();
        // A timeout of 0 or below posts nothing, leaving the dialog up until hideDialog.
        if (timeoutMillis > 0) {
            postDelayed(mHideDialog, timeoutMillis);
        }
    }

    public void hideDialog() {
        removeCallbacks(mHideDialog);
        // Calling hideDialog with no dialog, or with one already dismissed, is harmless.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog and drops the pending hide before the activity is torn down.
        hideDialog();
        super.onDestroy();
    }
}
