/*
 * Callbacks a view implements to show or hide progress and show an error string resource.
 */
package com.evsatix.ppapp.ui.common;

import android.support.annotation.StringRes;

public interface IAsynchronousView {
    void showProgress();

    void hideProgress();
    void showErrorMessage(@StringRes int id);
}
