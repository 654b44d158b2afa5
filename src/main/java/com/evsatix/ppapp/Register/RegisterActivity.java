/*
 * Registration screen that collects a name, a phone, a province, a sympathizer or affiliated
 * choice and an affiliated number. The create button hands these to the presenter's
 * validateFields, and the presenter answers through showDialogMessage: an error dialog, or a
 * confirmation whose positive button calls register with the current field values. The presenter
 * then calls createUserSuccess to open account activation, or openMainActivity after anonymous
 * entry. The presenter is created lazily and its start and stop follow the activity's onStart and
 * onStop. The province spinner shows a placeholder until it is first touched, and that touch is
 * what marks a province as chosen.
 */
package com.evsatix.ppapp.Register;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.evsatix.ppapp.ActivateAccount.ActivateAccountActivity;
import com.evsatix.ppapp.BaseActivity;
import com.evsatix.ppapp.MainActivity;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.ui.common.ProgressFragment;
import com.evsatix.ppapp.ui.widget.PPAppDialog;

public class RegisterActivity extends BaseActivity implements IRegisterView {

    private IRegisterPresenter presenter;

    private String[] data;
    private boolean selected;
    private LayoutInflater mInflator;

    public void setPresenter(IRegisterPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Creates the default presenter on first use with this activity as its view; a presenter set
     * through setPresenter beforehand is used instead.
     */
    public IRegisterPresenter getPresenter() {
        if (presenter == null) {
            presenter = new RegisterPresenter<>(this, getApplicationContext());
        }
        return presenter;
    }

    /**
     * These accessors look the view up again on each call, so they work only after setContentView
     * in onCreate.
     */
    public Button createButton() {
        return (Button) findViewById(R.id.createButton);
    }
    public Button noRegisterButton() {
        return (Button) findViewById(R.id.noRegisterButton);
    }
    public TextView nameText() {
        return (TextView) findViewById(R.id.nameText);
    }

    public TextView phoneText() {
        return (TextView) findViewById(R.id.phoneText);
    }

    public Spinner stateSpinner() {
        return (Spinner) findViewById(R.id.stateSpinner);
    }

    public RadioButton isAffiliatedRadioButton() {
        return (RadioButton) findViewById(R.id.isAffiliatedRadio);
    }

    public RadioButton isSympathizerRadioButton() {
        return (RadioButton) findViewById(R.id.isSympathizerRadio);
    }

    public TextView affiliatedIdText() { return (TextView) findViewById(R.id.affiliatedIdText); }

    /* Activity methods */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        // Starts with no province chosen, so the spinner shows its placeholder; data must be
        // loaded before the adapter is attached because getCount reads data.length.
        selected = false;
        data = getResources().getStringArray(R.array.provincias);
        stateSpinner().setAdapter(typeSpinnerAdapter);
        stateSpinner().setOnTouchListener(typeSpinnerTouchListener);
        mInflator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        createButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected flag is passed separately because getSelectedItem still returns a
                // real province while the placeholder is showing: before any touch it returns
                // data[0], and the presenter then rejects the form with its state error.
                getPresenter().validateFields(
                        nameText().getText().toString(),
                        phoneText().getText().toString(),
                        stateSpinner().getSelectedItem().toString(),
                        selected,
                        isSympathizerRadioButton().isChecked(),
                        isAffiliatedRadioButton().isChecked(),
                        affiliatedIdText().getText().toString());
            }
        });
        noRegisterButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Anonymous entry uses a fixed name from resources and no phone number.
                getPresenter().onAnonymousAccess(getString(R.string.anonymous_name_access), null);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress fragment, found by its class-name tag, is attached,
        // so the screen cannot be left during a pending request.
        if (getSupportFragmentManager().findFragmentByTag(ProgressFragment.class.getName()) == null) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        getPresenter().start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getPresenter().stop();
    }

    /* Activity methods */

    /* IAsynchronousView methods */

    ProgressFragment progress;

    @Override
    public void showProgress() {
        // One ProgressFragment is reused, added under its class name as tag so onBackPressed can
        // detect it.
        if (progress == null)
            progress = new ProgressFragment();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, progress, ProgressFragment.class.getName()).commit();
    }

    @Override
    public void hideProgress() {
        // Does nothing if progress was never shown.
        if (progress != null)
            getSupportFragmentManager().beginTransaction().remove(progress).commit();
    }

    @Override
    public void showErrorMessage(@StringRes int message) {
        Log.i("ERROR", "ERROR");
    }
    /* IAsynchronousView methods */

    @Override
    public void createUserSuccess() {
        launchActivateAccountActivity();
    }

    @Override
    public void openMainActivity() {
        launchMainActivity();
    }

    private void launchMainActivity() {
        Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
        startActivity(intent);
    }

    private void launchActivateAccountActivity() {
        Intent intent = new Intent(RegisterActivity.this, ActivateAccountActivity.class);
        startActivity(intent);
    }

    @Override
    public void showDialogMessage(String message, boolean isError) {
        // Errors get a single-button dialog with no listener; otherwise a titled two-button
        // confirmation is shown.
        int buttonCount = isError ? 1 : 2;
        if (isError) {
            PPAppDialog dialog = PPAppDialog.newInstance(message, buttonCount);
            dialog.setCancelable(false);
            dialog.setOnDialogClickListener(null);
            dialog.show(getSupportFragmentManager(), "a");
        } else {
            PPAppDialog dialog = PPAppDialog.newInstance("Confirma tus datos", message, buttonCount);
            dialog.setCancelable(false);
            dialog.setOnDialogClickListener(new PPAppDialog.onPPappDialogClickListener() {
                @Override
                public void onDialogPositiveClick(DialogInterface dialog, String id) {
                    // Confirming reads the form again and starts registration; the negative button
                    // does nothing, leaving the form as it is.
                    getPresenter().register(nameText().getText().toString(),
                                phoneText().getText().toString(),
                                stateSpinner().getSelectedItem().toString(),
                                isSympathizerRadioButton().isChecked(),
                                isAffiliatedRadioButton().isChecked(),
                                affiliatedIdText().getText().toString());
                }
                @Override
                public void onDialogNegativeClick(DialogInterface dialog, String id) {

                }
            });
            dialog.show(getSupportFragmentManager(), "a");
        }
    }

    @Override
    public void showDialogMessage(@StringRes int message, boolean isError) {
        // Resolves the resource to text and reuses the String overload, so both paths share the
        // same dialog logic.
        String messageString = getString(message);
        showDialogMessage(messageString, isError);
    }

    public void onRadioButtonClicked(View view) {
        // Visibility defaults to GONE, so only a checked affiliated button shows the number field;
        // for example, checking affiliated sets VISIBLE, while checking sympathizer hides the
        // field and clears it, so register then receives an empty number.
        boolean checked = ((RadioButton) view).isChecked();

        int visibility = View.GONE;
        switch(view.getId()) {
            case R.id.isSympathizerRadio:
                if (checked){
                    visibility = View.GONE;
                    affiliatedIdText().setText("");
                }
                break;
            case R.id.isAffiliatedRadio:
                if (checked)
                    visibility = View.VISIBLE;
                break;
        }
        affiliatedIdText().setVisibility(visibility);
    }

    /** Shows a placeholder in the spinner until the user touches it */
    private SpinnerAdapter typeSpinnerAdapter = new BaseAdapter() {
        private TextView text;
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) convertView = mInflator.inflate(R.layout.spinner_item, null);
            text = (TextView) convertView.findViewById(android.R.id.text1);

            if(!selected){
                text.setText(getText(R.string.state));
                text.setTextColor(getResources().getColor(R.color.spinner_dropdown_item_text_color));
            }
            else {
                text.setText(data[position]);
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return data[position];
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) convertView = mInflator.inflate(R.layout.spinner_dropdown_item, null);
            text = (TextView) convertView.findViewById(android.R.id.text1);
            text.setText(data[position]);
            return convertView;
        }

    };
    /**
     * The first touch marks a province as chosen and redraws the closed view with the real item;
     * returning false lets the spinner still handle the touch and open its list.
     */
    private View.OnTouchListener typeSpinnerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            selected = true;
            ((BaseAdapter)typeSpinnerAdapter).notifyDataSetChanged();
            return false;
        }
    };
}
