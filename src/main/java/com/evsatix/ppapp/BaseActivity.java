package com.evsatix.ppapp;

import android.support.v7.app.ActionBarActivity;

import com.evsatix.ppapp.MementoUtils.MementoHelper;
import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Repository.UserRepository;

/**
 * Base of the app's screens: each visible screen counts in the analytics session, which the events
 * controller opens with the first one and closes when none is back within its timeout.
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

    private String storedPhone() {
        User user = new UserRepository(this).findOne();
        return user == null ? null : user.getPhone();
    }
}
