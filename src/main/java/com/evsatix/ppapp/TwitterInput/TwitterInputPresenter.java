/*
 * Sets up the tweet input for the action in the fragment's arguments and keeps the
 * remaining-characters counter current as the user types. start sets a 140-character limit and
 * puts the action's content in the field as its prefix. It shows the screen-name button only for a
 * retweet with a valid screen name, and allows editing only for unexpired, non-executed actions
 * that are not retweets. onTextChanged then redraws the counter from each new text.
 */
package com.evsatix.ppapp.TwitterInput;

import android.os.Bundle;
import android.view.View;

import com.evsatix.ppapp.Model.Entity.Action;
import com.evsatix.ppapp.Utils;

public class TwitterInputPresenter implements ITwitterInputPresenter {

    final ITwitterInputView view;
    private int maxTextLength;

    public void setMaxTextLength(int maxTextLength) {
        this.maxTextLength = maxTextLength;
    }

    public int getMaxTextLength() {
        return maxTextLength;
    }

    public TwitterInputPresenter(ITwitterInputView view){
        this.view = view;
    }

    @Override
    public void start(Bundle arguments){
        // Null arguments leave the view untouched. The action inside is read without checks, so it
        // must be present with its data.
        if(arguments != null){
            int MAX_TEXT_LENGTH = 140; //Used for twitter
            Action action = arguments.getParcelable(TwitterInputFragment.KEY_ACTION);

            setMaxTextLength(MAX_TEXT_LENGTH);
            view.setMaxInputLength(MAX_TEXT_LENGTH);

            view.setStatusActionPreffix(action.getData().getContent());
            if(action.getType() == Action.Type.RETWEET && Utils.isValidString(action.getData().getScreenName())){
                view.setTextScreenNameButton(action.getData().getScreenName());
                view.setCurrentScreenName(action.getData().getScreenName());
                view.showHideScreenNameButton(View.VISIBLE);
            } else {
                view.setCurrentScreenName("");
                view.showHideScreenNameButton(View.GONE);
            }

            if(action.isExpired() || action.getStatus() == Action.Status.EXECUTED) {
                view.enableUserInput(false);
            } else {
                view.enableUserInput(action.getType() != Action.Type.RETWEET);
            }
            // The counter shows remaining over maximum, clamped at zero: content of 100 characters
            // gives "40/140" and content of 150 gives "0/140".
            view.setStatusTextCount(Math.max(MAX_TEXT_LENGTH-action.getData().getContent().length(),0) + "/" + getMaxTextLength());
        }
    }

    @Override
    public void onTextChanged(String text){
        // Each edit uses the same formula, so 12 typed characters give "128/140". The maximum
        // shown comes from the stored field, so it reads 0 if start received null arguments.
        view.setStatusTextCount(Math.max(140-text.length(),0) + "/" + getMaxTextLength());
    }
}
