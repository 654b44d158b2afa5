/*
 * Runs registration for the register screen: validates the form, builds the confirmation text,
 * registers through the Ralrinex wrapper and, on success, creates a User with a random validation
 * code that is texted to the phone. The user is saved only after the SMS request succeeds, and the
 * view then opens account activation. The form values are held in fields between register and the
 * asynchronous callbacks. Every callback first checks the stopped flag set by start and stop, so
 * one that arrives while the view is stopped changes nothing.
 */
package com.evsatix.ppapp.Register;

import android.content.Context;
import android.support.annotation.StringRes;

import com.ralrinex.org.entities.RalrinexEntity;
import com.ralrinex.org.users.RalrinexSession;
import com.evsatix.ppapp.MementoUtils.MementoHelper;
import com.evsatix.ppapp.Model.APIHandler.APIClient;
import com.evsatix.ppapp.Model.APIHandler.ISendSMSRequestFinished;
import com.evsatix.ppapp.Model.APIHandler.SMSRequestResponse;
import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Ralrinex.RalrinexWrapper;
import com.evsatix.ppapp.Model.Ralrinex.Listeners.IRegisterFinished;
import com.evsatix.ppapp.Model.Repository.UserRepository;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.Utils;
import com.evsatix.ppapp.ui.common.presenter.BasePresenter;

import java.security.SecureRandom;

/**
 * T must be both a Context and an IRegisterView, so the view can resolve strings and also serves
 * as the context for the default UserRepository.
 */
