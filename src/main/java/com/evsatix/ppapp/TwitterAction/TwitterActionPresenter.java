/*
 * Drives the Twitter action screen: it picks the action to show, from the arguments bundle or the
 * latest available one, fills the view from it, and on a button press posts a retweet or a status
 * update through the Twitter repository. The repository then calls back into
 * onTwitterUpdateStatusSuccess or onTwitterUpdateStatusError. The current action is the state
 * every method reads; each callback except a duplicate error saves the action's new status,
 * cancels its notification, moves to the next available action and posts an ActionUpdateEvent.
 * start must run first, since it sets the context and the current action. stop undoes the EventBus
 * registration that start makes when it gets no arguments.
 */
package com.evsatix.ppapp.TwitterAction;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.evsatix.ppapp.ConnectWithTwitter.TwitterConnectActivity;
import com.evsatix.ppapp.MementoUtils.IMementoUtils;
import com.evsatix.ppapp.MementoUtils.MementoHelper;
import com.evsatix.ppapp.Model.Entity.Action;
import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Events.ActionUpdateEvent;
import com.evsatix.ppapp.Model.Repository.ActionRepository;
import com.evsatix.ppapp.Model.Repository.UserRepository;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.Twitter.ITwitterRepository;
import com.evsatix.ppapp.Twitter.ITwitterUpdateStatusRequestFinished;
import com.evsatix.ppapp.Twitter.TwitterRepository;
import com.evsatix.ppapp.TwitterInput.TwitterInputFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;

