/*
 * Runs the account activation screen. The activate button passes the typed code to the presenter's
 * checkPin, and the resend button asks it to send a new validation SMS. The presenter answers
 * through the IActivateAccountView methods: it shows or hides a progress fragment, fills in the
 * code field, shows error dialogs, or starts the next activity and finishes this one. Finishing or
 * destroying the activity stops the presenter, which unregisters it from the event bus and drops
 * its pending delayed work.
 */
package com.evsatix.ppapp.ActivateAccount;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evsatix.ppapp.MainActivity;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.ui.common.ProgressFragment;
import com.evsatix.ppapp.ui.widget.PPAppDialog;

public class ActivateAccountActivity extends ActionBarActivity implements IActivateAccountView {

    /**
     * Assigned at the end of onCreate; getPresenter creates one on demand while it is still null.
     */
    private IActivateAccountPresenter presenter;

    public void setPresenter(IActivateAccountPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Creates the presenter lazily, with this activity as both context and view. Each presenter
     * registers itself on the event bus when constructed.
     */
    public IActivateAccountPresenter getPresenter() {
        if ( presenter == null) {
            presenter = new ActivateAccountPresenter<>(this, this);
        }
        return presenter;
    }

    /**
     * Looks the view up again on each call instead of caching it, so it only returns a widget
     * after setContentView has run in onCreate.
     */
    public Button activeAccountButton() {
        return (Button) findViewById(R.id.activeAccountButton);
    }

    public Button resendSMSButton() {
        return (Button) findViewById(R.id.resendSMSBtn);
    }

    public TextView activateCodeText() {
        return (TextView) findViewById(R.id.activateCodeText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_account);

        activeAccountButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the field's current text at click time, so a code filled in by setPinCode
                // is what gets checked.
                getPresenter().checkPin(activateCodeText().getText().toString());
            }
        });

        resendSMSButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the fixed sender name; the presenter falls back to the same value when
                // the sender is null, empty or "null".
                getPresenter().sendValidationMessage("PPaPP");
            }
        });

        // Built after the listeners are set; the listeners go through getPresenter, so clicks
        // reach this instance.
        presenter = new ActivateAccountPresenter<>(this, this);
    }

    @Override
    public void finish () {
        // Stops the presenter before the activity finishes, so no bus event or delayed progress
        // callback reaches a closing screen.
        getPresenter().stop();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Destroyed without finish, e.g. when recreated: finish has not stopped the presenter.
        if (!isFinishing()) getPresenter().stop();
        super.onDestroy();
    }

    private void launchMainActivity () {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        // Finishing removes the activation screen from the back stack, so Back from the main
        // screen does not return here.
        finish();
    }

    /**
     * Shows a non-cancelable dialog with a text message; both button callbacks do nothing.
     */
    public void showDialogMessage (String error) {
        PPAppDialog dialog = PPAppDialog.newInstance(error, 1);
        dialog.setCancelable(false);
        dialog.setOnDialogClickListener(new PPAppDialog.onPPappDialogClickListener() {
            @Override
            public void onDialogPositiveClick(DialogInterface dialog, String tag) {
                // Do nothing
            }

            @Override
            public void onDialogNegativeClick(DialogInterface dialog, String tag) {
                // Do nothing
            }
        });

        dialog.show(getSupportFragmentManager(), "a");
    }

    @Override
    public void checkPinSuccess() {
        launchMainActivity();
    }

    @Override
    public void checkPinError() {
        // Resolves the resource to text and uses the String overload of showDialogMessage.
        showDialogMessage(getString(R.string.pin_error));
    }

    @Override
    public void setPinCode(String pinCode) {
        activateCodeText().setText(pinCode);
    }

    @Override
    public void showProgressDialog(boolean show) {
        // Hiding looks the fragment up by its class-name tag and removes it only if found, so
        // hiding when nothing is shown does nothing. Each show call adds another fragment under
        // the same tag.
        if (!show) {
            if (getSupportFragmentManager().findFragmentByTag(ProgressFragment.class.getName()) != null) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag(ProgressFragment.class.getName())).commit();
            }
        } else {
            // Adds the fragment over android.R.id.content, the activity's root content view.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ProgressFragment(), ProgressFragment.class.getName()).commit();
        }
    }

    @Override
    public void launchActivity(Class activityClass, Bundle extras) {
        Intent intent = new Intent(this, activityClass);
        // Extras are copied into the intent before the target starts; this screen then finishes.
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    @Override
    public void showDialogMessage(@StringRes int error, boolean exclamation) {
        // Builds the dialog from a string resource id and makes it non-cancelable; no click
        // listener is set.
        PPAppDialog dialog = PPAppDialog.newInstance(error, 1);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "a");
    }
}
