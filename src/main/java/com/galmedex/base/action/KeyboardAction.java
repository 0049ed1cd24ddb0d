/*
 * Declares show, hide and toggle operations for the soft keyboard. KeyboardActionDefaults gives
 * each one a static body, which an implementer can call with itself and a view. Each default looks
 * up the InputMethodManager through the view's context. It returns quietly when either the view or
 * that service is null.
 */
package com.galmedex.base.action;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface KeyboardAction {

    void showKeyboard(@Nullable View view);

    void hideKeyboard(@Nullable View view);

    void toggleSoftInput(@Nullable View view);

    final class KeyboardActionDefaults {

        public static void hideKeyboard(@NotNull KeyboardAction keyboardAction, @Nullable View view) {
            if (view == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            // Hiding works through the window token, so any view attached to the target window
            // will do.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        public static void showKeyboard(@NotNull KeyboardAction keyboardAction, @Nullable View view) {
            if (view == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            // Focus is set up before showSoftInput so that the view the keyboard is asked for is
            // the focused one.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            imm.showSoftInput(view, 0);
        }

        public static void toggleSoftInput(@NotNull KeyboardAction keyboardAction, @Nullable View view) {
            if (view == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            // Here the view only supplies the context; the toggle itself is not tied to it.
            imm.toggleSoftInput(0, 0);
        }

    }
}
