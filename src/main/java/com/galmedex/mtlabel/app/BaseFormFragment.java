package com.galmedex.mtlabel.app;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.galmedex.base.BaseActivity;
import com.galmedex.base.BaseFragment;
import com.hjq.toast.Toaster;

/**
 * App fragment: fills its views in {@link #updateUi()}, again on each later resume when its
 * arguments hold "refresh" = true, and shows toasts and the loading dialog of its AppActivity.
 */
public abstract class BaseFormFragment<A extends BaseActivity> extends BaseFragment<A> {

    /** The views were just filled by onViewCreated, so the resume that follows leaves them. */
    private boolean mJustFilled;

    public void updateUi() {}

    public void refreshData() {
        updateUi();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateUi();
        mJustFilled = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle arguments = getArguments();
        if (!mJustFilled && arguments != null && arguments.getBoolean("refresh")) {
            refreshData();
        }
        mJustFilled = false;
    }

    public void toast(@Nullable CharSequence text) {
        Toaster.show(text);
    }

    public void toast(int id) {
        toast(getString(id));
    }

    public void showDialog() {
        showDialog(null);
    }

    public void showDialog(@Nullable CharSequence message) {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppActivity) {
            activity.runOnUiThread(() -> ((AppActivity) activity).showDialog(message));
        }
    }

    public void hideDialog() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppActivity) {
            activity.runOnUiThread(((AppActivity) activity)::hideDialog);
        }
    }
}