public class TwitterActionPresenter implements ITwitterActionPresenter,
        ITwitterUpdateStatusRequestFinished {

    /**
     * Request code passed to launchActivityWithResult for the connect screen; onActivityResult
     * acts only on results carrying this code.
     */
    public static final int REQCODE_TWITTERCONNECT = 23;
    /**
     * Error code that onTwitterUpdateStatusError treats as a duplicate post: it shows the
     * duplicate message and leaves the action's status and the current action unchanged.
     */
    public static final int CODE_TWITTER_DUPLICATED = 187;
    /**
     * Bundle keys that start reads to look up one specific action by id and campaign.
     */
    public static final String EXTRA_ACTIONID = "actionId";
    public static final String EXTRA_CAMPAIGNID = "campaignId";

    final ITwitterActionView view;
    final ITwitterRepository repository;
    final ActionRepository actionRepository;

    final UserRepository userRepository;

    /**
     * The action on screen, or null when none is available, in which case start shows a disabled
     * placeholder.
     */
    private Action currentAction;

    public Action getCurrentAction() {
        return currentAction;
    }

    public void setCurrentAction(Action action) {
        currentAction = action;
    }

    // region Konstructors
    public TwitterActionPresenter(
            ITwitterActionView view,
            ITwitterRepository repository,
            ActionRepository actionRepository,
            UserRepository userRepository) {
        this.view = view;
        this.repository = repository;
        this.actionRepository = actionRepository;
        this.userRepository = userRepository;
    }

    public void setCtx(Context c) {
        ctx = c;
    }

    /**
     * Used for resources and the notification service; it is null until start or setCtx runs, and
     * while it is null, notification cancelling is skipped.
     */
    private Context ctx;

    /**
     * Reports sent actions; getMemento falls back to the shared instance if this was set to null.
     */
    IMementoUtils mementoUtils = MementoHelper.getInstance();

    public void setMemento(IMementoUtils memento) {
        mementoUtils = memento;
    }

    public IMementoUtils getMemento() {
        return mementoUtils == null ? MementoHelper.getInstance() : mementoUtils;
    }

    /**
     * Builds the three repositories from the context but does not store it, so start must still
     * set ctx.
     */
    public TwitterActionPresenter(
            Context context,
            ITwitterActionView view) {
        this(view, new TwitterRepository(context),
                new ActionRepository(context),
                new UserRepository(context));
    }
    // endregion

    @Override
    public void start(Context context, Bundle arguments) {
        ctx = context;
        // Without arguments the screen follows the latest available action and subscribes to
        // ActionUpdateEvent to pick up new or changed actions. With arguments it shows that one
        // action and does not subscribe.
        if (arguments == null) {
            setCurrentAction(this.actionRepository.getLatestAvailableAction());
            EventBus.getDefault().register(this);
        } else {
            String id = arguments.getString(EXTRA_ACTIONID);
            String campaignId = arguments.getString(EXTRA_CAMPAIGNID);
            Action action = this.actionRepository.getActionByIdAndCampaign(id, campaignId);
            setCurrentAction(action);
        }

        // If no action was found, a placeholder is shown with a generic topic, the retweet caption
        // and icon, the date-passed text and a disabled button, so nothing can be posted.
        if (getCurrentAction() != null) {
            prepareUIForAction(getCurrentAction(), ctx);
        } else {
            view.setDateText(context.getString(R.string.twitter_action_done_date_passed));
            view.setTwitterButtonText(R.string.twitter_action_button);
            view.setTopic(context.getString(R.string.twitter_action_topic));
            view.setAction(R.string.twitter_action_type, R.drawable.ico_retweet);
            view.hideTwitterResult();

            view.enableTwitterButton(false);
        }

        // Checked after both branches so that, when the user is not logged in, the connect caption
        // overrides whichever button text they set.
        if (!repository.isLoggedInOnTwitter()) {
            view.setTwitterButtonText(R.string.twitter_connect_title);
        }
    }

    /**
     * onTwitterButtonClick reads the typed text from this fragment; prepareUIForAction replaces it
     * with a new one for each action shown.
     */
    private TwitterInputFragment twitterInputFragment;

    public void setTwitterInputFragment(TwitterInputFragment tIF) {
        twitterInputFragment = tIF;
    }

    /**
     * Rebuilds the whole screen for one action: a fresh input fragment holding the action, the
     * button state, topic, date, type caption and icon, button label and result line. An expired
     * action always gets a disabled button, whatever its status.
     */
    private void prepareUIForAction(@NonNull Action action, @NonNull Context context) {
        twitterInputFragment = TwitterInputFragment.newInstance(action);
        view.setTwitterInput(twitterInputFragment);

        if (action.isExpired()) {
            view.enableTwitterButton(false);
        } else {
            // Only a pending action enables the button; EXECUTED and ERROR are finished states set on
            // success and error.
            view.enableTwitterButton(action.getStatus() == Action.Status.PENDING);
        }

        view.setTopic(action.getCampaignName());
        // An executed action shows its receive date only if it was received today and the generic
        // date-passed text otherwise; every other status shows the receive date.
        if (action.getStatus() == Action.Status.EXECUTED) {
            if (action.wasReceivedToday()) {
                view.setDateText(action.getFormattedReceivedAtDate());
            } else {
                view.setDateText(context.getString(R.string.twitter_action_done_date_passed));
            }
        } else {
            view.setDateText(action.getFormattedReceivedAtDate());
        }

        // Types other than the three listed fall to the default case and get the
        // twitter_action_caption_massive caption with the user icon.
        switch (action.getType()) {
            case Action.Type.RETWEET:
                view.setAction(R.string.twitter_action_caption_retweet, R.drawable.ico_retweet);
                break;
            case Action.Type.HASHTAG:
                view.setAction(R.string.twitter_action_caption_hashtag, R.drawable.ico_hashtag);
                break;
            case Action.Type.TWEET:
                view.setAction(R.string.twitter_action_caption_user, R.drawable.ico_user_twitter);
                break;
            default:
                view.setAction(R.string.twitter_action_caption_massive, R.drawable.ico_user_twitter);
                break;
        }

        setTwitterButtonText();

        setTwitterResultText();
    }

    @Override
    public void stop() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Only a retweet gets its own label; every other type uses the default label. The current
     * action must be non-null here.
     */
    private void setTwitterButtonText() {
        switch (getCurrentAction().getType()) {
            case Action.Type.RETWEET:
                view.setTwitterButtonText(R.string.twitter_action_button_retweet);
                break;
            case Action.Type.HASHTAG:
                view.setTwitterButtonText(R.string.twitter_action_button_default);
                break;
            case Action.Type.TWEET:
                view.setTwitterButtonText(R.string.twitter_action_button_default);
                break;
            default:
                view.setTwitterButtonText(R.string.twitter_action_button_default);
                break;
        }
    }

    /**
     * Clears the result line, then shows it again only for an executed retweet; executed actions
     * of other types keep it hidden.
     */
    private void setTwitterResultText() {
        view.hideTwitterResult();
        if (getCurrentAction().getStatus() == Action.Status.EXECUTED) {
            switch (getCurrentAction().getType()) {
                case Action.Type.RETWEET:
                    view.showTwitterResult(R.string.twitter_message_sent_rt_success);
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the connect screen with RESULT_OK refreshes the button and calls
        // onTwitterButtonClick right away, so the post the user asked for goes out without a
        // second tap; other results are ignored.
        if (requestCode == REQCODE_TWITTERCONNECT) {
            if (resultCode == Activity.RESULT_OK) {
                if (getCurrentAction() != null) {
                    view.enableTwitterButton(!getCurrentAction().isExpired() && getCurrentAction().getStatus() == Action.Status.PENDING);
                    setTwitterButtonText();
                    setTwitterResultText();
                    onTwitterButtonClick();
                } else {
                    view.setTwitterButtonText(R.string.twitter_action_button);
                    view.enableTwitterButton(false);
                    view.hideTwitterResult();
                }
            }
        }
    }

    @Override
    public boolean updateActionContent(String input) {
        // Splits on runs of whitespace and keeps the words starting with # or @. The text is
        // stored as the action's content only if every key appears among them as an exact word.
        // For example, keys [#foo, @bar] with input "hi #foo @bar" leave nothing after removeAll,
        // so the content is set and true returned, while "hi #foo" leaves [@bar] and returns
        // false. A key followed by punctuation, as in "#foo!", does not match. An action with no
        // keys accepts any text; with no current action the result is false.
        String[] inputWords = input.split("\\s+");
        List<String> receivedHashTags = new ArrayList<>();
        boolean modified = false;
        if(getCurrentAction() != null) {
            for (String inputItem : inputWords) {
                if (inputItem.startsWith("#") || inputItem.startsWith("@")) {
                    receivedHashTags.add(inputItem);
                }
            }

            List<String> compareList = getCurrentAction().getKeys();
            compareList.removeAll(receivedHashTags);
            if(compareList.size() <= 0 && getCurrentAction() != null) {
                getCurrentAction().getData().setContent(input);
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public void onTwitterButtonClick() {
        // With no input fragment the content check is skipped. Otherwise the typed text must pass
        // updateActionContent, or an error naming the required keys is shown instead of posting.
        if (twitterInputFragment == null
                || updateActionContent(twitterInputFragment.getCurrentInput())) {
            // When not logged in, opens the connect screen, whose result comes back through
            // onActivityResult with REQCODE_TWITTERCONNECT.
            if (!repository.isLoggedInOnTwitter()) {
                view.launchActivityWithResult(TwitterConnectActivity.class, REQCODE_TWITTERCONNECT);
            } else {
                if (getCurrentAction() != null) {
                    // The button stays disabled and the progress stays visible until a repository
                    // callback hides the progress and redraws the button.
                    view.enableTwitterButton(false);
                    view.showProgress();
                    view.hideTwitterResult();
                    switch (getCurrentAction().getType()) {
                        case Action.Type.RETWEET:
                            // A retweet sends the id from the action's data; every other type
                            // sends the content, which updateActionContent may just have replaced
                            // with the user's text.
                            repository.retweet(repository.getTwitter(),
                                    getCurrentAction().getData().getId(),
                                    this);
                            break;
                        default:
                            repository.updateStatus(repository.getTwitter(),
                                    getCurrentAction().getData().getContent(),
                                    this);
                            break;
                    }
                }
            }
        } else if (getCurrentAction() != null) {
            // The keys are passed as List.toString output, for example "[#foo, @bar]".
            view.showContentModifiedError(R.string.on_content_modified_error, getCurrentAction().getKeys().toString());
        }
    }

    /**
     * Called by the repository once the post succeeded. The current action is read without a null
     * check, so it must still be the one that was posted.
     */
    @Override
    public void onTwitterUpdateStatusSuccess(Status status) {

        view.hideProgress();

        // EXECUTED marks the action done; it is saved before the next action replaces it as
        // current.
        getCurrentAction().setStatus(Action.Status.EXECUTED);
        actionRepository.save(getCurrentAction());
        view.showSuccessMessage(R.string.twitter_message_action_success);

        // Only a stored, non-anonymous user is reported. The timestamp is the status creation time
        // in milliseconds, and the numeric ids are turned into strings by concatenation with "".
        User currentUser = userRepository.findOne();
        if (currentUser != null && !currentUser.isAnonymous()) {
            getMemento().sendTwitterActionSentEvent(
                    currentUser.getRalrinexId(),
                    currentUser.getPhone(),
                    getCurrentAction().getActionId()+"",
                    getCurrentAction().getCampaignId()+"", // <--- Campaign ID
                    status.getCreatedAt().getTime()+"", // <---- Tstamp
                    status.getId(),
                    currentUser.getName(),
                    currentUser.getTwitter_screenName(),
                    getCurrentAction().getData().getContent() // <--- Mensaje
            );
        }

        // The action's id, narrowed to int, is the id of the notification to cancel.
        int notificationID = (int) getCurrentAction().getId();
        if(ctx != null) {
            NotificationManager mNotificationManager = (NotificationManager) ctx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(notificationID);
        }

        Action nextAction = actionRepository.getLatestAvailableAction();
        setCurrentAction(nextAction);
        // If no action is left, there is no current action and the UI is not rebuilt.
        if (nextAction != null)
            prepareUIForAction(nextAction, ctx);

        // Posted even when no action is left; the event then carries null.
        EventBus.getDefault().post(new ActionUpdateEvent(getCurrentAction()));
    }

    @Override
    public void showDialogPending() {
        // The pending text has every capital X replaced with the remaining count, so 3 actions
        // turn "X pending" into "3 pending". With none remaining nothing is shown. ctx must
        // already be set.
        List<Action> remainingActions = actionRepository.getRemainingActions();
        if (remainingActions.size() > 0)
            view.showPendingMessage(ctx.getString(R.string.twitter_message_pending).replaceAll("X", remainingActions.size() + ""));
    }

    @Override
    public void onTwitterUpdateStatusError(int errorCode, String errorMessage) {
        view.hideProgress();
        view.enableTwitterButton(true);
        // A duplicate only shows the message and re-enables the button; the action stays current
        // and keeps its status.
        if (errorCode == CODE_TWITTER_DUPLICATED) {
            view.showErrorMessage(R.string.on_twitter_publish_duplicated_error);
            view.showTwitterResult(R.string.on_twitter_publish_duplicated_error);

        } else {
            if (getCurrentAction().getType() == Action.Type.RETWEET) {
                view.showErrorMessage(R.string.on_twitter_publish_rt_error);
                view.showTwitterResult(R.string.on_twitter_publish_rt_error);

            } else {
                view.showErrorMessage(R.string.on_twitter_publish_error);
                view.showTwitterResult(R.string.on_twitter_publish_error);
            }
            // ERROR marks a failed action; like success, it is saved and the screen moves on.
            getCurrentAction().setStatus(Action.Status.ERROR);
            actionRepository.save(getCurrentAction());

            int notificationID = (int) getCurrentAction().getId();
            if(ctx != null) {
                NotificationManager mNotificationManager = (NotificationManager) ctx
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(notificationID);
            }

            // As on success, the next available action becomes current, or null when none is left.
            Action nextAction = actionRepository.getLatestAvailableAction();
            setCurrentAction(nextAction);
            if (nextAction != null) {
                prepareUIForAction(nextAction, ctx);
                setTwitterResultText();
            }

            EventBus.getDefault().post(new ActionUpdateEvent(getCurrentAction()));
        }
    }

    /**
     * EventBus delivers this on the main thread only while the presenter is registered, that is
     * after start ran without arguments; this presenter's own posts from the callbacks arrive here
     * too. With no current action, the received action is adopted and shown. Otherwise an event
     * for the same id replaces the held action. If the current action is then executed, failed or
     * expired, the screen moves to the latest available action, or redraws the finished one when
     * none is available.
     */
    public void onEventMainThread(ActionUpdateEvent event) {
        if (this.getCurrentAction() == null) {
            setCurrentAction(event.getReceivedAction());
            if (event.getReceivedAction() != null)
                prepareUIForAction(event.getReceivedAction(), ctx);
        } else {
            if (event.getReceivedAction() != null && this.getCurrentAction().getId() == event.getReceivedAction().getId()) {
                setCurrentAction(event.getReceivedAction());
            }

            if (this.getCurrentAction().getStatus() == Action.Status.EXECUTED || this.getCurrentAction().getStatus() == Action.Status.ERROR || this.getCurrentAction().isExpired()) {
                Action lastAction = actionRepository.getLatestAvailableAction();
                if (lastAction != null)
                    setCurrentAction(lastAction);

                prepareUIForAction(getCurrentAction(), ctx);
            }
        }
    }
}
