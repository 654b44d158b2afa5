package testsupport;

import com.ralrinex.org.Ralrinex;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import stubs.BackendStub;

/**
 * Runs the backend stand-in for the whole test run and points the app at it through the
 * ralrinex.endpoint property, which the app reads when it starts; each test starts it empty.
 */
public abstract class BackendTestCase {
    protected static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend == null) {
            backend = new BackendStub();
            System.setProperty("ralrinex.endpoint", backend.url());
        }
    }

    @Before
    public void emptyBackend() {
        backend.reset();
    }

    @After
    public void forgetSession() {
        Ralrinex.removeUserSession();
    }
}
