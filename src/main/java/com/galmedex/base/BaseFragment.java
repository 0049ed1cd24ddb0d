package com.galmedex.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galmedex.base.action.ActionHandler;

/**
 * Base of every fragment: layout and init hooks, arguments, click binding, and the result events
 * shared with its activity.
 */
public abstract class BaseFragment<A extends BaseActivity> extends Fragment
        implements ActionHandler, View.OnClickListener {

    /**
     * A layout id of 0 makes no view.
     */
    public abstract int getLayoutId();

    public void initListener() {}

    public void initViews() {}

    /** Made once and given again when the view is asked for anew, so views looked up once stay shown. */
    @Nullable
    private View mRootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        if (mRootView == null && layoutId > 0) {
            mRootView = inflater.inflate(layoutId, container, false);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initListener();
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeCallbacks();
    }

    @Nullable
    public <V extends View> V findViewById(int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public A getAttachActivity() {
        return (A) getActivity();
    }

    @Nullable
    public String getString(String name) {
        Bundle arguments = getArguments();
        return arguments == null ? null : arguments.getString(name);
    }

    public void setOnClickListener(int... ids) {
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    public void setOnClickListener(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {}

    public void openActivity(Class<? extends Activity> clazz) {
        startActivity(new Intent(getContext(), clazz));
    }

    /**
     * Sends an event to the activity that holds this fragment (see BaseActivity#addResultListener),
     * on the main thread.
     */
    public void sendEvent(String requestKey, Bundle result) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(() -> sendEvent(requestKey, result));
            return;
        }
        if (isAdded()) {
            getParentFragmentManager().setFragmentResult(requestKey, result);
        }
    }
}
