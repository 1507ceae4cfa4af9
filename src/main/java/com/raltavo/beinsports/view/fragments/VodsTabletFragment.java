/*
 * Tablet screen that shows every video-on-demand category at once in a grid. Each onResume
 * requests the categories together with their videos. The reply is flattened into one list: a name
 * row for each category, then for each active subcategory a name row, its videos and its jornadas.
 * VodTableAdapter's isHeader decides which rows take the full grid width. A tapped item with a
 * title asks for a playback service. A tapped item without one loads that round's videos, and the
 * grid is then replaced with only those. selectedVod carries the tapped item from onVodClick to
 * whichever reply comes back.
 */
package com.raltavo.beinsports.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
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
import com.raltavo.beinsports.apirest.response.VodsTabletCategoriesEvent;
import com.raltavo.beinsports.apirest.response.VodsTabletCategoriesResponse;
import com.raltavo.beinsports.model.SubCatWithEvent;
import com.raltavo.beinsports.model.Vods;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import org.greenrobot.eventbus.Subscribe;
import unnamed.HostActivity;
import unnamed.SessionStore;
import unnamed.VodTableAdapter;

public class VodsTabletFragment extends Fragment implements VodTableAdapter.OnVodTableClickListener {

    private OnVodTabletListener listener;
    private Communicator communicator;
    private RecyclerView recyclerView;
    /**
     * Replaced by the "column-count" argument when arguments exist; it must be at least 1 when
     * onCreateView builds the grid, since GridLayoutManager needs one or more spans.
     */
    private int columnCount = 6;
    /**
     * Built in onCreateView and rebuilt in VodsEvent; the full-width header lookup is attached to
     * it only for the categories view.
     */
    private GridLayoutManager layoutManager = null;
    /**
     * Set on every click and read by both VodServiceEvent and VodsEvent.
     */
    private Vods selectedVod = null;
    private ProgressBar progressBar;
    private FirebaseAnalytics analytics;

    public static VodsTabletFragment newInstance() {
        return new VodsTabletFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this fragment as the current one in SessionStore.
        SessionStore.setFragment(this);
        if (getArguments() != null)
        {
            columnCount = getArguments().getInt("column-count");
        }
        communicator = new Communicator();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        if (getActivity() != null)
        {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }
        ((HostActivity)getActivity()).setTitleText(getString(R.string.menu_vod));
        Bundle bundle = new Bundle();
        bundle.putString("action", "/vods/categories/events");
        bundle.putString("label", "vodCatgeories");
        analytics.logEvent("ws_vods_categories_events", bundle);
        // The answer arrives as VodsTabletCategoriesEvent, so a resume always brings back the full
        // categories grid.
        communicator.getVodTabletCategories();
    }

