/*
 * Shows a two-page tutorial in a ViewPager, with a row of page-indicator buttons and left, right
 * and close buttons. onAttach stores the host activity as the close callback, and onCreateView
 * inflates the layout. onActivityCreated then runs init to fill the pager, and wires the buttons
 * after that. The page-change listener keeps the indicator for the current page disabled, which
 * relies on the buttons row having one child per page, in page order. View lookups that check
 * attachment throw when the fragment is detached, and their callers catch and print the exception.
 */
package com.evsatix.ppapp.Tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evsatix.ppapp.R;

import java.util.List;
import java.util.Vector;

public class TutorialFragment extends Fragment {
    /**
     * Remembers the previously selected page so that each selection disables the new page's
     * indicator and re-enables the old one; for example, moving from page 0 to page 1 disables
     * child 1 and enables child 0.
     */
    private ViewPager.OnPageChangeListener viewPagerChangeListener = new ViewPager.OnPageChangeListener() {
        // Starts at 0 to match init, which disables child 0 before any page has been selected.
        int lastPage = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // getButtons throws when the view is detached, and getChildAt gives null for an index
            // past the last child; either case lands in the catch and stops the indicator update.
            try {
                ((ImageButton)getButtons().getChildAt(position)).setEnabled(false);
                ((ImageButton)getButtons().getChildAt(lastPage)).setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Updated even when the indicator update failed, so the next selection re-enables this
            // page's button.
            lastPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private PagerAdapter mPagerAdapter;
    private ITutorialFragmentCallbacks callbacks;

    /**
     * Serves a fixed list of page fragments by index; getCount is the list size, so the pager
     * shows the two pages built in init.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }

    /**
     * Throws rather than returning null when the fragment is not added or has no view, so every
     * caller must catch.
     */
    public ViewPager getTutorialViewPager() throws Exception {
        if (!isAdded() || getView() == null) {
            throw new Exception("View not attached");
        }
        return (ViewPager) getView().findViewById(R.id.tutorialViewPager);
    }

    public PagerAdapter getPagerAdapter() {
        return mPagerAdapter;
    }

    public LinearLayout getButtons() throws Exception {
        if (!isAdded() || getView() == null) {
            throw new Exception("View not attached");
        }
        return (LinearLayout) getView().findViewById(R.id.buttons);
    }

    /**
     * Unlike getButtons, these three lookups do no attachment check; they are called only from
     * onActivityCreated, after onCreateView has produced the view.
     */
    public ImageButton getButtonLeft() {
        return (ImageButton) getView().findViewById(R.id.left_button);
    }

    public ImageButton getButtonRight() {
        return (ImageButton) getView().findViewById(R.id.right_button);
    }

    public ImageButton getButtonClose() {
        return (ImageButton) getView().findViewById(R.id.close_button);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView because getView only returns the inflated layout
        // after onCreateView has returned.
        init();

        getButtonLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Left always jumps to the first page and right to the second, with smooth
                    // scrolling, instead of stepping one page at a time.
                    getTutorialViewPager().setCurrentItem(0, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        getButtonRight().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getTutorialViewPager().setCurrentItem(1, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        getButtonClose().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // callbacks is set in onAttach, which runs before onActivityCreated wires this
                // listener.
                callbacks.onCloseButtonClicked();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Rejects any host that does not implement ITutorialFragmentCallbacks, so the close
        // listener always has a callback to call.
        if (!(activity instanceof ITutorialFragmentCallbacks)) {
            throw new ClassCastException();
        }

        this.callbacks = (ITutorialFragmentCallbacks)activity;
    }

    private void init() {
        try {
            //Initialize the pager
            List<Fragment> fragments = new Vector<>();
            fragments.add(Fragment.instantiate(getActivity(), TutorialPageOneFragment.class.getName()));
            fragments.add(Fragment.instantiate(getActivity(), TutorialPageTwoFragment.class.getName()));
            // Uses the child fragment manager so the page fragments are nested under this fragment
            // rather than under the activity.
            this.mPagerAdapter = new PagerAdapter(this.getChildFragmentManager(), fragments);

            ((ImageButton)getButtons().getChildAt(0)).setEnabled(false);
            // The listener is registered before the adapter is set, and indicator 0 has already
            // been disabled to match lastPage's starting value.
            getTutorialViewPager().setOnPageChangeListener(viewPagerChangeListener);
            getTutorialViewPager().setAdapter(getPagerAdapter());

        } catch (Exception e) {
            // Any failure here, such as a detached view, leaves the pager without an adapter and
            // is only printed.
            e.printStackTrace();
        }
    }

    public interface ITutorialFragmentCallbacks {
        void onCloseButtonClicked();
    }
}
