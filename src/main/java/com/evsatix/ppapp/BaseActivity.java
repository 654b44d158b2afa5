package com.evsatix.ppapp;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import com.evsatix.ppapp.MementoUtils.MementoHelper;
import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Repository.UserRepository;

/**
 * Base of the app's screens: each visible screen counts in the analytics session, which the events
 * controller opens with the first one and closes when none is back within its timeout. The app's
 * fragments start screens through their activity, so the one shown in R.id.container gets their
 * results from here.
 */
public class BaseActivity extends ActionBarActivity {

    @Override
    protected void onStart() {
        super.onStart();
        MementoHelper.getInstance().sendStartSessionEvent(storedPhone());
    }

    @Override
    protected void onStop() {
        super.onStop();
        MementoHelper.getInstance().sendCloseSessionEvent(storedPhone());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        if (shown != null) {
            shown.onActivityResult(requestCode, resultCode, data);
        }
    }

    private String storedPhone() {
        User user = new UserRepository(this).findOne();
        return user == null ? null : user.getPhone();
    }
}
