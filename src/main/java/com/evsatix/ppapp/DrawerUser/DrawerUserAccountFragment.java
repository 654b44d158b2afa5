package com.evsatix.ppapp.DrawerUser;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.Utils;

/**
 * Drawer header with the user's name, phone and Twitter account.
 */
public class DrawerUserAccountFragment extends Fragment {
    private static final String EXTRA_USER = "extra_user";

    public static DrawerUserAccountFragment newInstance(User user) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_USER, user);
        DrawerUserAccountFragment fragment = new DrawerUserAccountFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer_user, container, false);
        User user = getArguments() == null ? null : (User) getArguments().getParcelable(EXTRA_USER);
        if (user == null) {
            user = new User();
        }
        ((TextView) view.findViewById(R.id.userName)).setText(user.getName());
        ((TextView) view.findViewById(R.id.userPhone)).setText(user.isAnonymous() ? "" : user.getPhone());
        boolean connected = Utils.isValidString(user.getTwitter_screenName());
        ((TextView) view.findViewById(R.id.userTwitter)).setText(connected ? "@" + user.getTwitter_screenName() : getString(R.string.twitter_account_none));
        return view;
    }
}
