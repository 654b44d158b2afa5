/*
 * Checks that the welcome screen's three tappable views each start the right screen. The button
 * opens registration, and the two text views each start a MenuActivity whose web view loads either
 * the privacy page or the terms page. Robolectric records each started intent on the welcome
 * activity's shadow, and a helper builds the menu from that intent to read the URL its web view
 * last loaded.
 */
package com.evsatix.ppapp.Welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.evsatix.ppapp.Menu.MenuActivity;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.Register.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Builds and fully sets up a MenuActivity from the intent the welcome screen started. It then
     * asks the WebView's shadow for the last URL loaded, so the test checks what the menu actually
     * showed rather than the intent's extras.
     */
    private static String pageShownFor(Intent menuIntent) {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        WebView page = (WebView) menu.findViewById(R.id.webview);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void theThreeLinksOpenRegistrationPrivacyAndTerms() {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);

        welcome.findViewById(R.id.button).performClick();
        // getNextStartedActivity takes the recorded intent off the shadow, so each click's intent
        // is used up before the next click.
        assertEquals(RegisterActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        welcome.findViewById(R.id.textView5).performClick();
        Intent privacy = shadowOf(welcome).getNextStartedActivity();
        // Only the file name at the end is checked, so the page's location prefix can change
        // without breaking the test.
        assertTrue(pageShownFor(privacy).endsWith("politica_de_privacidad_final.htm"));

        welcome.findViewById(R.id.textView6).performClick();
        Intent terms = shadowOf(welcome).getNextStartedActivity();
        assertTrue(pageShownFor(terms).endsWith("TyC_BitmonlabSocial_App.htm"));
    }
}
