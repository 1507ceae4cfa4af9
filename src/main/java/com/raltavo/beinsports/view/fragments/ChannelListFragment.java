/*
 * Lists the channels. `onCreateView` registers the fragment as the current fragment, sets
 * orientation and toolbar, and builds a `Handler` wrapped in the base `Messenger`. It logs a
 * Firebase event and asks `ChannelDao` to load channels. `CHANNELS_OK` with a `ChannelList` in
 * `obj` fills the `ListView`; `CHANNELS_KO` or an exception shows an error. A row click reads the
 * `Channel` from the row's tag, stores the Youbora title and playready flag in `SessionStore`,
 * logs the click and plays the channel through `HostActivity`.
 */
package com.raltavo.beinsports.view.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.dao.ChannelDao;
import com.raltavo.beinsports.model.Channel;
import com.raltavo.beinsports.model.ChannelList;

import unnamed.AppUtils;
import unnamed.ChannelListAdapter;
import unnamed.HostActivity;
import unnamed.SessionStore;

public class ChannelListFragment extends BaseFragment {
    ListView listView;
    ChannelList channelList;
    /**
     * Package-private so `ChannelListFragment_` can rebind it and set it to null when the view is
     * destroyed.
     */
    ProgressBar progressBar;
    private FirebaseAnalytics analytics;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.channel_list, container, false);
        SessionStore.setFragment(this);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        // With Youbora off the screen is locked to portrait and the toolbar shown; with it on the
        // host shows its toolbar and bars.
        if(!SessionStore.youboraEnabled) {
            if(getActivity() != null) getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((HostActivity) getActivity()).getToolbar().setVisibility(View.VISIBLE);
        } else {
            ((HostActivity) getActivity()).showToolbar();
        }
        ((HostActivity) getActivity()).setTitleText(getString(R.string.menu_channels));

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarChannel);
        listView = (ListView) rootView.findViewById(R.id.lv_ChannelList);

        // The handler is created in `onCreateView` on the main thread, so replies sent through
        // `messenger` are handled on that thread.
        handler = new Handler() {
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                try {
                    // Any other `what` value is ignored and leaves the spinner visible.
                    switch (msg.what) {
                        case ChannelDao.CHANNELS_OK:
                            // `progressBar` may already be null here, because
                            // `ChannelListFragment_` clears it in `onDestroyView` and a reply can
                            // arrive after that.
                            if(progressBar != null) progressBar.setVisibility(View.GONE);
                            channelList = ((ChannelList) msg.obj);
                            // The list is stored even when the fragment is detached. The adapter,
                            // which needs `getActivity()`, is only built while the fragment is
                            // added.
                            if (channelList != null && isAdded()) {
                                ChannelListAdapter adapter = new ChannelListAdapter(getActivity(), channelList);
                                listView.setAdapter(adapter);
                                listView.setOnItemClickListener(itemClickListener);
                                listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                            }
                            break;

                        case ChannelDao.CHANNELS_KO:
                            if(progressBar != null) progressBar.setVisibility(View.GONE);
                            AppUtils.showAlertDialog(getString(R.string.menu_channels), getString(R.string.error_channels_no_available), getActivity(), null);
                            break;
                    }
                } catch (Exception e) {
                    // If the fragment is still attached, the error dialog is shown. Otherwise the
                    // host is sent home, provided an activity is still there.
                    if(progressBar != null) progressBar.setVisibility(View.GONE);
                    if(isAdded()) AppUtils.showAlertDialog(getString(R.string.menu_channels), getString(R.string.error_channels_no_available), getActivity(), null);
                    else if(getActivity() != null) ((HostActivity)getActivity()).goToHome();
                }
            }
        };

        // Stored in the base field; this is the target `ChannelDao` replies to.
        messenger = new Messenger(handler);

        Bundle analytics_bundle = new Bundle();
        analytics_bundle.putString("action", "/channels/mobile");
        analytics_bundle.putString("label", "channels");
        analytics.logEvent("ws_channels_mobile", analytics_bundle);
        // The load is requested only after `handler` and `messenger` exist, so the reply always
        // has a target.
        ChannelDao.getInstance().loadChannels(messenger, getActivity());

        return rootView;
    }

    final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Relies on the adapter having tagged each row view with its `Channel`.
            Channel channel = (Channel) view.getTag();
            // A null media type becomes "", so such a channel is treated as not playready.
            String channelType = channel.getMediaType() != null ? channel.getMediaType() : "";
            SessionStore.setTitleYoubora(channel.getUuid());
            if(channelType.equals("playready")) SessionStore.setReady(true);
            else SessionStore.setReady(false);
            Bundle bundle = new Bundle();
            bundle.putString("action", channel.getUuid());
            bundle.putString("label", channel.getName());
            analytics.logEvent("itemclick_channels", bundle);
            ((HostActivity) getActivity()).playStream(channel.getMedia(), channel.getName(), channel.getUuid());
        }
    };
}
