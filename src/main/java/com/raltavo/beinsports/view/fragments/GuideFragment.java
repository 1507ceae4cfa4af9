/*
 * Shows the broadcast guide. `onCreateView` requests broadcasts from `ScheduleDao` through a local
 * `Messenger`. On `BROADCASTS_OK` it builds a `TvGuideView` from the `ProductList`, adds it to the
 * container and registers this fragment as its event and channel listener. `onEventSelected` fills
 * the `item_detail` panel, sets up the play button and animates the panel open; the close button
 * animates it shut. `onChannelSelected` and the play button store the Youbora title and playready
 * flag in `SessionStore` and play through `HostActivity`. `channelUuid` is written by
 * `onEventSelected` and read by the play listener, so play uses the channel of the last selected
 * event.
 */
package com.raltavo.beinsports.view.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.dao.ScheduleDao;
import com.raltavo.beinsports.model.Channel;
import com.raltavo.beinsports.model.Event;
import com.raltavo.beinsports.model.ProductList;
import com.raltavo.beinsports.view.component.TvGuideView;
import com.raltavo.beinsports.view.component.ChannelLoader;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import unnamed.AppUtils;
import unnamed.DebouncedClickListener;
import unnamed.HostActivity;
import unnamed.SessionStore;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class GuideFragment extends BaseFragment implements TvGuideView.OnChannelGuideViewSelectedListener, TvGuideView.OnEventGuideViewSelectedListener {
    ProgressBar progressBar;
    private View guideLayout;
    private View contentView;
    private Context context;
    /**
     * Stays "" until an event has been selected.
     */
    private String channelUuid = "";

    private ImageView playButton;
    private ImageView channelLogo;
    private FirebaseAnalytics analytics;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        guideLayout = inflater.inflate(R.layout.guide_fragment, container, false);
        SessionStore.setFragment(this);
        analytics = FirebaseAnalytics.getInstance(getActivity());

        progressBar = (ProgressBar) guideLayout.findViewById(R.id.progressBarGuide);

        // With Youbora off the screen is locked to portrait and the toolbar shown; with it on the
        // host shows its toolbar and bars.
        if(!SessionStore.youboraEnabled) {
            if(getActivity() != null) getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((HostActivity) getActivity()).getToolbar().setVisibility(View.VISIBLE);
        } else {
            ((HostActivity) getActivity()).showToolbar();
        }

        ((HostActivity) getActivity()).setTitleText(getString(R.string.menu_schedule));

        // A local `Messenger`; the base class `messenger` field is left unset by this fragment.
        Messenger messenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The reply is handled whatever the network is doing by now.
                try {
                    switch (msg.what) {
                        case ScheduleDao.BROADCASTS_OK:
                            ProductList product_boradcasts = (ProductList) msg.obj;
                            RelativeLayout container = (RelativeLayout) guideLayout.findViewById(R.id.guideContainer);
                            TvGuideView tvGuideView =
                                    new TvGuideView(getActivity());
                            tvGuideView.setProductList(product_boradcasts);

                            // Posting with zero delay defers `ChannelLoader` instead of running it
                            // inline, so it runs only after this handler has added the view and
                            // set its listeners.
                            tvGuideView.postDelayed(new ChannelLoader(tvGuideView), 0);

                            RelativeLayout.LayoutParams layoutParams =
                                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT);
                            // Layouts that contain `fakeview` stretch the guide from `fakeview`'s
                            // top to the parent's bottom. Other layouts place it below
                            // `item_detail`.
                            if (guideLayout.findViewById(R.id.fakeview) != null) {
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.fakeview);
                            } else {
                                layoutParams.addRule(RelativeLayout.BELOW, R.id.item_detail);
                            }
                            container.addView(tvGuideView, layoutParams);

                            tvGuideView.setOnEventGuideViewSelectedListener(
                                    GuideFragment.this);
                            tvGuideView.setOnChannelGuideViewSelectedListener(
                                    GuideFragment.this);

                            if (progressBar != null) progressBar.setVisibility(View.GONE);
                            break;

                        case ScheduleDao.BROADCASTS_KO:
                            if (progressBar != null) progressBar.setVisibility(View.GONE);
                            // The dialog appears only while the fragment is attached, because
                            // `getString` and the dialog both need the activity.
                            if (getActivity() != null && isAdded())
                                AppUtils.showAlertDialog(getString(R.string.menu_schedule),
                                    getString(R.string.error_broadcast_no_available),
                                    getActivity(), null);
                            break;
                    }
                } catch (Exception exception) {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    // After an exception, the dialog is shown only if the guide is still the
                    // current fragment and attached, so a late failure does not pop up over
                    // another screen.
                    if (SessionStore.getFragment() instanceof GuideFragment && isAdded()) {
                        AppUtils.showAlertDialog(getString(R.string.menu_schedule),
                            getString(R.string.error_broadcast_no_available), getActivity(),
                            null);
                    }
                }
            }
        });
        Bundle bundle_analytics = new Bundle();
        bundle_analytics.putString("action", "/broadcasts");
        bundle_analytics.putString("label", "broadcasts");
        analytics.logEvent("ws_broadcasts", bundle_analytics);

        ScheduleDao.getInstance().getBroadcasts(messenger, getActivity());

        // The spinner is shown after the request is sent and hidden by whichever reply branch
        // runs.
        progressBar.setVisibility(View.VISIBLE);

        // Only some layouts have a close button, so it is looked up and null-checked first.
        if(guideLayout.findViewById(R.id.btn_close_guide_detail) != null) {
            guideLayout.findViewById(R.id.btn_close_guide_detail).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if(getView().findViewById(R.id.item_detail).getVisibility() == View.VISIBLE) {
                        // A single target value makes the animator start from the current value
                        // and animate to 0.
                        final ObjectAnimator closeLayoutAnimator = ObjectAnimator.ofFloat(getView().findViewById(R.id.item_detail), "height", 0);
                        closeLayoutAnimator.setDuration(300);
                        closeLayoutAnimator.setRepeatCount(0);

                        // Slides the panel's first child up by the panel height, the reverse of
                        // the open animation in `onEventSelected`.
                        final ObjectAnimator hideLayout = ObjectAnimator.ofFloat(((FrameLayout)getView().findViewById(R.id.item_detail)).getChildAt(0), "translationY", -getResources().getDimension(R.dimen.guide_item_detail_height));
                        hideLayout.setDuration(300);
                        hideLayout.setRepeatCount(0);

                        // Two separate `play` calls with no ordering between them start both
                        // animators together.
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.play(closeLayoutAnimator);
                        animatorSet.play(hideLayout);
                        animatorSet.addListener(new Animator.AnimatorListener() {
                            @Override public void onAnimationStart(Animator animator) {

                            }

                            @Override public void onAnimationEnd(Animator animator) {
                                // Setting `GONE` at the end is what lets the next
                                // `onEventSelected` pass its `GONE` check and animate the panel
                                // open again.
                                getView().findViewById(R.id.item_detail).setVisibility(View.GONE);
                            }

                            @Override public void onAnimationCancel(Animator animator) {

                            }

                            @Override public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        animatorSet.start();
                    }
                }
            });
        }

        contentView = guideLayout;
        context = guideLayout.getContext();

        return guideLayout;
    }

	@Override public void onStart() {
		super.onStart();
	}

	@Override public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The `Event` comes from the play button's tag, set in `onEventSelected`. The Youbora title
	 * and the id passed to `playStream` are the selected channel's uuid, while the analytics event
	 * logs the event's own uuid.
	 */
	View.OnClickListener eventClickListener = new DebouncedClickListener() {
		@Override public void onDebouncedClick(View v) {
			Event event = (Event)v.getTag();
			SessionStore.setTitleYoubora(channelUuid);

			// Playready only when the emission's media type is exactly "playready"; anything else
			// resets the flag to false.
			if(event.getEmission().getMediaType() != null && event.getEmission().getMediaType().equals("playready"))SessionStore.setReady(true);
			else {
				SessionStore.setReady(false);
			}

            Bundle bundle = new Bundle();
            bundle.putString("action", event.getUuid());
            bundle.putString("label", event.getTitle());
            analytics.logEvent("itemclick_guide_event", bundle);

			((HostActivity)getActivity()).playStream(event.getMedia(), event.getTitle(), channelUuid);
		}
	};

    /**
     * Updates the shared detail panel in place, so each selection overwrites the previous event's
     * text, logo, play tag and `channelUuid`.
     */
    @Override public final void onEventSelected(Event event, Channel channel) {
        Resources resoruces = context.getResources();
        playButton = (ImageView) contentView.findViewById(R.id.lyPlay);
        channelLogo = (ImageView) contentView.findViewById(R.id.iv_ChannelLogo);

        if(contentView.findViewById(R.id.txtTitle) != null) ((TextView) contentView.findViewById(R.id.txtTitle)).setText(event.getTitle());
        if(contentView.findViewById(R.id.txtSubTitle) != null) ((TextView) contentView.findViewById(R.id.txtSubTitle)).setText(event.getSubTitle());

        Calendar startBroadcast = GregorianCalendar.getInstance();
        // The timestamps are treated as seconds and multiplied by 1000L to get milliseconds for
        // `Date`; for example, 90 becomes 90000.
        startBroadcast.setTime(new Date(event.getEmission().getStart().getTimestamp() * 1000L));

        Calendar endBroadcast = GregorianCalendar.getInstance();
        endBroadcast.setTime(new Date(event.getEmission().getEnd().getTimestamp() * 1000L));

        // The text is built as "<day name> <day of month> <of> <month name>, <start> - <end>h",
        // with both times formatted by `AppUtils.timeFormat`.
        if(contentView.findViewById(R.id.txtDateTime) != null) {
            ((TextView) contentView.findViewById(R.id.txtDateTime))
                .setText(AppUtils.getDayName(startBroadcast, context) + " " + startBroadcast.get(Calendar.DAY_OF_MONTH) + " " + resoruces.getString(R.string.of) + " " + AppUtils.getMonthName(startBroadcast, context) + ", " + AppUtils.timeFormat.format(startBroadcast.getTime()) + " - " + AppUtils.timeFormat.format(endBroadcast.getTime()) + "h");
        }

        AppUtils.loadImage(channelLogo, channel.getLogo(), context);

        // The play button appears only when the event has non-empty media.
        if(event.getMedia() != null && !event.getMedia().equals("")) {
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.GONE);
        }
        // Recorded here so the play button's listener plays on this event's channel.
        channelUuid = channel.getUuid();

        playButton.setTag(event);
        playButton.setOnClickListener(eventClickListener);

        // The open animation runs only when the panel is `GONE`; if it is already visible, only
        // its contents change.
        if(getView().findViewById(R.id.item_detail).getVisibility() == View.GONE) {

            // The panel's height grows from 0 to `guide_item_detail_height`, while its child
            // slides down from minus that height to 0; `playTogether` starts both at once.
            final ObjectAnimator openLayoutAnimator = ObjectAnimator.ofFloat(getView().findViewById(R.id.item_detail), "height", 0, getResources().getDimension(R.dimen.guide_item_detail_height));
            openLayoutAnimator.setDuration(300);
            openLayoutAnimator.setRepeatCount(0);

            final ObjectAnimator showLayout = ObjectAnimator.ofFloat(((FrameLayout)getView().findViewById(R.id.item_detail)).getChildAt(0), "translationY", -getResources().getDimension(R.dimen.guide_item_detail_height), 0);
            showLayout.setDuration(300);
            showLayout.setRepeatCount(0);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(openLayoutAnimator, showLayout);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animator) {
                    // Made visible at the start so the panel can be seen while it grows.
                    getView().findViewById(R.id.item_detail).setVisibility(View.VISIBLE);
                }

                @Override public void onAnimationEnd(Animator animator) {

                }

                @Override public void onAnimationCancel(Animator animator) {

                }

                @Override public void onAnimationRepeat(Animator animator) {

                }
            });

            animatorSet.start();
        }
    }

    /**
     * Plays the channel itself, using the channel's own uuid as the Youbora title and playready
     * from the channel's media type.
     */
    @Override public final void onChannelSelected(Channel channel) {
        SessionStore.setTitleYoubora(channel.getUuid());
        if(channel.getMediaType() != null && channel.getMediaType().equals("playready"))SessionStore.setReady(true);
        else {
            SessionStore.setReady(false);
        }

        Bundle bundle = new Bundle();
        bundle.putString("action", channel.getUuid());
        bundle.putString("label", channel.getName());
        analytics.logEvent("itemclick_guide_channel", bundle);

        ((HostActivity)getActivity()).playStream(channel.getMedia(), channel.getName(), channel.getUuid());
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
    }
}
