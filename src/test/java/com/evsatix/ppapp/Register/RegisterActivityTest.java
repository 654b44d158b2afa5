/*
 * Drives RegisterActivity against the test backend. fill types name and phone, optionally picks a
 * province, clicks a radio, types the affiliate number and presses create, and errorFor reads the
 * message of the dialog tagged "a". The tests cover each field error, the case with both
 * sympathizer and affiliated set, a registration confirmed in the dialog, a repeat registration
 * for the same phone, an unreachable backend, and anonymous access. Results are read from the
 * stored User, the backend's users and entities, the sent SMS, recorded events and the next screen
 * opened.
 */
package com.evsatix.ppapp.Register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.evsatix.ppapp.ActivateAccount.ActivateAccountActivity;
import com.evsatix.ppapp.MainActivity;
import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Repository.UserRepository;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.ui.widget.PPAppDialog;
import com.ralrinex.org.Ralrinex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Await;
import testsupport.BackendTestCase;
import testsupport.Screens;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends BackendTestCase {

    private RegisterActivity fill(String name, String phone, int province, int radio, String affiliatedNumber) {
        RegisterActivity screen = Robolectric.setupActivity(RegisterActivity.class);
        ((EditText) screen.findViewById(R.id.nameText)).setText(name);
        ((EditText) screen.findViewById(R.id.phoneText)).setText(phone);
        // A negative province leaves the spinner untouched, which is how the missing-state case is
        // built.
        if (province >= 0) {
            Spinner spinner = screen.stateSpinner();
            long now = SystemClock.uptimeMillis();
            // A touch-down is sent before the selection, so the spinner change follows a user
            // touch instead of only a programmatic set.
            spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            spinner.setSelection(province);
        }
        // A radio id of 0 clicks no radio button, which leaves neither sympathizer nor affiliated
        // chosen.
        if (radio != 0) screen.findViewById(radio).performClick();
        ((EditText) screen.findViewById(R.id.affiliatedIdText)).setText(affiliatedNumber);
        screen.createButton().performClick();
        return screen;
    }

    private String errorFor(String name, String phone, int province, int radio, String affiliatedNumber) {
        return Screens.dialogMessage(fill(name, phone, province, radio, affiliatedNumber), "a");
    }

    private String text(int id) {
        return Robolectric.setupActivity(RegisterActivity.class).getString(id);
    }

    @Test
    public void eachFieldErrorShowsItsDialog() {
        // Each line breaks exactly one input: an empty name, letters in the phone, no province, no
        // radio, and affiliated with no number.
        assertEquals(text(R.string.name_error), errorFor("", "600000020", 3, R.id.isSympathizerRadio, ""));
        assertEquals(text(R.string.phone_error), errorFor("Ana", "tel-abc", 3, R.id.isSympathizerRadio, ""));
        assertEquals(text(R.string.state_error), errorFor("Ana", "600000020", -1, R.id.isSympathizerRadio, ""));
        assertEquals(text(R.string.affiliated_sympathizer_error), errorFor("Ana", "600000020", 3, 0, ""));
        assertEquals(text(R.string.affiliated_number_error), errorFor("Ana", "600000020", 3, R.id.isAffiliatedRadio, ""));
    }

    @Test
    public void bothSympathizerAndAffiliatedIsRefused() {
        RegisterActivity screen = Robolectric.setupActivity(RegisterActivity.class);
        screen.isSympathizerRadioButton().setChecked(true);
        // Validation runs on the presenter directly with these values, and the expected dialog is
        // the sympathizer/affiliated error.
        screen.getPresenter().validateFields("Ana", "600000020", "Madrid", true, true, true, "77");
        assertEquals(screen.getString(R.string.affiliated_sympathizer_error), Screens.dialogMessage(screen, "a"));
    }

    private RegisterActivity registerAndConfirm(String phone) {
        // The name contains a "$", and the confirm message must still contain it unchanged, along
        // with the phone and the affiliate number.
        RegisterActivity screen = fill("Ana 100$", phone, 3, R.id.isAffiliatedRadio, "77");
        Screens.idle();
        PPAppDialog confirm = (PPAppDialog) screen.getSupportFragmentManager().findFragmentByTag("a");
        assertTrue(confirm.getMessage().contains("Ana 100$") && confirm.getMessage().contains(phone) && confirm.getMessage().contains("77"));
        // Pressing OK in the confirm dialog is what sends the registration.
        confirm.getDialog().findViewById(R.id.okBtn).performClick();
        return screen;
    }

    @Test
    public void aFullRegistrationSendsTheCodeStoresTheUserAndOpensActivation() {
        RegisterActivity screen = registerAndConfirm("600000021");
        assertTrue(Screens.opens(screen, ActivateAccountActivity.class));

        User user = new UserRepository(screen).findOne();
        assertEquals("600000021", user.getPhone());
        // The user is stored unvalidated until the code sent by SMS is entered.
        assertFalse(user.isValidated());
        assertEquals(backend.allUsers().get(0).get("id").getAsString(), user.getRalrinexId());
        assertNotNull(user.getSessionToken());
        assertNotNull(user.getInternalToken2());
        assertEquals("600000021", backend.entitiesOf("userProfile").get(0).get("phone").getAsString());
        // The SMS text is expected to be sms_validation_text formatted with the validation code
        // stored on the user.
        assertEquals(screen.getString(R.string.sms_validation_text, user.getValidationCode()), sms.sent.get(0).text);
        assertEquals("600000021", sms.sent.get(0).msisdn);
        // The userRegister event is expected to carry the phone as msisdn inside custom_data.
        assertEquals("600000021", sentEvent("userRegister").getAsJsonObject("custom").getAsJsonObject("custom_data").get("msisdn").getAsString());
    }

    @Test
    public void theSamePhoneRegisteringAgainAlsoSucceeds() {
        RegisterActivity first = registerAndConfirm("600000022");
        // The first registration leaves the screen, and its local user is then deleted so that the
        // second attempt starts with empty local storage while the backend keeps the first user.
        Screens.nextScreen(first);
        UserRepository users = new UserRepository(first);
        String backendId = users.findOne().getRalrinexId();
        users.delete(users.findOne());

        RegisterActivity again = registerAndConfirm("600000022");
        assertTrue(Screens.opens(again, ActivateAccountActivity.class));
        // The second registration is expected to reuse the same backend id, with no second backend
        // user.
        assertEquals(backendId, users.findOne().getRalrinexId());
        assertEquals(1, backend.allUsers().size());
    }

    @Test
    public void aBackendErrorShowsTheRegisterError() {
        String endpoint = Ralrinex.getEnvironment();
        // Points the client at port 1 on the loopback address, so requests fail to connect; the
        // finally block restores the old endpoint so that later tests reach the backend.
        Ralrinex.setCustomEnvironment("http://127.0.0.1:1");
        try {
            RegisterActivity screen = registerAndConfirm("600000023");
            String expected = screen.getString(R.string.splash_register_error);
            Await.until(() -> expected.equals(Screens.dialogMessage(screen, "a")));
            // A failed registration is expected to store no local user.
            assertNull(new UserRepository(screen).findOne());
        } finally {
            Ralrinex.setCustomEnvironment(endpoint);
        }
    }

    @Test
    public void anonymousAccessStoresAnAnonymousUserAndOpensMain() {
        // The user leaves the screen briefly and comes back first.
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().pause().stop().restart().resume().get();
        screen.noRegisterButton().performClick();
        assertTrue(Screens.opens(screen, MainActivity.class));
        User user = new UserRepository(screen).findOne();
        assertTrue(user.isAnonymous());
        // An anonymous user is stored under the anonymous_name_access string.
        assertEquals(screen.getString(R.string.anonymous_name_access), user.getName());
    }
}
