/*
 * Schedules a repeating alarm that broadcasts a randomly generated test Action to
 * NotificationsReceiver. scheduleThis cancels any earlier alarm, builds an intent with action
 * package name + ".GCMMessage", a "test" flag and the action's JSON under "custom", wraps it in a
 * PendingIntent whose request code is INTENT_ACTION.hashCode(), and sets an RTC_WAKEUP repeating
 * alarm. unscheduleThis rebuilds the same intent without extras to find and cancel that alarm, and
 * onHandleIntent just logs and cancels it.
 */
package com.evsatix.ppapp;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evsatix.ppapp.Model.Entity.Action;
import com.evsatix.ppapp.Notifications.NotificationsReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class TweetActionGeneratorService extends IntentService {

    public static final String INTENT_ACTION = "es.pp.social.GCMMessage";

    public TweetActionGeneratorService() {
        super("TweetActionGeneratorService");
    }

    public TweetActionGeneratorService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("TweetActionGenerator", "Service started...");
        // Runs on the IntentService worker thread; the only effect is cancelling the alarm.
        unscheduleThis(getApplicationContext());
    }

    public static void scheduleThis(Context context) {

        // Cancelling first keeps at most one alarm for this PendingIntent.
        unscheduleThis(context);

        Log.d("TweetActionGenerator", "Scheduling next launch...");

        Intent intent = new Intent(context, NotificationsReceiver.class);
        intent.setAction(context.getPackageName() + ".GCMMessage");
        intent.putExtra("test", true);
        // The action is generated once per scheduling. Each repeat of the alarm broadcasts these
        // same extras until scheduleThis runs again.
        Action testAction = TweetActionGeneratorService.generateRandomAction();
        intent.putExtra("custom", testAction.toJSON().toString());

        // PendingIntent matching ignores extras but uses component, action and request code, so
        // unscheduleThis finds this alarm. FLAG_UPDATE_CURRENT replaces the stored extras with the
        // new ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, INTENT_ACTION.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long when = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        // 5 * 60 * 1000 = 300000 ms, so the first alarm is due five minutes from now.
        calendar.setTimeInMillis(when + 5 * 60 * 1000);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Inexact repeating lets the system shift and batch deliveries, so the five-minute
        // interval is approximate; RTC_WAKEUP wakes the device.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                5 * 60 * 1000, // Every 5 mins
                pendingIntent);
    }

    public static void unscheduleThis(Context context) {

        Intent intent = new Intent(context, NotificationsReceiver.class);
        intent.setAction(context.getPackageName() + ".GCMMessage");

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, in which case there
        // is nothing to cancel.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, INTENT_ACTION.hashCode(), intent, PendingIntent.FLAG_NO_CREATE);

        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    // Random action generator for testing
    public static Action generateRandomAction() {

        // Each field below is drawn independently from these sample lists, each draw with a new
        // Random.
        ArrayList<String> campaignNameList = new ArrayList<>();
        campaignNameList.add("Este es el nombre de la campanya");
        campaignNameList.add("Trabajar. Hacer. Crecer");
        campaignNameList.add("Yoquese equisde equisde");
        campaignNameList.add("Bla bla bla");

        List<String> contentList = new ArrayList<>();
        contentList.add("Este es nuestro programa marco autonomico para las elecciones ");
        contentList.add("Los militantes del PP pueden estar tranquilos:");
        contentList.add("Sigue toda la actualidad de nuestros candidatos ");
        contentList.add("Garantizamos que nadie pueda volver a congelar las pensiones  #TrabajarHacerCrecer");
        contentList.add("El #turismo crea uno de cada 7 nuevos ");

        List<Long> tweetIdList = new ArrayList<>();
        tweetIdList.add(588642219663437824L);
        tweetIdList.add(588641829236641792L);
        tweetIdList.add(588641043190525952L);

        List<Integer> actionTypeList = new ArrayList<>();
        actionTypeList.add(1);
        actionTypeList.add(3);
        actionTypeList.add(0);
        actionTypeList.add(2);

        Action action = new Action();
        // Campaign and action ids come from currentTimeMillis, so two calls within the same
        // millisecond get equal ids.
        action.setActionId("actionid_" + System.currentTimeMillis());

        int campaignIndex = new Random().nextInt(campaignNameList.size());
        action.setCampaignName(campaignNameList.get(campaignIndex));

        action.setStatus(0);
        action.setCampaignId("campaignid_" + System.currentTimeMillis());

        int actionTypeIndex = new Random().nextInt(actionTypeList.size());
        action.setType(actionTypeList.get(actionTypeIndex));

        int contentIndex = new Random().nextInt(contentList.size());
        action.getData().setContent(contentList.get(contentIndex));

        int tweetIdIndex = new Random().nextInt(tweetIdList.size());
        action.getData().setId(tweetIdList.get(tweetIdIndex));

        // Screen name is set to an empty string.
        action.getData().setScreenName("");

        Calendar cal = Calendar.getInstance();
        // Calendar is lenient by default, so an hour past 23 rolls into the next day: 21 + 5 = 26
        // becomes 02 the following day.
        cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 5);

        action.setExpirationDate(cal.getTime());
        // Stored in epoch milliseconds.
        action.setReceivedAt(System.currentTimeMillis());

        return action;
    }

}
