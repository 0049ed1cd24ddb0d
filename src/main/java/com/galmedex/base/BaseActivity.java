/*
 * Gives every screen one setup path: onCreate sets the layout and then runs the listener, view and
 * data hooks, and onDestroy drops the work the screen posted through ActionHandler. Extras come
 * from the launch intent, as null or a default when absent. Results of activities started with a
 * listener are matched back by a random request code. Fragment result events go both ways:
 * fragments send to this activity's FragmentManager, and dispatchResult sends to each fragment's
 * child manager.
 */
package com.galmedex.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import com.galmedex.base.action.ActionHandler;
import com.galmedex.base.action.KeyboardAction;

import java.io.Serializable;
import java.util.Random;

/**
 * Base of every screen: layout and init hooks, launch extras, click binding, keyboard, results
 * delivered to a listener, and the result events shared with its fragments.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements ActionHandler, KeyboardAction, View.OnClickListener {

    /**
     * Receives the result of an activity started with {@link #startActivityForResult(Intent, ActivityResultListener)}.
     */
    public interface ActivityResultListener {
        void onActivityResult(int resultCode, @Nullable Intent data);
    }

    /**
     * Pending result listeners keyed by request code; each entry lives from startActivityForResult
     * until its result arrives.
     */
    private final SparseArray<ActivityResultListener> mResultListeners = new SparseArray<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity();
    }

    /**
     * The layout comes first so initListeners and initView can look up views by id.
     */
    public void initActivity() {
        initLayout();
        initListeners();
        initView();
        initData();
    }

    /**
     * A layout id of 0 sets no content.
     */
    protected void initLayout() {
        int layoutId = getLayoutId();
        // Only a positive id sets content; otherwise the hooks run with whatever content a
        // subclass set itself.
        if (layoutId > 0) {
            setContentView(layoutId);
        }
    }

    public abstract int getLayoutId();

    public void initListeners() {}

    public void initView() {}

    public void initData() {}

    public Context getContext() {
        return this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes everything this activity posted through ActionHandler, since it posts with
        // itself as token.
        removeCallbacks();
    }

    // ---------------------------------------- extras ----------------------------------------

    @Nullable
    private Bundle getBundle() {
        return getIntent().getExtras();
    }

    @Nullable
    public String getString(String name) {
        Bundle bundle = getBundle();
        return bundle == null ? null : bundle.getString(name);
    }

    public int getInt(String name) {
        return getInt(name, 0);
    }

    public int getInt(String name, int defaultValue) {
        Bundle bundle = getBundle();
        // A missing bundle and a missing key both give the default, so getInt("count") on an
        // intent without extras returns 0.
        return bundle == null ? defaultValue : bundle.getInt(name, defaultValue);
    }

    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        Bundle bundle = getBundle();
        return bundle == null ? defaultValue : bundle.getBoolean(name, defaultValue);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <S extends Serializable> S getSerializable(String name) {
        Bundle bundle = getBundle();
        // The cast is unchecked, so a value of another type fails with ClassCastException where
        // the caller uses it.
        return bundle == null ? null : (S) bundle.getSerializable(name);
    }

    /**
     * Returns the extra as it was put, Parcelable or Serializable.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <P> P getParcelable(String name) {
        Bundle bundle = getBundle();
        // Bundle.get returns the value with no type check, so one getter serves both kinds.
        return bundle == null ? null : (P) bundle.get(name);
    }

    // ---------------------------------------- clicks ----------------------------------------

    public void setOnClickListener(int... ids) {
        for (int id : ids) {
            View view = findViewById(id);
            // Ids not in the current layout are skipped, so call this after the layout is set.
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

    // ---------------------------------------- keyboard ----------------------------------------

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

    // ---------------------------------------- starting ----------------------------------------

    public void startActivity(Class<? extends Activity> clazz) {
        startActivity(new Intent(this, clazz));
    }

    /**
     * Starts the activity and hands its result to the listener.
     */
    public void startActivityForResult(Intent intent, @Nullable ActivityResultListener listener) {
        int requestCode;
        do {
            // nextInt(0xffff) yields 0 to 65534, and a code already held by a pending listener is
            // drawn again.
            requestCode = new Random().nextInt(0xffff);
        } while (mResultListeners.get(requestCode) != null);
        // A null listener is stored as null, which get cannot tell apart from absent, so its
        // result goes to super.onActivityResult.
        mResultListeners.put(requestCode, listener);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        ActivityResultListener listener = mResultListeners.get(requestCode);
        if (listener != null) {
            // Removed before the call so the listener can start another request, even one that
            // draws the same code.
            mResultListeners.remove(requestCode);
            listener.onActivityResult(resultCode, data);
            return;
        }
        // Codes that were not started through the listener form reach the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ---------------------------------------- result events ----------------------------------------

    /**
     * Receives the events the fragments of this activity send under the key.
     */
    public void addResultListener(String requestKey, FragmentResultListener listener) {
        // Tied to this activity's lifecycle. BaseFragment.sendEvent sets results on its parent
        // FragmentManager, which for a fragment added here is this activity's manager.
        getSupportFragmentManager().setFragmentResultListener(requestKey, this, listener);
    }

    /**
     * Passes an event on to the fragments of this activity.
     */
    public void dispatchResult(String requestKey, Bundle result) {
        // Only fragments directly in this activity's manager are visited. Each gets the same
        // Bundle on its child manager, so a listener must be registered on getChildFragmentManager
        // to receive it.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.isAdded()) {
                fragment.getChildFragmentManager().setFragmentResult(requestKey, result);
            }
        }
    }
}
