/*
 * Turns the SDK's listener-based calls into blocking ones for tests. call hands a fresh Answer to
 * the async call. until then repeatedly runs the main looper and sleeps 5 ms until the Answer's
 * done flag is set or 15 seconds pass. Answer keeps either the response content or the error, and
 * its volatile fields make a listener's writes visible to the polling thread.
 */
package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

/** Runs the main looper until an asynchronous call has answered. */
public final class Await {
    private Await() {
    }

    /** Waits until the condition holds, running the main looper meanwhile. */
    public static void until(Callable<Boolean> condition) {
        // 15000 ms deadline, checked only between polls, so a condition that blocks can overrun
        // it.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("timed out");
                // Idling the main looper runs callbacks posted to it, so listeners delivered on
                // the main thread get to answer.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // Exceptions from the condition and from sleep become an AssertionError; fail's own
            // AssertionError is not an Exception, so it passes through unwrapped.
            throw new AssertionError(e);
        }
    }

    /** The SDK listener's answer: the result on completion, the error otherwise. */
    public static final class Answer<T> implements RalrinexListener<T> {
        public volatile T result;
        public volatile RalrinexError error;
        /**
         * Set after result or error in both callbacks, so a reader that sees done also sees the
         * stored value.
         */
        volatile boolean done;

        @Override
        public void onComplete(RalrinexResponse<T> response) {
            // Only the content is kept: result stays null on error, and error stays null on
            // success.
            result = response.getContent();
            done = true;
        }

        @Override
        public void onError(RalrinexError e) {
            error = e;
            done = true;
        }
    }

    public static <T> Answer<T> call(Consumer<RalrinexListener<T>> asyncCall) {
        Answer<T> answer = new Answer<>();
        // The call starts before the wait, so an answer given synchronously has already set done,
        // and until returns at once.
        asyncCall.accept(answer);
        until(() -> answer.done);
        return answer;
    }
}
