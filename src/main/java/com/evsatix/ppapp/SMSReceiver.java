/*
 * Acts on incoming SMS broadcasts only while a stored user exists and is not yet validated. Each
 * PDU in the broadcast is turned into an SmsMessage. Only messages whose originating address
 * equals the fixed sender name, ignoring case, are checked, and their body is compared with the
 * validation text built from the user's code. On the first match the user is saved as validated,
 * and an AutomaticAccountValidationEvent carrying the code is posted for the activation presenter.
 * Any exception while parsing is printed, and the broadcast is then ignored.
 */
package com.evsatix.ppapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Events.AutomaticAccountValidationEvent;
import com.evsatix.ppapp.Model.Repository.UserRepository;

import de.greenrobot.event.EventBus;

public class SMSReceiver extends BroadcastReceiver {

    private static final String TAG = "SMSReceiver";

    private UserRepository userRepository;
    private Context context;

    /**
     * Lets the system instantiate the receiver; the repository and context are then set up in
     * onReceive.
     */
    public SMSReceiver() {
        // Do nothing
    }

    public SMSReceiver(UserRepository userRepository, Context context)
    {
        this.userRepository = userRepository;
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Refreshed on every broadcast because shouldValidateUserAccountWithMessage uses it to
        // load the expected text.
        this.context = context;

        if (userRepository == null) {
            userRepository = new UserRepository(context);
        }

        User currentUser = userRepository.findOne();
        boolean isUserValidated = currentUser != null && userRepository.findOne().isValidated();

        if (currentUser != null && !isUserValidated) {
            if (intent != null && intent.getAction().equalsIgnoreCase(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
                Bundle bundle = intent.getExtras();
                SmsMessage[] msgs = null;

                if (bundle != null) {
                    // retrieve the SMS Messages received
                    try {
                        // The "pdus" extra holds the raw PDU byte arrays. If it is missing, the
                        // length access throws, and the catch below swallows the exception.
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        msgs = new SmsMessage[pdus.length];

                        for (int i = 0; i < msgs.length; i++) {
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                            // The && short-circuit means only messages from the expected sender
                            // can unlock. Returning on the first match posts at most one event per
                            // broadcast.
                            if (isMessageApplicableForUserAccountValidation(msgs[i]) && unlockPinCode(msgs[i])) {
                                EventBus.getDefault().post(new AutomaticAccountValidationEvent(userRepository.findOne().getValidationCode()));
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public boolean isMessageApplicableForUserAccountValidation (SmsMessage sms) {
        return sms.getOriginatingAddress().equalsIgnoreCase("PPaPP");
    }

    public boolean unlockPinCode (SmsMessage sms) {
        // True only when the body matched and the user was saved as validated.
        boolean abortBroadcast = false;
        User currentUser = userRepository.findOne();

        if (currentUser != null && shouldValidateUserAccountWithMessage(currentUser, sms)) {
            currentUser.setValidated(true);
            userRepository.save(currentUser);
            abortBroadcast = true;
        }

        return abortBroadcast;
    }

    public boolean shouldValidateUserAccountWithMessage (User user, SmsMessage sms) {
        String expectedValidationText = context.getString(R.string.sms_validation_text, user.getValidationCode());
        // Case-insensitive full-text match; a null body never matches.
        return expectedValidationText.equalsIgnoreCase(sms.getMessageBody());
    }

}
