/*
 * Shows the teams a user can follow for push notifications and sends the chosen set when the
 * screen leaves the foreground. onCreateView inflates the list and picks a linear or grid layout,
 * and onResume registers on the event bus and asks Communicator for teams. The TeamsEvent
 * subscriber flattens each competition into a header entry followed by its teams before setting
 * the adapter. Clicks toggle a team's subscribed flag in the shared list, and onPause unregisters
 * and calls sendSubscriptions to post the selected ids with the Firebase token. The host must
 * implement OnTeamInteractionListener or attaching throws.
 */
package com.raltavo.beinsports.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.raltavo.beinsports.BeinSportsApplication;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.apirest.BusProvider;
import com.raltavo.beinsports.apirest.Communicator;
import com.raltavo.beinsports.apirest.response.ErrorEvent;
import com.raltavo.beinsports.apirest.response.RegisterPushEvent;
import com.raltavo.beinsports.apirest.response.SubscribePushEvent;
import com.raltavo.beinsports.apirest.response.TeamsEvent;
import com.raltavo.beinsports.model.Competition;
import com.raltavo.beinsports.model.Team;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.NotificationDialog;
import unnamed.SessionStore;
import org.greenrobot.eventbus.Subscribe;
import unnamed.TeamAdapter;
import unnamed.TeamTableAdapter;

public class TeamFragment extends Fragment implements TeamAdapter.OnTeamClickListener{


	/**
	 * 1 or less gives a linear list, more gives a grid; arguments may set it, and onCreateView
	 * forces 10 when SessionStore.isYouboraEnabled() is true.
	 */
	private int mColumnCount = 1;
	private OnTeamInteractionListener mListener;
	private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private Communicator communicator;
    private List<Team> teams;
    private FirebaseAnalytics analytics;
	/**
	 * Limits the fallback request in TeamsEvent to one per instance.
	 */
	private boolean teamsRequested = false;

