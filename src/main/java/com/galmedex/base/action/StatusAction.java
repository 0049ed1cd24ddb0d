package com.galmedex.base.action;

import com.galmedex.base.R;
import com.galmedex.mtlabel.widget.StatusLayout;

/**
 * A screen part that shows loading, empty and failure states in a StatusLayout over its content.
 */
public interface StatusAction {

    StatusLayout getStatusLayout();

    default void showLoading() {
        showStatus(R.string.common_loading, null);
    }

    default void showEmpty() {
        showStatus(R.string.base_status_empty, null);
    }

    /**
     * Shows the failure state; the retry button calls the listener.
     */
    default void showError(StatusLayout.RetryListener listener) {
        showStatus(R.string.base_status_error, listener);
    }

    default void hideStatus() {
        StatusLayout layout = getStatusLayout();
        if (layout != null) {
            layout.hideContainer();
        }
    }

    private void showStatus(int messageId, StatusLayout.RetryListener listener) {
        StatusLayout layout = getStatusLayout();
        if (layout == null) {
            return;
        }
        layout.showContainer();
        layout.setMessageRes(messageId);
        layout.setRetryListener(listener);
    }
}
