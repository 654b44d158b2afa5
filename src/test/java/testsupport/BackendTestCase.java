package testsupport;

import com.google.gson.JsonObject;
import com.ralrinex.org.Ralrinex;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import stubs.BackendStub;
import stubs.SmsGatewayStub;
import stubs.TwitterStub;

/**
 * Runs the stand-ins for the whole test run and points the app at them through the properties it
 * reads (ralrinex.endpoint when it starts, sms.endpoint when it sends); each test starts them empty.
 */
public abstract class BackendTestCase {
    protected static BackendStub backend;
    protected static SmsGatewayStub sms;
    protected static TwitterStub twitter;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started only while the field is null; later classes reuse the running servers, and
        // ralrinex.endpoint is set just once.
        if (backend == null) {
            backend = new BackendStub();
            sms = new SmsGatewayStub();
            twitter = new TwitterStub();
            twitter.pointTwitter4jHere();
            System.setProperty("ralrinex.endpoint", backend.url());
        }
        // Set for every class, as the app reads it only when it sends.
        System.setProperty("sms.endpoint", sms.url());
    }

    @Before
    public void emptyBackend() {
        backend.reset();
        sms.sent.clear();
        twitter.reset();
    }

    /** The first event of that type the backend received, waiting for it. */
    protected static JsonObject sentEvent(String type) {
        // Events are sent in the background, so this waits up to Await's 15 seconds before taking
        // the first match.
        Await.until(() -> backend.events.stream().anyMatch(e -> e.get("type").getAsString().equals(type)));
        return backend.events.stream().filter(e -> e.get("type").getAsString().equals(type)).findFirst().get();
    }

    @After
    public void forgetSession() {
        Ralrinex.removeUserSession();
    }
}
