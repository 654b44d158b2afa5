/*
 * Drives the account activation screen against the test backend and SMS gateway. It covers a wrong
 * PIN and then the right one, resending the code through the gateway and the dialog shown when
 * that fails, validation by a received SMS, and unregistering the old presenter from EventBus on
 * recreation. Each success is checked in the stored user, in the accountValidation event sent to
 * the backend and in the launch of the Twitter connect screen.
 */
package com.evsatix.ppapp.ActivateAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Telephony;
import android.widget.EditText;

import com.evsatix.ppapp.ConnectWithTwitter.TwitterConnectActivity;
import com.evsatix.ppapp.ConnectWithTwitter.TwitterConnectPresenter;
import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Repository.UserRepository;
import com.evsatix.ppapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.greenrobot.event.EventBus;

import testsupport.Await;
import testsupport.BackendTestCase;
import testsupport.Screens;
import testsupport.SmsPdu;
import testsupport.Users;

@RunWith(RobolectricTestRunner.class)
public class ActivateAccountActivityTest extends BackendTestCase {

    /**
     * Reads the validated flag of the one stored user from the repository, so it reflects what the
     * screen saved and not what it shows.
     */
    private boolean validated() {
        return new UserRepository(RuntimeEnvironment.getApplication()).findOne().isValidated();
    }

    /**
     * Advances the looper 600 ms before reading the next started activity, so a delayed launch
     * after validation has run; the launch must ask Twitter connect to open main on success.
     */
    private void assertOpensTwitterConnect(ActivateAccountActivity screen) {
        Screens.idleFor(600);
        Intent next = Screens.nextScreen(screen);
        assertEquals(TwitterConnectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TwitterConnectPresenter.SUCCESS_CALLBACK.LAUNCH_MAIN, next.getSerializableExtra("extra_callback"));
    }

    @Test
    public void aRecreatedScreenNoLongerListensThroughItsOldPresenter() {
        Users.registered("600000034", false);
        ActivityController<ActivateAccountActivity> controller = Robolectric.buildActivity(ActivateAccountActivity.class).setup();
        Object old = controller.get().getPresenter();
        // After recreate the old presenter must be off the default EventBus, or it would keep
        // getting events for a destroyed activity.
        controller.recreate();
        assertFalse(EventBus.getDefault().isRegistered(old));
    }

    @Test
    public void aWrongPinShowsItsDialogAndTheRightOneValidates() {
        User user = Users.registered("600000030", false);
        ActivateAccountActivity screen = Robolectric.setupActivity(ActivateAccountActivity.class);
        ((EditText) screen.activateCodeText()).setText("zzzz");
        screen.activeAccountButton().performClick();
        // "zzzz" cannot match the stored code, so the pin_error dialog shows and the user stays
        // unvalidated.
        assertEquals(screen.getString(R.string.pin_error), Screens.dialogMessage(screen, "a"));
        assertFalse(validated());

        ((EditText) screen.activateCodeText()).setText(user.getValidationCode());
        screen.activeAccountButton().performClick();
        assertTrue(validated());
        assertOpensTwitterConnect(screen);
        // The accountValidation event must carry the user's own id.
        assertEquals(user.getRalrinexId(), sentEvent("accountValidation").get("userId").getAsString());
    }

    @Test
    public void aResendGoesThroughTheGatewayAndAFailedOneShowsItsDialog() {
        User user = Users.registered("600000031", false);
        ActivateAccountActivity screen = Robolectric.setupActivity(ActivateAccountActivity.class);
        screen.resendSMSButton().performClick();
        Await.until(() -> sms.sent.size() == 1);
        // The gateway must receive the sms_validation_text string filled with the user's code.
        assertEquals(screen.getString(R.string.sms_validation_text, user.getValidationCode()), sms.sent.get(0).text);

        // With the SMS endpoint on loopback port 1 the next resend fails and must show the
        // on_sms_send_error dialog.
        System.setProperty("sms.endpoint", "http://127.0.0.1:1");
        screen.resendSMSButton().performClick();
        String expected = screen.getString(R.string.on_sms_send_error);
        Await.until(() -> expected.equals(Screens.dialogMessage(screen, "a")));
    }

    @Test
    public void anIncomingSmsWithTheCodeValidatesWithoutTyping() {
        User user = Users.registered("600000032", false);
        ActivateAccountActivity screen = Robolectric.setupActivity(ActivateAccountActivity.class);
        String text = screen.getString(R.string.sms_validation_text, user.getValidationCode());

        // The same text from another sender must be ignored, so the account stays unvalidated.
        Intent other = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        other.putExtra("pdus", new Object[]{SmsPdu.deliver("Banco", text)});
        RuntimeEnvironment.getApplication().sendBroadcast(other);
        Screens.idle();
        assertFalse(validated());

        // From the PPaPP sender the code is copied into the input field and validates the account
        // with no typing.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[]{SmsPdu.deliver("PPaPP", text)});
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        Screens.idle();
        assertTrue(validated());
        assertEquals(user.getValidationCode(), screen.activateCodeText().getText().toString());
        assertOpensTwitterConnect(screen);
        sentEvent("accountValidation");
    }
}
