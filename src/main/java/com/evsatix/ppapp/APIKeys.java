package com.evsatix.ppapp;

/**
 * Keys of the outside services and the extra that carries the Twitter login URL between screens.
 */
public class APIKeys {
    public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    public static final String WEBAPI_ZED_PARTNER = "YOUR_WEBAPI_ZED_PARTNER";
    public static final String WEBAPI_ZED_ACCESS = "YOUR_WEBAPI_ZED_ACCESS";

    public static final String EXTRA_KEY_TWITTER_LOGIN = "extra_twitter_login";
}
