/*
 * Test helpers that write straight into the app's local storage. store builds an Action whose
 * campaign id and name come from its id and whose expiry is set relative to now, then saves it
 * through ActionRepository. connectTwitter writes the account's access token into the app's shared
 * preferences and links the account to the stored user. Tests call these before building the
 * screens that read this data.
 */
package testsupport;

import android.content.Context;

import com.evsatix.ppapp.Model.Entity.Action;
import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Repository.ActionRepository;
import com.evsatix.ppapp.Model.Repository.UserRepository;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import stubs.TwitterStub;

/** Actions in the app's database, and the user's Twitter connection, as the app keeps them. */
public final class Actions {
    private Actions() {
    }

    /**
     * For id q1, the campaign id is c-q1 and the name "Campaña q1", which tests assert on.
     * expiresInMillis is added to the current time, so 3600000 expires one hour from now, and the
     * received time is now.
     */
    public static Action store(String id, int type, String content, long tweetId, long expiresInMillis) {
        Action action = new Action();
        action.setActionId(id);
        action.setCampaignId("c-" + id);
        action.setCampaignName("Campaña " + id);
        action.setType(type);
        action.getData().setContent(content);
        action.getData().setId(tweetId);
        action.setExpirationDate(new Date(System.currentTimeMillis() + expiresInMillis));
        action.setReceivedAt(System.currentTimeMillis());
        repository().save(action);
        return action;
    }

    public static ActionRepository repository() {
        // Returns a new repository over the Robolectric application on each call, so tests read
        // and write the same database as the app.
        return new ActionRepository(RuntimeEnvironment.getApplication());
    }

    /** Stores the account's access token where the app's TwitterRepository reads it. */
    public static void connectTwitter(TwitterStub twitter, TwitterStub.Account account) {
        // Index 0 holds the token and index 1 its secret; both are stored under the keys the app
        // reads.
        String[] token = twitter.accessToken(account);
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are in place before a test builds the next
        // screen.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("oauth_token", token[0]).putString("oauth_token_secret", token[1])
                .putBoolean("isTwitterLogedIn", true).commit();
        UserRepository users = new UserRepository(app);
        // findOne must return a user, so a user has to be stored before this call, or
        // setTwitter_id is called on null.
        User user = users.findOne();
        user.setTwitter_id(String.valueOf(account.id));
        user.setTwitter_screenName(account.screenName);
        users.save(user);
    }
}
