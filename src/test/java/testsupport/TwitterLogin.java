package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evsatix.ppapp.APIKeys;
import com.evsatix.ppapp.TwitterLogin.TwitterLoginActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the browser's part of the Twitter login, which a WebView under Robolectric does not load:
 * fetches the login page from the stand-in and reports the page it redirects to as finished.
 */
public final class TwitterLogin {
    private TwitterLogin() {
    }

    public static String redirectOf(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Reads the first response's Location instead of following it, since that target is
            // the page the login reports as finished.
            connection.setInstanceFollowRedirects(false);
            // Sends the request. The status is not checked, so a reply without a Location header
            // gives null.
            connection.getResponseCode();
            return connection.getHeaderField("Location");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the login screen the connect screen opened, signs in, and hands its result back. */
    public static void signIn(ActivityController<? extends Activity> connectScreen) {
        Intent loginIntent = Screens.nextScreen(connectScreen.get());
        // Stops the connect screen as a covered activity would be before the login screen runs and
        // its result comes back.
        connectScreen.pause().stop();
        TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class, loginIntent).setup().get();
        String page = loginIntent.getStringExtra(APIKeys.EXTRA_KEY_TWITTER_LOGIN);
        login.getPresenter().onPageFinished(login.getWebView(), redirectOf(page));
        Screens.returnResult(connectScreen, loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }
}
