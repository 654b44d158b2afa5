/*
 * Builds users in the state that registration leaves them and saves each through a UserRepository
 * on the Robolectric application, so that code under test finds it stored. registered takes its
 * ids and tokens from the SDK's results, while anonymous stores an empty user.
 */
package testsupport;

import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Repository.UserRepository;
import com.evsatix.ppapp.Utils;
import com.ralrinex.org.users.RalrinexSession;
import com.ralrinex.org.users.RalrinexUser;

import org.robolectric.RuntimeEnvironment;

/** Stores the app's user as the registration flow leaves it. */
public final class Users {
    private Users() {
    }

    /** A user registered on the backend stand-in, stored validated or not. */
    public static User registered(String phone, boolean validated) {
        // The MD5 hash of the phone and the phone itself go to the SDK's internal-token
        // registration, and the session it returns supplies the id and token set below.
        RalrinexSession session = new RalrinexUser().registerAndLoginByInternalToken(Utils.getMd5Hash(phone), phone).getResult();
        User user = new User();
        user.setName("Ana");
        user.setPhone(phone);
        user.setState("Madrid");
        user.setRalrinexId(session.getUserId());
        user.setSessionToken(session.getSessionToken());
        user.setInternalToken2(RalrinexUser.getInternalTokenTwo().getResult());
        user.setValidated(validated);
        user.setValidationCode("5c2f");
        new UserRepository(RuntimeEnvironment.getApplication()).save(user);
        return user;
    }

    public static User anonymous() {
        User user = new User();
        // No field is set, so only the defaults of User are saved.
        new UserRepository(RuntimeEnvironment.getApplication()).save(user);
        return user;
    }
}
