/*
 * Shows the video-on-demand categories as a vertical list of rows built by hand inside
 * contentLayout. Each onResume registers on the event bus, logs an analytics event and asks the
 * Communicator for the categories. The reply arrives as a VodsCategoriesEvent, which rebuilds the
 * list as one title row per category, followed by one clickable row for each active subcategory. A
 * tap hands the subcategory, stamped with its parent category id, to the host through
 * OnSubcategorySelectedListener. onCreate creates the communicator and onCreateView stores the
 * inflater and container, so both must have run before onResume and before any reply arrives.
 */
package com.raltavo.beinsports.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.apirest.BusProvider;
import com.raltavo.beinsports.apirest.Communicator;
import com.raltavo.beinsports.apirest.response.ErrorEvent;
import com.raltavo.beinsports.apirest.response.VodCategoriesResponse;
import com.raltavo.beinsports.apirest.response.VodsCategoriesEvent;
import com.raltavo.beinsports.model.Subcategories;
import com.raltavo.beinsports.model.VodCategory;
import com.squareup.picasso.Picasso;

import java.util.List;

import unnamed.AppUtils;
import org.greenrobot.eventbus.Subscribe;
import unnamed.HostActivity;
import unnamed.SessionStore;

/**
 * A fragment representing a list of Vods Categories.
 */
public class VodsFragment extends Fragment {

    private static String TAG = "VODSFRAGMENT";

    /**
     * Set in onAttach and cleared in onDetach; the subcategory row click handlers call it.
     */
    private OnSubcategorySelectedListener listener;
    /**
     * Read from the optional "column-count" argument in onCreate; stays 1 when the fragment has no
     * arguments.
     */
    private int columnCount = 1;
    private Communicator communicator;
    private List<VodCategoriesResponse> vodCategories;
    private LinearLayout contentLayout;
    /**
     * Kept from onCreateView so the event handler can inflate rows later, outside the
     * view-creation call.
     */
    private LayoutInflater layoutInflater;
    private ProgressBar progressBar;
    private FirebaseAnalytics analytics;

    public static VodsFragment newInstance() {
        return new VodsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so bus events reach this fragment only
        // while it is resumed.
        BusProvider.getInstance().register(this);
        if (getActivity() != null)
        {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }
        ((HostActivity)getActivity()).setTitleText(getString(R.string.menu_vod));
        Bundle bundle = new Bundle();
        bundle.putString("action", "/vods/categories");
        bundle.putString("label", "vodCatgeories");
        analytics.logEvent("ws_vods_categories", bundle);
        // The request is sent on every resume, so coming back to this screen reloads the
        // categories.
        communicator.getVodCategories();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void VodsCategoriesEvent(VodsCategoriesEvent vodsCategoriesEvent) {
        this.vodCategories = vodsCategoriesEvent.getVodCategoriesResponse();
        // Clearing first keeps each new reply from stacking its rows under those from an earlier
        // resume.
        contentLayout.removeAllViews();
        for (VodCategory categories : vodCategories)
        {
            categories.getName();
            View newVodView = layoutInflater.inflate(R.layout.vod_category_item, null, false);
            TextView categoryName = (TextView) newVodView.findViewById(R.id.vodCategoryTitle);
            categoryName.setText(categories.getName());
            contentLayout.addView(newVodView);
            for (Subcategories subcategories : categories.getSubcategories())
            {
                subcategories.getName();
                // Only subcategories whose active value is exactly 1 get a row; any other value
                // hides them.
                if (subcategories.getActive() == 1) {
                    newVodView = layoutInflater.inflate(R.layout.vod_subcategory_item, null, false);
                    categoryName = (TextView) newVodView.findViewById(R.id.vodCategoryTitle);
                    categoryName.setText(subcategories.getName());

                    // Stamping the parent id lets the receiver request videos with both ids, as
                    // VodsListFragment does with getCategoryId and getId.
                    subcategories.setCategoryId(categories.getId());
                    // The click handler reads the subcategory back from the view's tag, so each
                    // row reports its own object.
                    newVodView.setTag(subcategories);
                    newVodView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            listener.onSubcategorySelected((Subcategories) v.getTag());
                        }
                    });
                    // A logo is loaded only for a non-null, non-empty URL; otherwise the row keeps
                    // whatever image its layout defines.
                    if (subcategories != null && subcategories.getLogo() != null && !subcategories.getLogo().equals("")) {
                        ImageView wImgLogo = (ImageView) newVodView.findViewById(R.id.logo_vod);
                        String imgURL = subcategories.getLogo();
                        // Picasso loads the image asynchronously into the row's ImageView; no
                        // callback is passed.
                        Picasso.with(getActivity()).load(imgURL).into(wImgLogo, null);
                    }
                    contentLayout.addView(newVodView);
                }
            }
            // This runs inside the category loop, so an empty category list leaves the progress
            // bar visible.
            progressBar.setVisibility(View.INVISIBLE);
        }


    }

    @Subscribe
    public void onErrorEvent(ErrorEvent errorEvent)
    {
        errorEvent.getErrorMsg();
        // The dialog is shown only while this fragment is attached and SessionStore holds an
        // activity to build it with.
        if (isAdded() && SessionStore.getActivity() != null) {
            AppUtils.showAlertDialog(SessionStore.activity.getString(R.string.atention), SessionStore.activity.getString(R.string.error_network), SessionStore.activity, null);
        }
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public VodsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this fragment as the current one in SessionStore.
        SessionStore.setFragment(this);
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }
        communicator = new Communicator();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vodcategory_list, container, false);
        layoutInflater = inflater;
        contentLayout = (LinearLayout)view.findViewById(R.id.vodsContent);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This overload and the Activity overload below make the same check, so the listener is
        // set whichever one the platform calls.
        if (context instanceof OnSubcategorySelectedListener) {
            listener = (OnSubcategorySelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnVodsListFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnSubcategorySelectedListener) {
            listener = (OnSubcategorySelectedListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding on to the host activity.
        listener = null;
    }

    /**
     * Contract the host activity must implement to receive the subcategory a user taps.
     */
    public interface OnSubcategorySelectedListener {
        void onSubcategorySelected(Subcategories subcategory);
    }
}
