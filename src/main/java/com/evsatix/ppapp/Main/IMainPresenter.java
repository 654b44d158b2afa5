/*
 * Contract the main screen calls into: lifecycle and intent callbacks, drawer and menu selections,
 * back presses and the register request, each passed on so MainPresenter decides what the view
 * shows.
 */
package com.evsatix.ppapp.Main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public interface IMainPresenter {
    void start(Context ctx, Bundle savedInstanceState);

    void onStart();
    void onStop();
    void onNewIntent(Intent intent);

    void onSaveInstanceState(Bundle bundle);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNavigationDrawerItemSelected(int position, boolean initState);

    boolean onOptionsItemSelected(int itemId);

    void onBackPressed();

    void register();
}
