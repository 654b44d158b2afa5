/*
 * View side of Twitter login: loads a URL, or finishes with a result code and optional extras.
 */
package com.evsatix.ppapp.TwitterLogin;

import android.os.Bundle;

public interface ITwitterLoginView {

    void loadURL(String url);

    void finishWithExtras(Bundle responseExtras, int resultCode);

}
