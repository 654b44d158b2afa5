/*
 * Inflates the progress layout and, when built through newInstance, writes the given message into
 * its progress text view.
 */
package com.evsatix.ppapp.ui.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsatix.ppapp.R;

/**
 * Progress overlay laid over a screen while work runs, with an optional message.
 */
public class ProgressFragment extends Fragment {
    /**
     * Bundle key that newInstance and onCreateView share; both must use the same key or the
     * message never reaches the view.
     */
    private static final String EXTRA_MESSAGE = "progress_message";

    /**
     * Empty public constructor lets the framework re-create the fragment, and the message survives
     * that because it travels in the arguments Bundle.
     */
    public ProgressFragment() {
    }

    public static ProgressFragment newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(EXTRA_MESSAGE, message);
        ProgressFragment fragment = new ProgressFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_progress, container, false);
        // A fragment made with the plain constructor has no arguments, so the layout's own text is
        // kept.
        if (getArguments() != null) {
            ((TextView) view.findViewById(R.id.progressMessage)).setText(getArguments().getString(EXTRA_MESSAGE));
        }
        return view;
    }
}
