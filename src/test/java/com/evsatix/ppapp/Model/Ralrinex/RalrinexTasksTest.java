/*
 * Exercises the wrapper's register and refresh-session calls against the test backend provided by
 * BackendTestCase. One listener class implements both callback interfaces, records whatever its
 * callback receives and sets done, and each test blocks on Await.until for that flag before
 * asserting. Registering the same phone twice is expected to return the same user id and entity,
 * with one device and one userProfile entity on the backend. Refreshing after the backend expires
 * sessions is expected to report VALID, while an unknown session and token are expected to fail
 * with the session-check error.
 */
package com.evsatix.ppapp.Model.Ralrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evsatix.ppapp.Model.Ralrinex.Listeners.IRefreshSessionFinished;
import com.evsatix.ppapp.Model.Ralrinex.Listeners.IRegisterFinished;
import com.evsatix.ppapp.R;
import com.ralrinex.org.entities.RalrinexEntity;
import com.ralrinex.org.users.RalrinexSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Await;
import testsupport.BackendTestCase;

@RunWith(RobolectricTestRunner.class)
public class RalrinexTasksTest extends BackendTestCase {

    /**
     * Every field is volatile because the wrapper may call back on another thread while the test
     * thread polls done, and each callback sets done last so the results are visible once the flag
     * is seen.
     */
    static class Registered implements IRegisterFinished, IRefreshSessionFinished {
        volatile boolean done;
        volatile RalrinexSession session;
        volatile RalrinexEntity entity;
        volatile String tokenTwo;
        volatile Integer error;
        volatile SessionStatus status;

        @Override
        public void onAnonymousAccess(String userToken, String userId) {
            done = true;
        }

        @Override
        public void onRegisterError(int stringResourceError) {
            error = stringResourceError;
            done = true;
        }

        @Override
        public void onRegisterSucceed(RalrinexSession session, RalrinexEntity entity, String userToken, String userId) {
            this.session = session;
            this.entity = entity;
            this.tokenTwo = userToken;
            done = true;
        }

        @Override
        public void onRefreshSessionSuccess(SessionStatus sessionStatus) {
            status = sessionStatus;
            done = true;
        }

        @Override
        public void onRefreshSessionError(int stringResourceError) {
            error = stringResourceError;
            done = true;
        }
    }

    private Registered register(String phone) {
        Registered listener = new Registered();
        // Only the phone varies between calls: name, province, the two flags and the empty string
        // are fixed, and the token passed is the phone's hash from Utils.getMd5Hash.
        new RalrinexWrapper().registerByInternalToken(RuntimeEnvironment.getApplication(), "Ana", "Madrid", true, false, "",
                com.evsatix.ppapp.Utils.getMd5Hash(phone), phone, listener);
        // Without this wait the caller would read the listener before any callback has filled it.
        Await.until(() -> listener.done);
        return listener;
    }

    @Test
    public void registerTaskForANewPhoneAndForOneAlreadyRegistered() {
        Registered first = register("600000001");
        assertNull(first.error);
        assertEquals("Ana", first.entity.getCustomData().get("name"));
        assertEquals(first.session.getUserId(), first.entity.getCustomData().get("userId"));
        assertNotNull(first.tokenTwo);
        // The first registration is expected to create exactly one device on the backend.
        assertEquals(1, backend.allDevices().size());

        Registered again = register("600000001");
        assertNull(again.error);
        assertEquals(first.session.getUserId(), again.session.getUserId());
        assertEquals(first.entity.getId(), again.entity.getId());
        // A single userProfile entity after the second call shows that it reused the first entity
        // instead of creating another.
        assertEquals(1, backend.entitiesOf("userProfile").size());
    }

    @Test
    public void refreshTaskFallsBackToInternalTokenTwoThenFailsWithItsMessage() {
        Registered registered = register("600000002");
        // With every session expired, the refresh below can only reach VALID by using the second
        // token saved at registration.
        backend.expireSessions();
        Registered refreshed = new Registered();
        new RalrinexWrapper().refreshSession(RuntimeEnvironment.getApplication(), registered.session.getSessionToken(), registered.tokenTwo, refreshed);
        Await.until(() -> refreshed.done);
        assertEquals(IRefreshSessionFinished.SessionStatus.VALID, refreshed.status);

        Registered failed = new Registered();
        new RalrinexWrapper().refreshSession(RuntimeEnvironment.getApplication(), "no-session", "no-token", failed);
        Await.until(() -> failed.done);
        // The expected value is boxed so that both arguments are Integer objects; a null error
        // fails the comparison instead of throwing on unboxing.
        assertEquals(Integer.valueOf(R.string.splash_sessionCheck_error), failed.error);
    }
}
