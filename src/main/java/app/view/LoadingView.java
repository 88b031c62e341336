/*
 * View contract for switching a refresh indicator and showing a loading state.
 */
package app.view;

import app.core.BaseListener;

public interface LoadingView extends BaseListener {
    void setRefreshing(boolean isRefreshing);
    void showLoading();
}
