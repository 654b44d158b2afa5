/*
 * Checks which screen SplashActivity opens for each kind of stored user: none goes to Welcome,
 * registered but not validated goes to activation, and both anonymous users and validated users
 * whose sessions expired go to Main. A validated user whose two tokens are both unknown instead
 * sees the session-check error in the splash message.
 */
package com.evsatix.ppapp.Splash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.evsatix.ppapp.ActivateAccount.ActivateAccountActivity;
import com.evsatix.ppapp.MainActivity;
import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Repository.UserRepository;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.Welcome.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Await;
import testsupport.BackendTestCase;
import testsupport.Users;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends BackendTestCase {

    private static String routeOf(SplashActivity splash) {
        // The route is chosen asynchronously, so this polls with peek, which leaves the intent in
        // place, and only then takes it with get.
        Await.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aFirstTimeUserGoesToWelcome() {
        assertEquals(WelcomeActivity.class.getName(), routeOf(Robolectric.setupActivity(SplashActivity.class)));
    }

    @Test
    public void aRegisteredUserNotValidatedGoesToActivation() {
        Users.registered("600000010", false);
        assertEquals(ActivateAccountActivity.class.getName(), routeOf(Robolectric.setupActivity(SplashActivity.class)));
    }

    @Test
    public void anAnonymousUserGoesToMain() {
        Users.anonymous();
        assertEquals(MainActivity.class.getName(), routeOf(Robolectric.setupActivity(SplashActivity.class)));
    }

    @Test
    public void aValidatedUserWhoseSessionExpiredIsRefreshedThenGoesToMain() {
        Users.registered("600000011", true);
        backend.expireSessions();
        // Reaching Main after expireSessions shows that the session was refreshed instead of being
        // rejected.
        assertEquals(MainActivity.class.getName(), routeOf(Robolectric.setupActivity(SplashActivity.class)));
    }

    @Test
    public void aFailedRefreshShowsItsMessage() {
        User user = Users.registered("600000012", true);
        // Both tokens are replaced and saved, so neither the session nor its fallback can be
        // refreshed.
        user.setSessionToken("gone");
        user.setInternalToken2("gone");
        new UserRepository(RuntimeEnvironment.getApplication()).save(user);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        TextView message = (TextView) splash.findViewById(R.id.splashMessage);
        String expected = splash.getString(R.string.splash_sessionCheck_error);
        // No screen is expected to open here; the test only waits for the message text to appear.
        Await.until(() -> expected.equals(message.getText().toString()));
    }
}
