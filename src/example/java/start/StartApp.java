package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsatix.ppapp.Splash.SplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.BackendStub;
import stubs.SmsGatewayStub;
import stubs.TwitterStub;

/**
 * The start, with Robolectric as the app's host: runs the stand-ins, points the app at them, opens
 * the launcher screen, follows the screens it opens and prints each one with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startStandIns() throws Exception {
        System.setProperty("ralrinex.endpoint", new BackendStub().url());
        System.setProperty("sms.endpoint", new SmsGatewayStub().url());
        new TwitterStub().pointTwitter4jHere();
    }

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(screen);
        for (int hops = 0; hops < 5; hops++) {
            Intent next = null;
            for (int i = 0; i < 200 && next == null; i++) {
                ShadowLooper.idleMainLooper();
                next = shadowOf(screen).getNextStartedActivity();
                if (next == null) Thread.sleep(10);
            }
            if (next == null) break;
            Class<?> cls = Class.forName(next.getComponent().getClassName());
            screen = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get();
            print(screen);
        }
    }

    private static void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