	/**
	 * Created only when mColumnCount exceeds 1; HeaderSpanSizeLookup reads its span count.
	 */
	GridLayoutManager gridLayoutManager = null;
	public static TeamFragment newInstance() {
		return new TeamFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps the subscribers active only while
		// resumed; analytics is fetched here because sendSubscriptions uses it on pause.
		BusProvider.getInstance().register(this);
		analytics = FirebaseAnalytics.getInstance(getActivity());
		Bundle params = new Bundle();
		params.putString("action", "/api/teams");
		params.putString("label", "teams");
		analytics.logEvent("ws_api_teams", params);
		// The token passed may be null; the result arrives later as a bus event.
		communicator.getTeams(FirebaseInstanceId.getInstance().getToken());
        if (FirebaseInstanceId.getInstance().getToken() != null) {
            FirebaseInstanceId.getInstance().getToken();
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
		sendSubscriptions();
	}

	/**
	 * Builds a comma-separated id list from subscribed teams, e.g. ids 4 and 9 give "4,9", and
	 * sends an empty string when none are subscribed. Nothing is sent without a Firebase token.
	 * following_team is set for each subscribed team, so it ends holding the last one's name.
	 */
	public final void sendSubscriptions(){
        if (FirebaseInstanceId.getInstance().getToken() != null) {
            String teamId = "";
             for(Team t: teams){
                if(t.isSuscrito()){
                    if (teamId.equals("")) {
                        teamId = String.valueOf(t.getId());
                    } else {
                        teamId = teamId.concat(",").concat(String.valueOf(t.getId()));
                    }
                    analytics.setUserProperty("following_team", t.getNombre());
                }
            }
            Bundle params = new Bundle();
            params.putString("action", "/api/subscribe");
            params.putString("label", "subscribe");
            analytics.logEvent("ws_api_subscribe", params);

            communicator.pushSubscribe(FirebaseInstanceId.getInstance().getToken(), teamId);
        }
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public TeamFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SessionStore.setFragment(this);
		if (getArguments() != null) {
			// column-count is read only when arguments exist; otherwise the default of 1 stays.
			mColumnCount = getArguments().getInt("column-count");
		}
		communicator = new Communicator();
		// Starts empty so sendSubscriptions can run before any TeamsEvent arrives.
		teams = new ArrayList<>();
	}

	@Subscribe
	public void TeamsEvent(TeamsEvent event) {
		if (event.getTeamsResponse() != null) {
			ArrayList<Competition> competitions = event.getTeamsResponse().getData().getCompetitions();
			if (competitions != null && competitions.size() > 0) {
				// The list is replaced only when competitions exist: each competition adds a
				// header Team built from its name, followed by its teams with logos prefixed by
				// BeinSportsApplication.API_PUSHURL.
				teams = new ArrayList<>();
				for (Competition compet : competitions) {
					Team team2 = new Team(compet.getNombre());
					teams.add(team2);
					for (Team team : compet.getEquipos()) {
						team.setLogo(BeinSportsApplication.API_PUSHURL + team.getLogo());
						teams.add(team);
					}
				}
			}
			progressBar.setVisibility(View.INVISIBLE);
			// The table adapter needs gridLayoutManager, which onCreateView creates under the same
			// flag because it forces 10 columns.
			if (SessionStore.isYouboraEnabled()) {
				TeamTableAdapter teamTableAdapter = new TeamTableAdapter(teams, this);
				recyclerView.setAdapter(teamTableAdapter);
				gridLayoutManager.setSpanSizeLookup(new HeaderSpanSizeLookup(this, teamTableAdapter));
			} else {
				recyclerView.setAdapter(new TeamAdapter(teams, this));
			}
		} else if (!teamsRequested) {
			// A null response triggers one retry with a null token.
			communicator.getTeams(null);
			teamsRequested = true;
		}
	}

	@Subscribe
	public void RegisterPushEvent(RegisterPushEvent event){
		if(event.getRegisterPushResponse().getRegisterResponse().getToken()!=null){
			// Keeps the registration token in SessionStore only when one is returned.
			SessionStore.setPushToken(event.getRegisterPushResponse().getRegisterResponse().getToken());
		}
	}

	@Subscribe
	public void SubscribePushEvent(SubscribePushEvent event){
		event.getSubscribePushResponse().getStatus().equals("ok");
	}

	@Subscribe
	public void onErrorEvent(ErrorEvent event) {
		// The spinner is hidden on any error; the alert needs an attached fragment and a known
		// SessionStore activity.
		progressBar.setVisibility(View.INVISIBLE);
		if (isAdded()) {
			if(SessionStore.getActivity()!=null){
				AppUtils.showAlertDialog(SessionStore.activity.getString(R.string.atention),
						SessionStore.activity.getString(R.string.error_network),
						SessionStore.activity, null);}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_team_list, container, false);

		if (SessionStore.isYouboraEnabled()) {
			mColumnCount = 10;
		}

		Context context = view.getContext();
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		recyclerView = (RecyclerView) view.findViewById(R.id.list);
		if (mColumnCount <= 1) {
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
		} else {
			gridLayoutManager = new GridLayoutManager(context, mColumnCount);
			recyclerView.setLayoutManager(gridLayoutManager);
		}
		// mListener is assigned in onAttach, which runs before onCreateView; a NotificationDialog
		// is also shown every time the view is built.
		mListener.setToolbarTitle(getString(R.string.menu_notifications));
		NotificationDialog notification = new NotificationDialog(getActivity());
		notification.setCancelable(true);
		notification.show();
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnTeamInteractionListener) {
			mListener = (OnTeamInteractionListener) context;
		} else {
			// Both onAttach overloads apply the same check because older platforms call only the
			// Activity form.
			throw new RuntimeException(context.toString()
					+ " must implement OnListFragmentInteractionListener");
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnTeamInteractionListener) {
			mListener = (OnTeamInteractionListener) activity;
		} else {
			throw new RuntimeException(activity.toString()
					+ " must implement OnListFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {

		super.onDetach();
		// Cleared so the fragment holds no reference to the host after detaching.
		mListener = null;
	}

	@Override
	public final void onTeamClick(Team me){
		// Toggles the subscribed flag on the list entry equal to the clicked team; the change is
		// sent only later, by sendSubscriptions in onPause.
		int index = teams.indexOf(me);
		teams.get(index).setSuscrito(!me.isSuscrito());
	}


	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnTeamInteractionListener {
		void setToolbarTitle(String title);
	}

	/**
	 * Makes header rows span the whole grid while team rows take one column, e.g. with 10 columns
	 * a header gets 10 and each team 1.
	 */
	static final class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
	   final TeamFragment fragment;
	   final TeamTableAdapter tableAdapter;

	   HeaderSpanSizeLookup(TeamFragment fragment, TeamTableAdapter tableAdapter) {
	      this.fragment = fragment;
	      this.tableAdapter = tableAdapter;
	   }

	   @Override
	   public final int getSpanSize(int position) {
	      return this.tableAdapter.isHeader(position)?this.fragment.gridLayoutManager.getSpanCount():1;
	   }
	}
}