public class RegisterPresenter<T extends Context & IRegisterView> extends BasePresenter<T>
                                implements IRegisterPresenter, IRegisterFinished, ISendSMSRequestFinished {

    private final UserRepository userRepository;
    private final APIClient apiClient;
    private String phone;
    private boolean isSympathizer;
    private boolean isAffiliated;
    private User user;
    private String state;
    private Context context;
    private String affiliatedNumber;
    /**
     * Set by stop and cleared by start; callbacks do nothing while it is true.
     */
    private boolean stopped = false;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public RegisterPresenter(T view, Context context) {
        super(view);
        this.context = context;
        userRepository = new UserRepository(view);
        apiClient = new APIClient();
    }

    // Constructor with injected dependencies
    public RegisterPresenter(T view, Context context, RalrinexWrapper ralrinex, UserRepository userRepository, APIClient apiService) {
        super(view, ralrinex);
        this.context = context;
        this.userRepository = userRepository;
        apiClient = apiService;
    }

    public boolean isViewStopped() {
        return stopped;
    }

    @Override
    public void start() {
        this.stopped = false;
    }

    @Override
    public void stop() {
        this.stopped = true;
    }

    @Override
    public void register(String name, String phone, String state, boolean isSympathizer, boolean isAffiliated, String affiliatedNumber) {
        this.phone = phone;
        // The MD5 hash of the phone is sent together with the plain phone; the values kept in
        // fields are read later by onRegisterSucceed.
        String phoneAsMD5 = Utils.getMd5Hash(phone);
        this.state = state;
        this.isSympathizer = isSympathizer;
        this.isAffiliated = isAffiliated;
        this.affiliatedNumber = affiliatedNumber;
        ralrinex.registerByInternalToken(view, name, state, isSympathizer, isAffiliated, affiliatedNumber, phoneAsMD5, phone, this);
        view.showProgress();
    }

    /**
     * Saves a user holding only a name and phone, then opens the main screen, or shows a save
     * error if saving fails; while stopped nothing is saved.
     */
    @Override
    public void onAnonymousAccess(String name, String phone) {
        User user = new User();
        user.setName(name);
        user.setPhone(phone);
        if(!isViewStopped()) {
            if(userRepository.save(user)) {
                view.openMainActivity();
            } else {
                view.showDialogMessage(R.string.save_user_error, true);
            }
        }

    }

    @Override
    public void onRegisterSucceed(RalrinexSession ralrinexSession, RalrinexEntity userEntity, String internalTokenTwo, String name) {

        // The event uses the phone typed into the form, while the stored User takes its phone from
        // the entity's custom data.
        MementoHelper.getInstance().sendUserRegisterEvent(ralrinexSession.getUserId(), this.phone);
        String phone = userEntity.getCustomData().get("phone").toString();
        String sender = "PPaPP";
        User user = new User();

        user.setRalrinexId(ralrinexSession.getUserId());
        user.setName(name);
        user.setPhone(phone);
        user.setState(state);
        user.setIsSympathizer(isSympathizer);
        user.setIsAffiliated(isAffiliated);
        user.setAffiliatedNumber(affiliatedNumber);
        user.setSessionToken(ralrinexSession.getSessionToken());
        user.setInternalToken2(internalTokenTwo);
        // nextInt(0x10000) gives 0 to 65535, formatted as four lowercase hex digits with zero
        // padding; for example, 2748 becomes "0abc".
        user.setValidationCode(String.format("%04x", new SecureRandom().nextInt(0x10000)));
        this.setUser(user);
        // If the view is stopped, no SMS is sent and the user is held only in memory, never saved.
        if(!isViewStopped()) {
            sendSMSMessage(phone, sender);
        }
    }

    @Override
    public void onRegisterError(@StringRes int errorMessage) {
        if(!isViewStopped()) {
            view.hideProgress();
            view.showDialogMessage(errorMessage, true);
        }
    }

    /**
     * Requires user to be set, since the text embeds its validation code, so it must run after
     * onRegisterSucceed. An empty sender falls back to the fixed name.
     */
    public void sendSMSMessage(String phone, String sender) {

        String message = context.getString(R.string.sms_validation_text,
                user.getValidationCode());
        if (!Utils.isValidString(sender)) {
            sender = "PPaPP";
        }
        apiClient.sendSMSMessageToPhoneNumber(message, phone, sender, this);
    }

    @Override
    public void validateFields(String name, String phone, String state, boolean stateSelected, boolean isSympathizer, boolean isAffiliated, String affiliatedNumber){

        // Checks run in order and the first failure shows its error: name, phone, a chosen
        // province, exactly one of sympathizer or affiliated, then a number when affiliated.
        if (Utils.isValidString(name)) {
            if (Utils.isValidPhone(phone)) {
                if (Utils.isValidString(state) && stateSelected) {
                    if ((isSympathizer && !isAffiliated) || (!isSympathizer && isAffiliated)) {
                        if (isAffiliated && !Utils.isValidString(affiliatedNumber)) {
                            view.showDialogMessage(R.string.affiliated_number_error, true);
                        } else {
                            // The confirmation template has placeholders replaced in turn: XX by
                            // the name, YY by the phone, ZZ by the province and WW by the
                            // membership. For affiliated with number 123, WW becomes the
                            // affiliated label followed by ": 123".
                            String message = view.getString(R.string.confirm_register_dialog);
                            message = message.replace("XX", "" + name);
                            message = message.replace("YY", "" + phone);
                            message = message.replace("ZZ", "" + state);
                            if (isSympathizer) {
                                message = message.replace("WW", "" + view.getString(R.string.sympathizer));
                            } else if (isAffiliated) {
                                message = message.replace("WW", view.getString(R.string.affiliated) + ": " + affiliatedNumber);
                            } else {
                                message = message.replace("WW", "");
                            }
                            view.showDialogMessage(message, false);
                        }
                    } else {
                        view.showDialogMessage(R.string.affiliated_sympathizer_error, true);
                    }
                } else {
                    view.showDialogMessage(R.string.state_error, true);
                }
            } else {
                view.showDialogMessage(R.string.phone_error, true);
            }
        } else {
            view.showDialogMessage(R.string.name_error, true);
        }
    }

    @Override
    public void onSendSMSRequestFinishedSuccess(SMSRequestResponse response) {

        if(!isViewStopped()) {
            view.hideProgress();
            // The user is stored only once the SMS has been sent, so a failed send leaves nothing
            // saved.
            if (userRepository.save(user)) {
                view.createUserSuccess();
            } else {
                view.showDialogMessage(R.string.save_user_error, true);
            }
        }
    }

    @Override
    public void onSendSMSRequestFinishedFailure(int statusCode, @StringRes int error) {
        if(!isViewStopped()) {
            view.hideProgress();
            // The error resource from the SMS request is shown as an error dialog after progress
            // is hidden.
            view.showDialogMessage(error, true);
        }
    }
}
