/*
 * Screen operations the input presenter drives: the text field and its character counter, and a
 * screen-name button whose name is stored on the view.
 */
package com.evsatix.ppapp.TwitterInput;

public interface ITwitterInputView {
    void setStatusTextCount(String text);
    void setStatusActionPreffix(String text);
    void setMaxInputLength(int max);
    void enableUserInput(boolean enabled);
    void setTextScreenNameButton(String screenName);
    void showHideScreenNameButton(int visibility);
    void setCurrentScreenName(String currentScreenName);
    String getCurrentScreenName();
}
