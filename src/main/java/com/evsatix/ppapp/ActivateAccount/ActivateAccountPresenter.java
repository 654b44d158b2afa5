/*
 * Drives account activation between the view and stored user data. checkPin compares the typed
 * code with the stored validation code, ignoring case. On a match it saves the user as validated,
 * shows progress, and 500 ms later onProgressEnd hides the progress and sends the validation event
 * through MementoHelper. onProgressEnd then either reports success or opens
 * TwitterConnectActivity, depending on the login state. An AutomaticAccountValidationEvent, posted
 * by SMSReceiver after it has already saved the user, takes the same delayed path.
 * sendValidationMessage requests an SMS through APIClient, and its callbacks hide the progress
 * again. The constructor registers on the default EventBus, so stop must be called when the view
 * goes away.
 */
package com.evsatix.ppapp.ActivateAccount;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.util.Log;

import com.evsatix.ppapp.ConnectWithTwitter.TwitterConnectActivity;
import com.evsatix.ppapp.ConnectWithTwitter.TwitterConnectPresenter;
import com.evsatix.ppapp.MementoUtils.MementoHelper;
import com.evsatix.ppapp.Model.APIHandler.APIClient;
import com.evsatix.ppapp.Model.APIHandler.ISendSMSRequestFinished;
import com.evsatix.ppapp.Model.APIHandler.SMSRequestResponse;
import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Events.AutomaticAccountValidationEvent;
import com.evsatix.ppapp.Model.Repository.UserRepository;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.Twitter.TwitterRepository;
import com.evsatix.ppapp.Utils;
import com.evsatix.ppapp.ui.common.presenter.BasePresenter;

import de.greenrobot.event.EventBus;

public class ActivateAccountPresenter <T extends Context & IActivateAccountView> extends BasePresenter<T> implements IActivateAccountPresenter, ISendSMSRequestFinished {

    private final static String TAG = "ActivateAccount";

    /**
     * A Handler created without a Looper binds to the constructing thread. The activity builds the
     * presenter on the main thread, so the posted runnables run there and may touch the view.
     */
    private Handler mHandler = new Handler();
    public static final int REQCODE_TWITTERCONNECT = 23;

    private final Context context;
    private final UserRepository userRepository;
    private final TwitterRepository twitterRepository;
    private final APIClient apiClient;

    /**
     * Registers on the default bus here, so every instance stays referenced by the bus and keeps
     * receiving events until stop is called.
     */
    public ActivateAccountPresenter(Context context, T view, UserRepository userRepository, TwitterRepository twitterRepository, APIClient apiClient) {
        super(view);
        this.context = context;
        this.userRepository = userRepository;
        this.twitterRepository = twitterRepository;
        this.apiClient = apiClient;
        EventBus.getDefault().register(this);
    }

    public ActivateAccountPresenter(T view, Context context) {
        // Argument order differs from the main constructor: the view comes first and also serves
        // as the Context for both repositories.
        this(context, view, new UserRepository(view), new TwitterRepository(view), new APIClient());
    }

    @Override
    public void stop() {
        EventBus.getDefault().unregister(this);
        // A pending end of the progress must not reach a screen that is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void checkPin(String pinCode) {

        User currentUser = userRepository.findOne();

        // With no stored user or no stored code, the entered pin is always rejected.
        if (currentUser != null && currentUser.getValidationCode() != null) {

            // The comparison ignores case: a stored "ab12" accepts "AB12". A null pinCode compares
            // false and is reported as an error.
            if (currentUser.getValidationCode().equalsIgnoreCase(pinCode)) {

                currentUser.setValidated(true);
                userRepository.save(currentUser);

                view.showProgressDialog(true);

                // Keeps the progress fragment on screen for 500 ms before continuing. stop removes
                // this runnable if the screen goes away first.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onProgressEnd();
                    }
                }, 500);

            } else {
                Log.d(TAG, "Code is invalid. Should be " + currentUser.getValidationCode());
                view.checkPinError();
            }
        } else {
            view.checkPinError();
        }
    }

    /**
     * Reloads the user from the repository instead of taking it as a parameter, so the pin path
     * and the SMS event path can share this method.
     */
    public void onProgressEnd () {
        view.showProgressDialog(false);
        User validatedUser = userRepository.findOne();
        MementoHelper.getInstance().sendAccountValidationEvent(validatedUser.getRalrinexId(), validatedUser.getPhone());

        // Already logged in leads straight to success. Otherwise the connect screen opens with a
        // LAUNCH_MAIN callback in "extra_callback".
        if (twitterRepository.isLoggedInOnTwitter()) {
            view.checkPinSuccess();
        } else {
            Bundle extras = new Bundle();
            extras.putSerializable("extra_callback", TwitterConnectPresenter.SUCCESS_CALLBACK.LAUNCH_MAIN);
            view.launchActivity(TwitterConnectActivity.class, extras);
        }
    }

    /**
     * Per the EventBus naming convention, the onEventMainThread method runs on the main thread.
     * The code is not compared here, because the receiver has already validated and saved the
     * user.
     */
    public void onEventMainThread (AutomaticAccountValidationEvent event) {
        view.setPinCode(event.getValidationCode());
        view.showProgressDialog(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onProgressEnd();
            }
        }, 500);
    }

    @Override
    public void sendValidationMessage(String sender) {

        // Progress is shown before the request; both result callbacks hide it.
        view.showProgressDialog(true);

        User currentUser = userRepository.findOne();

        // Built from the same string resource that SMSReceiver compares incoming bodies against,
        // so a matching SMS validates the account automatically.
        String msgSMS =  context.getString(R.string.sms_validation_text, currentUser.getValidationCode());
        if (!Utils.isValidString(sender)) {
            sender = "PPaPP";
        }

        // Concatenating with "" turns whatever getPhone returns into a string before the request.
        apiClient.sendSMSMessageToPhoneNumber(msgSMS, ""+currentUser.getPhone(), sender, this);
    }

    @Override
    public void onSendSMSRequestFinishedSuccess(SMSRequestResponse result) {
        view.showProgressDialog(false);
    }

    @Override
    public void onSendSMSRequestFinishedFailure(int status, @StringRes int errorRes) {
        view.showProgressDialog(false);
        // Shows a fixed send-error message regardless of status or errorRes.
        view.showDialogMessage(R.string.on_sms_send_error, true);
    }
}
