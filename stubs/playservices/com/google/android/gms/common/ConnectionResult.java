/*
 * Stand-in for Google Play Services (not served by a registry): only the status code the SDK reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
