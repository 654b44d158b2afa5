package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.evsatix.ppapp.ui.widget.PPAppDialog;

import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** What a person sees of a screen: the dialog it shows, the screen it opens. */
public final class Screens {
    private Screens() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Advances the looper clock by millis and runs the messages due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The message of the dialog shown under the given tag. */
    public static String dialogMessage(FragmentActivity activity, String tag) {
        // Idling first commits pending fragment transactions before the lookup. Returns null when
        // no dialog has that tag.
        idle();
        PPAppDialog dialog = (PPAppDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : dialog.getMessage();
    }

    /** Waits for the screen the activity opens next. */
    public static Intent nextScreen(Activity activity) {
        // peek leaves the intent in place; the get below removes it, so each screen is returned
        // only once.
        Await.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Hands a screen, paused and stopped while the one it opened ran, that one's result as Android
     * does: while it is still stopped, before it restarts, starts and resumes.
     */
    public static void returnResult(ActivityController<? extends Activity> screen, Intent opened, int resultCode, Intent data) {
        shadowOf(screen.get()).receiveResult(opened, resultCode, data);
        screen.restart().resume();
    }

    /**
     * Consumes the next started intent, so a second call waits for a further screen.
     */
    public static boolean opens(Activity activity, Class<?> screen) {
        return nextScreen(activity).getComponent().getClassName().equals(screen.getName());
    }
}
