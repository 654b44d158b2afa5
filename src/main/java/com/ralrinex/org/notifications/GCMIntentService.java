/*
 * An IntentService that turns incoming GCM intents into broadcasts delivered only within this app.
 * onHandleIntent maps the action to a suffix on the intent's package name, copies the extras and
 * restricts delivery to this package. It then releases the wake lock held through GCMReceiver. The
 * no-argument constructor names the worker thread after Ralrinex's sender id, which registration
 * sets beforehand.
 */
package com.ralrinex.org.notifications;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralrinex.org.Ralrinex;

public class GCMIntentService extends IntentService {
    
     public static String TAG = "GCMIntentService";
     private Activity mActivity;

 
     public GCMIntentService(String senderId, Activity activity) {
          super(senderId);
          Log.d(TAG, senderId);
          mActivity = activity;
     }

     
    public GCMIntentService(String senderId) {
          super(senderId);
          Log.d(TAG, senderId);

     }

     public GCMIntentService() {
         super(Ralrinex.getSenderId());
    }

	@Override
     protected void onHandleIntent(Intent intent) {
          Bundle extras = intent.getExtras();
          GoogleCloudMessaging.getInstance(this);
          
         String messageType = intent.getAction() ;

          Intent handleIntent;
         if ("com.google.android.c2dm.intent.REGISTRATION".equals(messageType))
         {
        	 // Broadcast actions are the intent's package plus a fixed suffix, so receivers must
        	 // listen for names such as <package>.GCMRegistered.
        	 handleIntent = new Intent(intent.getPackage()+".GCMRegistered");
         }
         else if ("com.google.android.c2dm.intent.RECEIVE".equals(messageType))
         {
        	 handleIntent = new Intent(intent.getPackage()+".GCMMessage");
         }
         else  if ("com.google.android.c2dm.intent.UNREGISTERED".equals(messageType))
         {
        	 handleIntent = new Intent(intent.getPackage()+".GCMUnregistered");         	   
         }
         else{
        	 // Any other action, including a null one, is reported as GCMError.
        	 handleIntent = new Intent(intent.getPackage()+".GCMError");
         }        
         
       	 // All extras of the incoming intent are forwarded unchanged to the broadcast, which only
       	 // this app receives.
       	 handleIntent.putExtras(extras);    
       	 handleIntent.setPackage(getPackageName());

       	 sendBroadcast (handleIntent);  

          // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMReceiver.completeWakefulIntent( intent);              
     }

}
