/*
 * Checks the SDK's global setup, starting with environments. Initializing with PRO points at the
 * production API, and a custom environment replaces both the API and files base URLs while
 * reporting itself as PRE. It also checks which app id, content type and session token headers
 * createRestHeader builds. The steps share static Ralrinex state, so their order matters: the
 * session token set here is expected only until removeUserSession clears it.
 */
package com.ralrinex.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RalrinexSetupTest {

    /**
     * Returns the value of the first header with the given name, or null when none matches; the
     * assertNull checks rely on that null.
     */
    private static String header(List<NameValuePair> headers, String name) {
        for (NameValuePair pair : headers) {
            if (pair.getName().equals(name)) return pair.getValue();
        }
        return null;
    }

    @Test
    public void environmentsAndRequestHeaders() {
        Ralrinex.initialize(RuntimeEnvironment.getApplication(), "app-1", Ralrinex.KEnvironment.PRO);
        assertEquals("https://api.ralrinex.com", Ralrinex.getEnvironment());
        Ralrinex.setCustomEnvironment("http://127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080", Ralrinex.getEnvironment());
        assertEquals("http://127.0.0.1:8080", Ralrinex.getFilesEnvironment());
        // A custom environment is reported as PRE, not as a value of its own.
        assertEquals(Ralrinex.KEnvironment.PRE, Ralrinex.getCurrentEnvironment());

        Ralrinex.setUserSession("token-9");
        // With arguments (true, false), all three headers are present, including the session token
        // set just above.
        List<NameValuePair> withSession = Ralrinex.createRestHeader(true, false);
        assertEquals("app-1", header(withSession, "Ralrinex-App-Id"));
        assertEquals("application/json", header(withSession, "Content-Type"));
        assertEquals("token-9", header(withSession, "Ralrinex-Session-Token"));

        // With arguments (false, true), neither the session token nor Content-Type is included.
        List<NameValuePair> upload = Ralrinex.createRestHeader(false, true);
        assertNull(header(upload, "Ralrinex-Session-Token"));
        assertNull(header(upload, "Content-Type"));

        // Once the session is removed, the token header is gone even with the first argument true,
        // so the header follows the current session and not the flag alone.
        Ralrinex.removeUserSession();
        assertNull(header(Ralrinex.createRestHeader(true, false), "Ralrinex-Session-Token"));
    }
}
