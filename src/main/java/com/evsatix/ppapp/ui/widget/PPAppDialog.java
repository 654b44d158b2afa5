/*
 * A two-button confirmation DialogFragment built from arguments: a message (as text or a string
 * resource), an optional title and a button count. onCreateDialog inflates the layout and fills it
 * from those arguments. A click on either button reports the fragment's tag to an optional
 * listener and then dismisses. The show and dismiss overrides keep a flag that records whether the
 * dialog was last shown or dismissed through them.
 */
package com.evsatix.ppapp.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evsatix.ppapp.R;

public class PPAppDialog extends DialogFragment {
    private static final String KEY_NUMBUTTONS = "num_buttons";
    private static final String DIALOG_TEXT = "dialog_text";
    private static final String DIALOG_TITLE = "dialog_title";
    private static final String DIALOG_TEXT_RES = "dialog_text_res";
    private onPPappDialogClickListener mListener;
    /**
     * The click handlers use this reference to reach the fragment's dialog, tag and dismiss.
     */
    private DialogFragment mDialog = this;

    /**
     * Changed only by the show and dismiss overrides below.
     */
    private boolean showed;
    public boolean isShowed() {
        return showed;
    }

    /**
     * Only the resource id is stored here. onCreateDialog turns it into text, because a fragment
     * cannot resolve resources before it is attached.
     */
    public static PPAppDialog newInstance(@StringRes int text, int buttons){
        PPAppDialog dialog = new PPAppDialog();
        Bundle args = new Bundle();
        args.putInt(DIALOG_TEXT_RES, text);
        args.putInt(KEY_NUMBUTTONS, buttons);
        dialog.setArguments(args);
        return dialog;
    }

    public static PPAppDialog newInstance(String dialogText, int buttons){
        PPAppDialog dialog = new PPAppDialog();
        Bundle args = new Bundle();
        args.putString(DIALOG_TEXT, dialogText);
        args.putInt(KEY_NUMBUTTONS, buttons);
        dialog.setArguments(args);
        return dialog;
    }

    public static PPAppDialog newInstance(String title, String message, int buttons) {
        PPAppDialog dialog = new PPAppDialog();
        Bundle args = new Bundle();
        args.putString(DIALOG_TEXT, message);
        args.putString(DIALOG_TITLE, title);
        args.putInt(KEY_NUMBUTTONS, buttons);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Reads the shown TextView once the view exists, otherwise the stored text argument. A
     * resource-only instance returns null until onCreateDialog has copied the text into its
     * arguments.
     */
    public String getMessage(){
        String s = null;
        if(isAdded() && getView() != null) {
            TextView dialogText = (TextView) getView().findViewById(R.id.dialogText);
            s = dialogText.getText().toString();
        }else if(getArguments()!= null && getArguments().containsKey(DIALOG_TEXT)){
            s = getArguments().getString(DIALOG_TEXT);
        }
        return s;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog, null);
        builder.setView(v);

        // Two buttons unless the arguments give a count.
        int numButtons = 2;
        if(getArguments() != null){
            if(getArguments().containsKey(DIALOG_TEXT_RES)){
                // The resolved string is written back under DIALOG_TEXT so that getMessage can
                // read it from the arguments later.
                getArguments().putString(DIALOG_TEXT, getString(getArguments().getInt(DIALOG_TEXT_RES)));
            }
            if(getArguments().containsKey(DIALOG_TEXT)){
                TextView dialogText =  (TextView) v.findViewById(R.id.dialogText);
                dialogText.setText(getArguments().getString(DIALOG_TEXT));
            }
            if(getArguments().containsKey(KEY_NUMBUTTONS)){
                numButtons = getArguments().getInt(KEY_NUMBUTTONS);
            }
            // Without a title the whole title area is hidden, not just left empty.
            if(getArguments().containsKey(DIALOG_TITLE)){
                v.findViewById(R.id.title_content).setVisibility(View.VISIBLE);
                TextView title =  (TextView) v.findViewById(R.id.dialog_title);
                title.setText(getArguments().getString(DIALOG_TITLE));
            }else{
                v.findViewById(R.id.title_content).setVisibility(View.GONE);
            }
        }

        final Button okBtn = (Button) v.findViewById(R.id.okBtn);
        final Button cancelBtn = (Button) v.findViewById(R.id.cancelBtn);

        // 1 shows only OK. 2 or more shows both buttons. 0 or a negative count leaves the layout's
        // own visibility.
        if(numButtons >=1){
            cancelBtn.setVisibility(View.GONE);
            okBtn.setVisibility(View.VISIBLE);
        }

        if(numButtons >=2){
            cancelBtn.setVisibility(View.VISIBLE);
            okBtn.setVisibility(View.VISIBLE);
        }

        // The listener is optional. The dialog always dismisses after the callback, so a listener
        // need not dismiss it.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null){
                    // The tag is the one passed to show, so one listener can tell several dialogs
                    // apart.
                    mListener.onDialogPositiveClick(mDialog.getDialog(), mDialog.getTag());
                }
                mDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null){
                    mListener.onDialogNegativeClick(mDialog.getDialog(),mDialog.getTag());
                }
                mDialog.dismiss();
            }
        });


        return builder.create();
    }

    public interface onPPappDialogClickListener {
        public void onDialogPositiveClick(DialogInterface dialog, String tag);
        public void onDialogNegativeClick(DialogInterface dialog, String tag);
    }

    public void setOnDialogClickListener(onPPappDialogClickListener listener){
        mListener = listener;
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Set before the superclass commits the fragment.
        showed = true;
        return super.show(transaction, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        showed = true;
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        // Cleared before the superclass removes the fragment.
        showed = false;
        super.dismiss();
    }

    @Override
    public void dismissAllowingStateLoss() {
        showed = false;
        super.dismissAllowingStateLoss();
    }
}
