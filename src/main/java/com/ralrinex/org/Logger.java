package com.ralrinex.org;

import android.util.Log;

/**
 * 
 * Our own logger class
 * Use this instead of Log when you do not want to show logs in production
 * 
 *
 */
public class Logger {

    /**
     * Logging is on by default; the switch is process-wide and covers only calls made through this
     * class, not direct Log calls.
     */
    private static boolean logsEnabled = true;

    /**
     * Enable all logs in this static class
     */
    public static void enableLogs(){
        // Affects all logs sent later through this class from any thread or caller.
        logsEnabled = true;
    }
    
    /**
     * Disable all logs in this static class
     */
    public static void disableLogs(){
        logsEnabled = false;
    }

    /* Console logs related */
    
    /**
     * Send a DEBUG log message.
     * @param tag
     * @param message
     */
    public static void d (String tag , String message){

        if (logsEnabled) {
            Log.d(tag, message);
        }
    }
    
    /**
     * Send an ERROR log message.
     * @param tag
     * @param message
     */
    public static void e (String tag , String message){

        if (logsEnabled) {
            Log.e(tag, message);
        }
    }
    
    /**
     * Send an INFO log message.
     * @param tag
     * @param message
     */
    public static void i (String tag , String message){

        if (logsEnabled) {
            Log.i(tag, message);
        }
    }
    
    /**
     * Send an VERBOSE log message.
     * @param tag
     * @param message
     */
    public static void v (String tag , String message){

        if (logsEnabled) {
            Log.v(tag, message);
        }
    }

    /**
     * Send an WARNING log message.
     * @param tag
     * @param message
     */
    public static void w (String tag , String message){

        if (logsEnabled) {
            Log.w(tag, message);
        }
    }
}
