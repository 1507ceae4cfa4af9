/*
 * Shows the live stream list. `onCreateView` registers the fragment as `SessionStore`'s current
 * fragment and sets orientation and toolbar through `HostActivity`. If the network is up, it asks
 * `ScheduleDao` for live streams, passing a `Messenger` whose handler fills a `RecyclerView` or
 * shows a warning. A tapped stream reaches `onStreamClick` through `StreamAdapter`. That method
 * checks login, media and network, stores the Youbora title and playready flag in `SessionStore`,
 * logs a Firebase event and asks the host activity to play.
 */
package com.raltavo.beinsports.view.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.dao.ScheduleDao;
import com.raltavo.beinsports.model.Stream;
import com.raltavo.beinsports.model.StreamList;

import unnamed.AppUtils;
import unnamed.HostActivity;
import unnamed.SessionStore;
import unnamed.StreamAdapter;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class BeinMaxFragment extends BaseFragment implements StreamAdapter.OnStreamClickListener {
    private View rootView;
    private ProgressBar progressBar;
    private TextView warningText;
    private FirebaseAnalytics analytics;

    private StreamAdapter.OnStreamClickListener listener;
    private RecyclerView recyclerView;

    public static BeinMaxFragment newInstance() {
        return new BeinMaxFragment();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The listener comes only from arguments; `newInstance` passes none, so it stays null
            // in that path.
            listener = getArguments().getParcelable("bein_max_listener");
        }
        analytics = FirebaseAnalytics.getInstance(getActivity());
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_beinmax_list, container, false);
        // Becoming the current fragment stops `AnalyticsPlayer`'s ping loop, which reposts itself
        // only while a `PlayReadyFragment` is current.
        SessionStore.setFragment(this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarBeinMax);
        warningText = (TextView)rootView.findViewById(R.id.warning_no_match);

        // With Youbora off the screen is locked to portrait and the toolbar shown; with it on the
        // host shows its toolbar and bars.
        if(!SessionStore.youboraEnabled) {
            if(getActivity() != null) getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((HostActivity) getActivity()).getToolbar().setVisibility(View.VISIBLE);
        } else {
            ((HostActivity) getActivity()).showToolbar();
        }
        ((HostActivity) getActivity()).setTitleText(getString(R.string.menu_more_lives));

        if (AppUtils.isNetworkAvailable(getActivity())) {
            // The reply is expected to carry a `StreamList` in `obj`. Any exception while handling
            // it, such as a different type in `obj`, ends the same way as an empty result: the
            // spinner is hidden and the warning is shown.
            messenger = new Messenger(new Handler() {
                @Override public void handleMessage(Message msg) {
                    try {
                        progressBar.setVisibility(View.GONE);
                        StreamList streams = (StreamList) msg.obj;

                        // A null or empty list shows the warning text instead of the list.
                        if (streams != null && streams.size() > 0) {
                            Context context = rootView.getContext();
                            recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
                            recyclerView.setLayoutManager(new LinearLayoutManager(context));
                            // Passing this fragment as the click listener routes taps on a row
                            // into `onStreamClick`.
                            recyclerView.setAdapter(new StreamAdapter(getActivity(), streams, BeinMaxFragment.this));
                        } else {
                            warningText.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        progressBar.setVisibility(View.GONE);
                        warningText.setVisibility(View.VISIBLE);
                    }
                }
            });

            // The Firebase event is logged for each load request, but only on the online path.
            ScheduleDao.getInstance().getLiveStreams(messenger, getActivity());
            progressBar.setVisibility(View.VISIBLE);
            Bundle analytics_bundle = new Bundle();
            analytics_bundle.putString("action", "/livestreams");
            analytics_bundle.putString("label", "livestreams");
            analytics.logEvent("ws_getLivestreams", analytics_bundle);
        } else {
            // When offline, no request is sent and the spinner is never shown; only the error
            // dialog appears.
            AppUtils.showAlertDialog(getActivity().getString(R.string.error), getActivity().getString(R.string.error_network), getActivity(), null);
        }

        return rootView;
    }

    /**
     * The checks run in a fixed order. No token or an empty token sends the user to login. Empty
     * media shows the unavailable dialog. No network shows the network error. Only when all three
     * pass is the stream played.
     */
    @Override public final void onStreamClick(Stream stream) {
        if (SessionStore.getToken() != null && !SessionStore.getToken().equals("")) {
            if (!stream.getMedia().equals("")) {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    String videoPath = stream.getMedia();
                    SessionStore.setTitleYoubora(stream.getUuid());
                    // The flag is set only when the emission's media type is exactly "playready";
                    // otherwise it is reset to false, so the flag from a previously played item
                    // never carries over.
                    if(stream.getEmission().getMediaType() != null && stream.getEmission().getMediaType().equals("playready")) SessionStore.setReady(true);
                    else SessionStore.setReady(false);
                    Bundle bundle = new Bundle();
                    bundle.putString("action", stream.getUuid());
                    bundle.putString("label", stream.getTitle());
                    analytics.logEvent("itemclick_beinMax", bundle);
                    ((HostActivity)getActivity()).playStream(videoPath, stream.getTitle(), stream.getUuid());
                } else {
                    AppUtils.showAlertDialog(getActivity().getString(R.string.error), getActivity().getString(R.string.error_network), getActivity(), null);
                }
            } else {
                AppUtils.showAlertDialog("", getString(R.string.error_video_unavailable), getActivity(), null);
            }
        } else {
            ((HostActivity) getActivity()).showLogin();
        }
    }
}
