/*
 * Checks that opening main sends an init_session event with the device's ANDROID_ID as userId and
 * the user's msisdn in its custom data. After the app is left and the looper has advanced past 15
 * seconds, an end_session event must report a positive session_duration.
 */
package com.evsatix.ppapp.MementoUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.evsatix.ppapp.MainActivity;
import com.evsatix.ppapp.Utils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.BackendTestCase;
import testsupport.Screens;
import testsupport.Users;

@RunWith(RobolectricTestRunner.class)
public class SessionEventsTest extends BackendTestCase {

    @Test
    public void aScreenOpensTheSessionAndLeavingTheAppClosesItWithItsDuration() {
        // The fixed ANDROID_ID set here is the userId the init_session event is checked against.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        MementoHelper.getInstance().init(RuntimeEnvironment.getApplication());
        Utils.saveFirstTimeAccess(RuntimeEnvironment.getApplication(), false);
        Users.registered("600000090", true);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        JsonObject start = sentEvent("init_session");
        assertEquals("device-1", start.get("userId").getAsString());
        assertEquals("600000090", start.getAsJsonObject("custom").getAsJsonObject("custom_data").get("msisdn").getAsString());

        main.pause().stop();
        // Advances the looper 15001 ms after stop; the end_session event is checked only after
        // this wait.
        Screens.idleFor(15001);
        JsonObject end = sentEvent("end_session");
        assertTrue(end.getAsJsonObject("custom").get("session_duration").getAsLong() > 0);
    }
}
