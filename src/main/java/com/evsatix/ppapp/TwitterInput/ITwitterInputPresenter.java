/*
 * Contract for the input presenter: start sets up from the fragment's arguments, and onTextChanged
 * follows each edit.
 */
package com.evsatix.ppapp.TwitterInput;

import android.os.Bundle;
import android.support.annotation.NonNull;

public interface ITwitterInputPresenter {
    void start(@NonNull Bundle arguments);
    void onTextChanged(String text);
}
