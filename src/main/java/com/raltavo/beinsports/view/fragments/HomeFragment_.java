/*
 * Binds the home screen's views, wires its three footer buttons and starts the match pager.
 * onCreate registers the fragment with its own injector, onCreateView inflates
 * R.layout.fragment_home unless the parent supplies a view, and onViewCreated hands the fragment
 * to the injector as a view finder; onViewChanged then looks up each view through findViewById on
 * the saved root. Each button logs an analytics event and asks the host activity to switch
 * screens, while its touch listener swaps icon, label colour and background for a pressed look.
 * onDestroyView drops the view references, including the static pager shared with HomeFragment.
 */
package com.raltavo.beinsports.view.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.view.component.CirclePageIndicator;

import unnamed.FragmentInjector;
import unnamed.HostActivity;
import unnamed.InjectionTarget;
import unnamed.MatchPagerAdapter;
import unnamed.SessionStore;
import unnamed.ViewFinder;

public final class HomeFragment_ extends HomeFragment
    implements ViewFinder, InjectionTarget
{

    private final FragmentInjector injector = new FragmentInjector();
    private View rootView;

    public HomeFragment_()
    {
    }

    @Override
    public final void onViewChanged(ViewFinder viewfinder)
    {
        // Assigns the static pager that autoSlideTask reads; each lookup yields null if rootView
        // is not yet set.
        viewPager = (ViewPager)viewfinder.findViewById(R.id.viewpager);
        pageIndicator = (CirclePageIndicator)viewfinder.findViewById(R.id.indicator);
        smartphoneButtons = (LinearLayout)viewfinder.findViewById(R.id.butonera_smartphone);
        channelsButton = (RelativeLayout)viewfinder.findViewById(R.id.channels);
        channelsIcon = (ImageView)viewfinder.findViewById(R.id.bt_channels);
        channelsIconHover = (ImageView)viewfinder.findViewById(R.id.bt_channels_hover);
        channelsLabel = (TextView)viewfinder.findViewById(R.id.bt_channels_txt);
        otherLivesButton = (RelativeLayout)viewfinder.findViewById(R.id.otherlives);
        otherLivesIcon = (ImageView)viewfinder.findViewById(R.id.bt_otherlives);
        otherLivesIconHover = (ImageView)viewfinder.findViewById(R.id.bt_otherlives_hover);
        otherLivesLabel = (TextView)viewfinder.findViewById(R.id.bt_otherlives_txt);
        scheduleButton = (RelativeLayout)viewfinder.findViewById(R.id.schedule);
        scheduleIcon = (ImageView)viewfinder.findViewById(R.id.bt_schedule);
        scheduleIconHover = (ImageView)viewfinder.findViewById(R.id.bt_schedule_hover);
        scheduleLabel = (TextView)viewfinder.findViewById(R.id.bt_schedule_txt);
        // Each button is wired only if the layout has it; the listeners read the fields when
        // events arrive, not when they are created.
        if(channelsButton != null)
        {
            channelsButton.setOnClickListener(new View.OnClickListener() {

                public final void onClick(View view)
                {
                    // analytics is read at click time; it is assigned further down in
                    // onViewChanged.
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "openChannels");
                    bundle.putString("label", "openChannels");
                    // The event is logged first, then the host activity, cast to HostActivity, is
                    // asked for the channels screen.
                    analytics.logEvent("home_button_channels_open", bundle);
                    ((HostActivity)getActivity()).goToChannels();
                }

            });
            channelsButton.setOnTouchListener(new View.OnTouchListener() {

                public final boolean onTouch(View view, MotionEvent motionevent)
                {
                    // Action 0 is ACTION_DOWN: show the hover icon and pressed label colour,
                    // highlight this button and clear the other two backgrounds so only one looks
                    // held.
                    if (motionevent.getAction() == 0)
                    {
                        channelsIcon.setVisibility(View.INVISIBLE);
                        channelsIconHover.setVisibility(View.VISIBLE);
                        channelsLabel.setTextColor(getResources().getColor(R.color.home_footer_text_pressed));
                        channelsButton.setBackgroundColor(getResources().getColor(R.color.talbet_toolbar_hold));
                        otherLivesButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        scheduleButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    } else
                    if (motionevent.getAction() == 1 || motionevent.getAction() == 3)
                    {
                        // Action 1 is ACTION_UP and 3 ACTION_CANCEL: back to the normal icon,
                        // white label and transparent background.
                        channelsIcon.setVisibility(View.VISIBLE);
                        channelsIconHover.setVisibility(View.INVISIBLE);
                        channelsLabel.setTextColor(getResources().getColor(android.R.color.white));
                        channelsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }
                    // Returning false leaves the event unconsumed, so the view still delivers the
                    // click handled by the click listener.
                    return false;
                }

            });
        }
        if(otherLivesButton != null)
        {
            otherLivesButton.setOnClickListener(new View.OnClickListener() {

                public final void onClick(View view)
                {
                    // Same pattern as the channels button, moving to the other-lives screen
                    // through goToMoreLives.
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "openbeinMax");
                    bundle.putString("label", "openbeinMax");
                    analytics.logEvent("home_button_beinMax_open", bundle);
                    ((HostActivity)getActivity()).goToMoreLives();
                }

            });
            otherLivesButton.setOnTouchListener(new View.OnTouchListener() {

                public final boolean onTouch(View view, MotionEvent motionevent)
                {
                    // Press highlights this button and clears the channels and schedule
                    // backgrounds; release or cancel (actions 1 and 3) restores only this button's
                    // icon, background and white label.
                    if (motionevent.getAction() == 0)
                    {
                        otherLivesIcon.setVisibility(View.INVISIBLE);
                        otherLivesIconHover.setVisibility(View.VISIBLE);
                        otherLivesButton.setBackgroundColor(getResources().getColor(R.color.talbet_toolbar_hold));
                        otherLivesLabel.setTextColor(getResources().getColor(R.color.home_footer_text_pressed));
                        channelsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        scheduleButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    } else
                    if (motionevent.getAction() == 1 || motionevent.getAction() == 3)
                    {
                        otherLivesIcon.setVisibility(View.VISIBLE);
                        otherLivesIconHover.setVisibility(View.INVISIBLE);
                        otherLivesButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        otherLivesLabel.setTextColor(getResources().getColor(android.R.color.white));
                    }
                    return false;
                }

            });
        }
        if(scheduleButton != null)
        {
            scheduleButton.setOnClickListener(new View.OnClickListener() {

                public final void onClick(View view)
                {
                    // Logs the guide event and asks the host for the schedule screen.
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "openGuide");
                    bundle.putString("label", "openGuide");
                    analytics.logEvent("home_button_guide_open", bundle);
                    ((HostActivity)getActivity()).goToSchedule();
                }

            });
            scheduleButton.setOnTouchListener(new View.OnTouchListener() {

                public final boolean onTouch(View view, MotionEvent motionevent)
                {
                    // Press and release handling mirrors the other two buttons, with the schedule
                    // views as the highlighted ones.
                    if (motionevent.getAction() == 0)
                    {
                        scheduleIcon.setVisibility(View.INVISIBLE);
                        scheduleIconHover.setVisibility(View.VISIBLE);
                        scheduleButton.setBackgroundColor(getResources().getColor(R.color.talbet_toolbar_hold));
                        scheduleLabel.setTextColor(getResources().getColor(R.color.home_footer_text_pressed));
                        channelsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        otherLivesButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    } else
                    if (motionevent.getAction() == 1 || motionevent.getAction() == 3)
                    {
                        scheduleIcon.setVisibility(View.VISIBLE);
                        scheduleIconHover.setVisibility(View.INVISIBLE);
                        scheduleButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        scheduleLabel.setTextColor(getResources().getColor(android.R.color.white));
                    }
                    return false;
                }

            });
        }
        if(viewPager != null)
        {
            // A touch on the pager cancels the pending slide, which is posted again only in
            // onResume; because stopAutoSlide returns false, the pager still gets the touch and
            // can be swiped.
            viewPager.setOnTouchListener(new View.OnTouchListener() {

                public final boolean onTouch(View view, MotionEvent motionevent)
                {
                    return HomeFragment.stopAutoSlide();
                }

            });
        }
        analytics = FirebaseAnalytics.getInstance(getActivity());
        // Records this fragment as the current one in SessionStore, which LoginFragment queries
        // through getFragment().
        SessionStore.setFragment(this);
        // With youboraEnabled the toolbar shows the home title; otherwise the screen is locked to
        // portrait (orientation 1), the toolbar is shown untitled and the smartphone button row
        // becomes visible.
        if (SessionStore.youboraEnabled)
        {
            ((HostActivity)getActivity()).setToolbarTitle(getString(R.string.menu_home));
            ((HostActivity)getActivity()).showToolbar();
        } else
        {
            if (getActivity() != null)
            {
                getActivity().setRequestedOrientation(1);
            }
            ((HostActivity)getActivity()).getToolbar().setVisibility(View.VISIBLE);
            smartphoneButtons.setVisibility(View.VISIBLE);
            ((HostActivity)getActivity()).setToolbarTitle("");
        }
        // A new adapter is built on each view creation and stored in the static field, replacing
        // any earlier one; it uses the host's support fragment manager.
        adapter = new MatchPagerAdapter(((HostActivity)getActivity()).getSupportFragmentManagerCompat());
        viewPager.setAdapter(adapter);
        pageIndicator.setViewPager(viewPager);
        // HomeFragment.onResume posts autoSlideTask on this handler, so it must exist before the
        // first resume; it is bound to the looper of the thread running onViewChanged and replaced
        // on each view creation.
        handler = new Handler();
    }

    /**
     * Lookups go through the saved root and give null before onCreateView or after onDestroyView.
     */
    public final View findViewById(int i)
    {
        Object obj;
        if (rootView == null)
        {
            obj = null;
        } else
        {
            obj = rootView.findViewById(i);
        }
        return ((View) (obj));
    }

    public final void onCreate(Bundle bundle)
    {
        // Installs this fragment's injector while registering the fragment as an injection target
        // and running super.onCreate, then restores the injector that replace returned.
        FragmentInjector fragmentinjector = FragmentInjector.replace(injector);
        FragmentInjector.register(this);
        super.onCreate(bundle);
        FragmentInjector.replace(fragmentinjector);
    }

    public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // The parent's view is used when it returns one; otherwise the home layout is inflated
        // without attaching, since the framework adds the returned view to the container.
        rootView = super.onCreateView(layoutinflater, viewgroup, bundle);
        if (rootView == null)
        {
            rootView = layoutinflater.inflate(R.layout.fragment_home, viewgroup, false);
        }
        return rootView;
    }

    public final void onDestroyView()
    {
        super.onDestroyView();
        // Clearing the fields lets the old view hierarchy be released; with the static viewPager
        // null, a still-posted autoSlideTask skips its page change.
        rootView = null;
        viewPager = null;
        pageIndicator = null;
        smartphoneButtons = null;
        channelsButton = null;
        channelsIcon = null;
        channelsIconHover = null;
        channelsLabel = null;
        otherLivesButton = null;
        otherLivesIcon = null;
        otherLivesIconHover = null;
        otherLivesLabel = null;
        scheduleButton = null;
        scheduleIcon = null;
        scheduleIconHover = null;
        scheduleLabel = null;
    }

    public final void onViewCreated(View view, Bundle bundle)
    {
        super.onViewCreated(view, bundle);
        // Runs after onCreateView has set rootView, so lookups made through this fragment can find
        // views.
        injector.notifyViewChanged(this);
    }
}
