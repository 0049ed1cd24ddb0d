package com.galmedex.base.action;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import g5.e_2;
import g5.f_2;

public interface KeyboardAction {

    void showKeyboard(@f_2 View view);

    void hideKeyboard(@f_2 View view);

    void toggleSoftInput(@f_2 View view);

    /**
     * Each helper returns without doing anything when the view is null or the input method service
     * is unavailable.
     */
    final class KeyboardActionDefaults {

        public static void hideKeyboard(@e_2 KeyboardAction keyboardAction, @f_2 View view) {
            if (view == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            // The view's window token picks which window's keyboard to hide. Flags 0 means no
            // special behavior.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        public static void showKeyboard(@e_2 KeyboardAction keyboardAction, @f_2 View view) {
            if (view == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            // The view is made focusable and given focus before showSoftInput, because the input
            // method only opens for the focused view.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            imm.showSoftInput(view, 0);
        }

        public static void toggleSoftInput(@e_2 KeyboardAction keyboardAction, @f_2 View view) {
            if (view == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            // Here the view is used only to get the service. The toggle itself does not target the
            // view.
            imm.toggleSoftInput(0, 0);
        }

    }
}
