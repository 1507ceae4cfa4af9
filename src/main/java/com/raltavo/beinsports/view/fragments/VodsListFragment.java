/*
 * Shows the videos of one subcategory, which is passed in through newInstance as a Serializable
 * argument. onCreate reads that argument and immediately requests the subcategory's videos. The
 * VodsEvent reply fills a single-column RecyclerView and sets the toolbar title, but it is handled
 * only if it arrives after onResume registers on the bus. A tapped item with a title asks for a
 * playback service, whose VodServiceEvent reply gives the host a manifest to play. A tapped item
 * without a title reloads the list for that item's orden. selectedVod links the click to the
 * service reply.
 */
package com.raltavo.beinsports.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.apirest.BusProvider;
import com.raltavo.beinsports.apirest.Communicator;
import com.raltavo.beinsports.apirest.response.ErrorEvent;
import com.raltavo.beinsports.apirest.response.VodServiceEvent;
import com.raltavo.beinsports.apirest.response.VodsEvent;
import com.raltavo.beinsports.model.Subcategories;
import com.raltavo.beinsports.model.Vods;

import java.util.ArrayList;

import unnamed.AppUtils;
import org.greenrobot.eventbus.Subscribe;
import unnamed.SessionStore;
import unnamed.VodAdapter;

/**
 * A fragment representing a list of Vods.
 */
public class VodsListFragment extends Fragment implements VodAdapter.OnVodClickListener
{

    private OnVodListListener listener;
    /**
     * Null when no argument was given; in that case no request is sent and communicator stays
     * null.
     */
    private Subcategories subcategory;
    private Communicator communicator;
    private RecyclerView recyclerView;
    private View backButton;
    /**
     * Remembered on click so VodServiceEvent can report the id of the video that was asked for.
     */
    private Vods selectedVod;
    private ProgressBar progressBar;
    private FirebaseAnalytics analytics;


    public static VodsListFragment newInstance(Subcategories vCat) {
        VodsListFragment fragment = new VodsListFragment();
        Bundle args = new Bundle();
        // Keeping the subcategory in the arguments means a fragment recreated by the system gets
        // it back in onCreate.
        args.putSerializable("subcategory", vCat);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public VodsListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionStore.setFragment(this);
        // Obtained here because onCreate logs an analytics event; onResume fetches it again.
        if (getActivity() != null)
        {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }
        if (getArguments() != null) {
            subcategory = (Subcategories) getArguments().getSerializable("subcategory");
        }
        if (subcategory != null)
        {
            communicator = new Communicator();

            Bundle bundle = new Bundle();
            bundle.putString("action", "/vods/categories");
            bundle.putString("label", "vodCatgeories");
            analytics.logEvent("ws_vods_categories", bundle);
            // The category id was stamped onto the subcategory by the list that created this
            // fragment.
            communicator.getVods(subcategory.getCategoryId(), subcategory.getId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videoitem_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // The back button leaves the navigation to the host through the listener.
                listener.onListBackPressed();
            }
        });
        // A vertical LinearLayoutManager gives a single-column list.
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        if (getActivity() != null)
        {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void VodsEvent(VodsEvent vodsEvent)
    {
        // Copying into a new list keeps the response's own list unchanged when jornadas are
        // appended; videos come first and jornadas follow. getVideos must not be null, since
        // ArrayList's copy constructor throws on null.
        ArrayList<Vods> jornadas = new ArrayList<>(vodsEvent.getVodsResponse().getVideos());
        if (vodsEvent.getVodsResponse().getJornadas() != null)
        {
            jornadas.addAll(vodsEvent.getVodsResponse().getJornadas());
        }
        // A new adapter for each reply replaces all the previous rows.
        VodAdapter adapter = new VodAdapter(jornadas, this);
        recyclerView.setAdapter(adapter);
        progressBar.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        // The title is the jornada string, a space, and the first video's orden. For example,
        // orden 3 appends " 3". Without a video the title stays as it is.
        if (!vodsEvent.getVodsResponse().getVideos().isEmpty())
            listener.setToolbarTitle(getString(R.string.jornada)+" "+vodsEvent.getVodsResponse().getVideos().get(0).getOrden());

    }

    @Override
    public void onVodClick(Vods vod)
    {
        // A title marks a playable video; an item without one is treated as a round, and its orden
        // is used to reload the list.
        if (vod.getTitle() != null)
        {
            selectedVod = vod;
            Bundle bundle = new Bundle();
            bundle.putString("action", "/media/vod/service");
            bundle.putString("label", "vodService");
            analytics.logEvent("ws_media_vod_service", bundle);
            // Sends the vod URL with the session token; the answer arrives as VodServiceEvent.
            communicator.getVodService(vod.getUrl(), SessionStore.getToken());
        }
        else
        {
            Bundle bundle = new Bundle();
            bundle.putString("action", "/vods");
            bundle.putString("label", "vods");
            analytics.logEvent("ws_vods", bundle);
            // The three-argument call adds the item's orden; the answer is another VodsEvent,
            // which rebuilds the list and shows it again.
            communicator.getVods(subcategory.getCategoryId(), subcategory.getId(), vod.getOrden());
            // The list stays hidden behind the progress bar until VodsEvent makes it visible.
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe
    public void VodServiceEvent(VodServiceEvent vodServiceEvent)
    {
        // A null response means the service call failed, and the failure details are read from
        // SessionStore.getError.
        if (vodServiceEvent.getVodServiceResponse() != null)
        {
            // The selected video's id, as a string, is stored in SessionStore and also passed to
            // the host as the title argument.
            SessionStore.setTitleYoubora(String.valueOf(selectedVod.getId()));
            listener.playManifest(
                    vodServiceEvent.getVodServiceResponse().getMessage().getSuccess().getManifest(),
                    String.valueOf(selectedVod.getId()));
        }
        else
        {
            // Only a 403 while SessionStore reports authorized as 0 gets a dialog, whose button
            // calls onMaxDevicesReached; other failures are silent here.
            if (SessionStore.getError().getCode() == 403 && SessionStore.getAuthorized() == 0) {
                if (SessionStore.getActivity() != null && isAdded())
                {
                    AppUtils.showAlertDialog(SessionStore.getActivity().getString(R.string.atention), SessionStore.getActivity().getString(R.string.error_video_max_devices), SessionStore.activity, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            listener.onMaxDevicesReached();
                        }
                    });
                }
            }
        }
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent errorEvent)
    {
        errorEvent.getErrorMsg();
        // The dialog needs both an activity in SessionStore and this fragment still attached.
        if (SessionStore.getActivity() != null && isAdded())
        {
            AppUtils.showAlertDialog(SessionStore.activity.getString(R.string.atention), SessionStore.activity.getString(R.string.error_network), SessionStore.getActivity(), null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnVodListListener) {
            listener = (OnVodListListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnVodsListFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnVodListListener) {
            listener = (OnVodListListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    /**
     * Contract for the host: playing a manifest, setting the toolbar title, going back and
     * handling the device limit.
     */
    public interface OnVodListListener {
        void playManifest(String manifest, String title);
        void setToolbarTitle(String title);
        void onListBackPressed();
        void onMaxDevicesReached();
    }
}