    @Subscribe
    public void VodsTabletCategoriesEvent(VodsTabletCategoriesEvent vodsTabletCategoriesEvent)
    {
        // A null list leaves the screen as it was, with the progress bar still showing.
        if (vodsTabletCategoriesEvent.getVodsTabletCategoriesResponses() != null)
        {
            List<Vods> vodCatList = new ArrayList<>();
            for (VodsTabletCategoriesResponse category : vodsTabletCategoriesEvent.getVodsTabletCategoriesResponses())
            {
                // This is a name-only row for the category. The adapter's isHeader decides which
                // rows span the full width.
                vodCatList.add(new Vods(category.getName(), true));
                for (SubCatWithEvent subcategory : category.getSubcategories())
                {
                    // An inactive subcategory is skipped entirely, together with its videos and
                    // jornadas.
                    if (subcategory.getActive() == 1)
                    {
                        // The subcategory gets its own name row, built with false where the
                        // category row used true.
                        vodCatList.add(new Vods(subcategory.getName(), false));
                        if (subcategory.getVideos() != null)
                        {
                            for (Vods video : subcategory.getVideos())
                            {
                                // Videos carry only the category id, while jornadas also get the
                                // subcategory id, because tapping an item without a title calls
                                // getVods with both ids. For example, category 5 with an active
                                // subcategory 9 holding two videos and one jornada gives five
                                // rows: the category row, the subcategory row, two videos and the
                                // jornada with ids 5 and 9.
                                video.setCategroyId(category.getId());
                                vodCatList.add(video);
                            }
                        }
                        if (subcategory.getJornadas() != null)
                        {
                            for (Vods video: subcategory.getJornadas())
                            {
                                video.setCategroyId(category.getId());
                                video.setSubcatId(subcategory.getId());
                                vodCatList.add(video);
                            }
                        }
                    }
                }
            }
            // Declared final so the span lookup below can ask it about each position.
            final VodTableAdapter adapter = new VodTableAdapter(vodCatList, this);
            recyclerView.setAdapter(adapter);
            // Header rows take the whole width of the grid
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
            {
                @Override
                public int getSpanSize(int position) {
                    // With 6 columns, a header takes all 6 spans and ends its grid row, while
                    // every other item takes 1, so six items fit side by side.
                    return adapter.isHeader(position) ? layoutManager.getSpanCount() : 1;
                }
            });
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vodtabletitem_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        layoutManager = new GridLayoutManager(getActivity(), columnCount);
        recyclerView.setLayoutManager(layoutManager);

        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnVodTabletListener) {
            listener = (OnVodTabletListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnVodTabletListener) {
            listener = (OnVodTabletListener) activity;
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

    @Override
    public void onVodClick(Vods vod)
    {
        // The grid is hidden on both paths; VodsEvent shows it again, and so does the failure
        // branch of VodServiceEvent.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        // Stored before branching, since the service reply reads its id and VodsEvent reads its
        // category and subcategory ids.
        selectedVod = vod;
        if (vod.getTitle() != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString("action", "/media/vod/service");
            bundle.putString("label", "vodService");
            analytics.logEvent("ws_media_vod_service", bundle);
            communicator.getVodService(vod.getUrl(), SessionStore.getToken());
        }
        else
        {
            Bundle bundle = new Bundle();
            bundle.putString("action", "/vods");
            bundle.putString("label", "vods");
            analytics.logEvent("ws_vods", bundle);
            // The ids were set on the item either during flattening or by an earlier VodsEvent.
            communicator.getVods(vod.getCategroyId(), vod.getSubcatId(), vod.getOrden());
        }
    }

    @Subscribe
    public void VodServiceEvent(VodServiceEvent vodServiceEvent)
    {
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
            // The grid comes back from behind the progress bar whatever the error.
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Only a 403 while authorized is 0 shows the dialog; its button logs out through
            // HostActivity and returns to the home screen.
            if (SessionStore.getError().getCode() == 403 && SessionStore.getAuthorized() == 0) {
                AppUtils.showAlertDialog(SessionStore.getActivity().getString(R.string.atention), SessionStore.getActivity().getString(R.string.error_video_max_devices), SessionStore.getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((HostActivity)SessionStore.getActivity()).logout();
                        ((HostActivity)SessionStore.getActivity()).goToHome();
                    }
                });
            }
        }
    }

    @Subscribe
    public void VodsEvent(VodsEvent vodsEvent)
    {
        // Unlike the categories view, this list has no header rows, only the videos followed by
        // the jornadas.
        List<Vods> vodCatList = new ArrayList<>();
        if (vodsEvent.getVodsResponse().getVideos() != null)
        {
            for (Vods video : vodsEvent.getVodsResponse().getVideos())
            {
                // Clearing the header flag makes every item one plain grid cell.
                video.setHeader(false);
                // Copying selectedVod's ids onto the new items lets a later tap on one of these
                // jornadas load another round with the same category and subcategory.
                video.setCategroyId(selectedVod.getCategroyId());
                vodCatList.add(video);
            }
        }
        if (vodsEvent.getVodsResponse().getJornadas() != null)
        {
            for (Vods video: vodsEvent.getVodsResponse().getJornadas())
            {
                video.setHeader(false);
                video.setCategroyId(selectedVod.getCategroyId());
                video.setSubcatId(selectedVod.getSubcatId());
                vodCatList.add(video);
            }
        }
        VodTableAdapter adapter = new VodTableAdapter(vodCatList, this);
        // A fresh manager without the span lookup replaces the field, so every item takes exactly
        // one span.
        layoutManager = new GridLayoutManager(getActivity(), columnCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // The title is set as in the phone list, from the jornada string and the first video's
        // orden, and only when videos were returned.
        if (vodsEvent.getVodsResponse().getVideos() != null && !vodsEvent.getVodsResponse().getVideos().isEmpty())
            ((HostActivity)getActivity()).setTitleText(getString(R.string.jornada)+" "+vodsEvent.getVodsResponse().getVideos().get(0).getOrden());
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent errorEvent)
    {
        errorEvent.getErrorMsg();
        // Every ErrorEvent delivered while this fragment is resumed shows the same network alert,
        // built from SessionStore.activity.
        AppUtils.showAlertDialog(SessionStore.activity.getString(R.string.atention), SessionStore.activity.getString(R.string.error_network), SessionStore.activity, null);
    }


    /**
     * Contract for the host, which only needs to play the manifest returned for a tapped video.
     */
    public interface OnVodTabletListener {
        void playManifest(String manifest, String title);
    }
}
