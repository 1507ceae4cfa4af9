/*
 * Hosts the tablet screen: a toolbar, header and footer bars, two side panels and a content panel
 * whose fragment the goTo and show methods swap, each also setting the panel width weights. Menu
 * taps pass through one click listener, which clears every highlight, navigates, marks one item
 * selected and logs a Firebase select_content event; a touch listener shows pressed artwork only
 * while a finger is down. playStream sends a stream to cast, to an in-app PlayReady fragment or to
 * a separate player activity, and that activity's result code can trigger logout or a return home.
 * On each resume the activity registers with ErrorNotifier, shows queued messages and, unless it
 * has just returned from the player, asks AuthDao to check the session, logging in again with
 * stored credentials when the session is rejected.
 */
package com.raltavo.beinsports.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.dao.AuthDao;
import com.raltavo.beinsports.hssplayer.HSSPlayerActivity;
import com.raltavo.beinsports.view.fragments.BeinMaxFragment;
import com.raltavo.beinsports.view.fragments.ChannelListFragment;
import com.raltavo.beinsports.view.fragments.ChannelListFragment_;
import com.raltavo.beinsports.view.fragments.GuideFragment;
import com.raltavo.beinsports.view.fragments.GuideFragment_;
import com.raltavo.beinsports.view.fragments.HomeFragment_;
import com.raltavo.beinsports.view.fragments.LegalAdviceFragment;
import com.raltavo.beinsports.view.fragments.LegalAdviceFragment_;
import com.raltavo.beinsports.view.fragments.LoginFragment;
import com.raltavo.beinsports.view.fragments.LoginFragment_;
import com.raltavo.beinsports.view.fragments.PlayReadyFragment;
import com.raltavo.beinsports.view.fragments.PlayReadyFragment_;
import com.raltavo.beinsports.view.fragments.TeamFragment;
import com.raltavo.beinsports.view.fragments.VodsTabletFragment;

import unnamed.AppUtils;
import unnamed.ErrorNotifier;
import unnamed.HostActivity;
import unnamed.SessionStore;

/**
 * Implements the ErrorNotifier listener for message dialogs, HostActivity for the navigation and
 * toolbar calls fragments make, and the team and tablet VOD fragment callbacks. castConnected,
 * castManager, mediaId and firebaseAnalytics are inherited, not declared here.
 */
public class MainActivityTablet extends BaseActivityCast implements ErrorNotifier.MessageListener, HostActivity, TeamFragment.OnTeamInteractionListener, VodsTabletFragment.OnVodTabletListener {

	/**
	 * View references used by setupViews and the selection helpers; they are not assigned in this
	 * class, so they must be bound before setupViews runs. setupViews tolerates some missing menu
	 * views, but logout and the set...Selected helpers do not check for null, so every layout this
	 * activity uses must provide them.
	 */
	RelativeLayout helpLayout;

	RelativeLayout clientsLayout;

	RelativeLayout channelsLayout;

	RelativeLayout scheduleLayout;

	RelativeLayout loginLayout;

	ImageView legalIcon;

	/**
	 * Each menu item has a normal and a pressed image; the helpers always show one and hide the
	 * other, so only one of each pair is visible.
	 */
	ImageView legalIconPressed;

	ImageView homeIcon;

	ImageView homeIconPressed;

	ImageView loginIcon;

	ImageView loginIconPressed;

	ImageView clientsIcon;

	ImageView clientsIconPressed;

	ImageView scheduleIcon;

	TextView titleText;

	ImageView scheduleIconPressed;

	ImageView channelsIcon;

	ImageView helpIcon;

	ImageView helpIconPressed;

	ImageView channelsIconPressed;

	RelativeLayout sideLeftPanel;

	LinearLayout sideRightPanel;

	RelativeLayout contentPanel;

	TextView versionText;

	TextView loginLabel;

	TextView helpLabel;

	TextView scheduleLabel;

	TextView channelsLabel;

	TextView clientsLabel;

	ImageView notificationsIcon;

	ImageView notificationsIconPressed;

	/**
	 * Exposed through getCastButton; it is visible only while logged in, as set by setupViews,
	 * setLoggedInState and the player-result logout path.
	 */
	public MediaRouteButton castButton;

	Toolbar toolbar;

	RelativeLayout headerBar;

	RelativeLayout footerBar;

	RelativeLayout vodLayout;

	ImageView vodIcon;

	ImageView vodIconPressed;

	TextView vodLabel;

	RelativeLayout otherLivesLayout;

	ImageView otherLivesIcon;

	ImageView otherLivesIconPressed;

	TextView otherLivesLabel;

	/**
	 * playStream stores streamHash in mediaUrl and publicPoint in licenseUrl; mediaUrl is copied
	 * into mediaId when casting.
	 */
	private String mediaUrl = "";
	private String licenseUrl = "";
	/**
	 * Gates the session check in onResume. onActivityResult clears it when the player returns, and
	 * onPause or resetSessionCheck set it back, so only the resume right after the player skips
	 * the check.
	 */
	private boolean sessionCheckEnabled = true;

	/**
	 * Must run after the view fields are bound: it installs the toolbar, shows home, wires both
	 * listeners to each menu view that exists, and sets the login artwork, cast button,
	 * notifications icon and VOD entry from SessionStore state.
	 */
	public final void setupViews() {
		VideoCastManager.a(this);
		setSupportActionBar(toolbar);
		// The toolbar is padded down by the status bar height only on SDK levels above 19; on 19
		// and below it gets no padding.
		if (Build.VERSION.SDK_INT > 19) {
			toolbar.setPadding(0, AppUtils.getStatusBarHeight(), 0, 0);
		}

		// goToHome also resets the weights, so the side panels start at zero width before any menu
		// item is tapped.
		goToHome();

		// Each view gets both listeners; the touch listener returns false, so the click listener
		// still receives the tap.
		if (otherLivesLayout != null)
			otherLivesLayout.setOnClickListener(menuClickListener);
		if (vodLayout != null)
			vodLayout.setOnClickListener(menuClickListener);
		if (clientsLayout != null)
			clientsLayout.setOnClickListener(menuClickListener);
		if (channelsLayout != null)
			channelsLayout.setOnClickListener(menuClickListener);
		if (loginLayout != null)
			loginLayout.setOnClickListener(menuClickListener);
		if (legalIcon != null)
			legalIcon.setOnClickListener(menuClickListener);
		if (notificationsIcon != null)
			notificationsIcon.setOnClickListener(menuClickListener);
		if (homeIcon != null)
			homeIcon.setOnClickListener(menuClickListener);
		if (scheduleLayout != null)
			scheduleLayout.setOnClickListener(menuClickListener);

		if (helpLayout != null)
			helpLayout.setOnClickListener(menuClickListener);

		if (otherLivesLayout != null)
			otherLivesLayout.setOnTouchListener(menuTouchListener);
		if (vodLayout != null)
			vodLayout.setOnTouchListener(menuTouchListener);
		if (clientsLayout != null)
			clientsLayout.setOnTouchListener(menuTouchListener);
		if (channelsLayout != null)
			channelsLayout.setOnTouchListener(menuTouchListener);
		if (loginLayout != null)
			loginLayout.setOnTouchListener(menuTouchListener);
		if (legalIcon != null)
			legalIcon.setOnTouchListener(menuTouchListener);
		if (notificationsIcon != null)
			notificationsIcon.setOnTouchListener(menuTouchListener);
		if (homeIcon != null)
			homeIcon.setOnTouchListener(menuTouchListener);
		if (scheduleLayout != null)
			scheduleLayout.setOnTouchListener(menuTouchListener);
		if (helpLayout != null)
			helpLayout.setOnTouchListener(menuTouchListener);

		// A non-null, non-empty token counts as logged in; the login menu tap and playStream use
		// the same test.
		if (SessionStore.getToken() != null && !SessionStore.getToken().equals("")) {
			if (loginIcon != null) {
				loginIcon.setImageResource(R.drawable.button_desconectate);
				loginIconPressed.setImageResource(R.drawable.button_desconectate_hover);
				loginLabel.setText(R.string.menu_logout);
			}
			if (castButton != null)
				castButton.setVisibility(View.VISIBLE);
		} else {
			if (loginIcon != null) {
				loginIcon.setImageResource(R.drawable.button_conectate);
				loginIconPressed.setImageResource(R.drawable.button_conectate_hover);
				loginLabel.setText(R.string.menu_login);
			}
			if (castButton != null)
				castButton.setVisibility(View.GONE);
		}

		// The notifications icon shows only when push is enabled; setNotificationsSelected checks
		// the same flag so later clears cannot reveal it.
		if (SessionStore.isPush()) {
			notificationsIcon.setVisibility(View.VISIBLE);
		} else {
			notificationsIcon.setVisibility(View.GONE);
		}

		// The VOD entry shows only when the player equals cytavexTag; getPlayer must return
		// non-null because equals is called on it.
		if (SessionStore.getPlayer().equals(SessionStore.cytavexTag)) {
			vodLayout.setVisibility(View.VISIBLE);
		} else {
			vodLayout.setVisibility(View.GONE);
		}

		initCast(castButton);

		// The version label is the text_version string, a space, then the app version name.
		versionText.setText(getString(R.string.text_version) + " " + AppUtils.getAppVersionName());
	}

	/**
	 * Gives the content panel all the row width (weight 1) and both side panels weight 0 with zero
	 * base width, so the side panels collapse; home and VOD screens use this layout.
	 */
	private void resetPanelWeights(){
		if (contentPanel != null)
			contentPanel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		if (sideLeftPanel != null)
			sideLeftPanel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0));
		if (sideRightPanel != null)
			sideRightPanel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0));
	}

	/**
	 * With zero base widths the row is split by weight alone: on a 1000 px wide row the content
	 * gets 800 px and each side panel 100 px. Unlike resetPanelWeights, none of the panels is
	 * checked for null here.
	 */
	private void setMenuPanelWeights(){
		contentPanel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.8f));
		sideLeftPanel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.1f));
		sideRightPanel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.1f));
	}


	@Override
	public void goToHome() {
		// Unlike the other screens, home is always replaced, even if it is already showing.
		replaceFragment(new HomeFragment_());
		resetPanelWeights();
	}

	@Override
	public void goToChannels() {
		// Replacement is skipped when SessionStore's current fragment is already a
		// ChannelListFragment, so a repeated tap neither rebuilds the screen nor changes the
		// weights.
		if (!(SessionStore.getFragment() instanceof ChannelListFragment)){
			replaceFragment(new ChannelListFragment_());
			setMenuPanelWeights();
		}
	}

	@Override
	public void goToMoreLives() {
		if (!(SessionStore.getFragment() instanceof BeinMaxFragment)){
			// The bein max screen uses the 0.8/0.1/0.1 menu split.
			replaceFragment(BeinMaxFragment.newInstance());
			setMenuPanelWeights();
		}
	}

	public void showVods() {
		// VOD uses full-width content like home, not the menu split.
		if (!(SessionStore.getFragment() instanceof VodsTabletFragment)){
			replaceFragment(VodsTabletFragment.newInstance());
			resetPanelWeights();
		}
	}

	@Override
	public void goToSchedule() {
		// The guide screen is shown with the menu split, and only if the current fragment is not a
		// GuideFragment.
		if (!(SessionStore.getFragment() instanceof GuideFragment)) {
			replaceFragment(new GuideFragment_());
			setMenuPanelWeights();
		}
	}

	@Override
	public void showLogin() {
		// The login screen is shown with the menu split; callers include the login tap, playStream
		// without a token, the player-result logout and a failed re-login.
		if (!(SessionStore.getFragment() instanceof LoginFragment)) {
			replaceFragment(new LoginFragment_());
			setMenuPanelWeights();
		}
	}

	@Override
	public void logout() {
		// Empty strings clear the token and user id, and the token checks elsewhere treat an empty
		// token as logged out.
		SessionStore.setToken("");
		SessionStore.setUuidUser("");
		invalidateOptionsMenu();

		clearBackStack(false);

		// Runs only while a cast session is connected; any exception is printed and logout carries
		// on.
		if (castConnected) {
			try {
				castManager.q();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// logout switches the login artwork back but leaves the cast button as it was; the
		// player-result path hides the button itself.
		loginIcon.setImageResource(R.drawable.button_conectate);
		loginIconPressed.setImageResource(R.drawable.button_conectate_hover);
		loginLabel.setText(R.string.menu_login);

		// All highlights are cleared, home included, and the shown fragment is left unchanged.
		setLoginSelected(false);
		setLegalSelected(false);
		setOtherLivesSelected(false);
		setChannelsSelected(false);
		setHomeSelected(false);
		setScheduleSelected(false);
		setVodSelected(false);
		setHelpSelected(false);
		setClientsSelected(false);
		setNotificationsSelected(false);
	}

	@Override
	public void setLoggedInState() {
		loginIcon.setImageResource(R.drawable.button_desconectate);
		loginIconPressed.setImageResource(R.drawable.button_desconectate_hover);
		loginLabel.setText(R.string.menu_logout);

		castButton.setVisibility(View.VISIBLE);
	}

	public void showLegalAdvice() {
		// The legal screen uses the menu split and is skipped if a LegalAdviceFragment is already
		// showing.
		if (!(SessionStore.getFragment() instanceof LegalAdviceFragment)) {
			replaceFragment(new LegalAdviceFragment_());
			setMenuPanelWeights();
		}
	}

	public void showNotifications() {
		// Unlike the other screens, no weights are set; noOp hides both side panels instead.
		if (!(SessionStore.getFragment() instanceof TeamFragment)) {
			replaceFragment(TeamFragment.newInstance());
			noOp();
		}
	}

	/**
	 * Every item is cleared before the switch so only the tapped one ends highlighted. Taps on
	 * notifications or on an unlisted id leave ITEM_ID unset, but select_content is still logged
	 * with CONTENT_TYPE alone.
	 */
	View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			final Bundle params = new Bundle();

			setLoginSelected(false);
			setLegalSelected(false);
			setOtherLivesSelected(false);
			setChannelsSelected(false);
			setHomeSelected(false);
			setScheduleSelected(false);
			setVodSelected(false);
			setHelpSelected(false);
			setClientsSelected(false);
			setNotificationsSelected(false);

			switch (view.getId()) {
				case R.id.bt_home:
					goToHome();
					setHomeSelected(true);
					params.putString(FirebaseAnalytics.Param.ITEM_ID, "menu_home_button");
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tablet menu home");
					break;
				case R.id.ly_connect:
					// When logged in, the tap only opens a confirm dialog: logout runs only on the
					// positive button, and any other button does nothing. The analytics values are
					// recorded at the tap, before the user answers.
					if (SessionStore.getToken() != null && !SessionStore.getToken().equals("")) {
						AppUtils.showTwoButtonDialog(getString(R.string.atention), getString(R.string.warning_logout), MainActivityTablet.this, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										logout();
										break;

									default:
										break;
								}

							}
						}, getString(R.string.si), getString(R.string.no));
						params.putString(FirebaseAnalytics.Param.ITEM_ID, "menu_logout_button");
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tablet menu logout");
					} else {
						showLogin();
						params.putString(FirebaseAnalytics.Param.ITEM_ID, "menu_login_button");
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tablet menu login");
					}
					// The login item is highlighted in both branches, whether the dialog or the
					// login screen follows.
					setLoginSelected(true);
					break;
				case R.id.button_vod:
					showVods();
					setVodSelected(true);
					params.putString(FirebaseAnalytics.Param.ITEM_ID, "menu_vods_button");
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tablet menu vods");
					break;
				case R.id.button_otherlives:
					goToMoreLives();
					setOtherLivesSelected(true);
					params.putString(FirebaseAnalytics.Param.ITEM_ID, "menu_beinmax_button");
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tablet menu beinmax");
					break;
				case R.id.button_channels:
					goToChannels();
					setChannelsSelected(true);
					params.putString(FirebaseAnalytics.Param.ITEM_ID, "menu_channels_button");
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tablet menu channels");
					break;
				case R.id.button_schedule:
					goToSchedule();
					setScheduleSelected(true);
					params.putString(FirebaseAnalytics.Param.ITEM_ID, "menu_guide_button");
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tablet menu guide");
					break;
				case R.id.bt_notifications:
					showNotifications();
					setNotificationsSelected(true);
					break;
				case R.id.bt_legal_advice:
					showLegalAdvice();
					setLegalSelected(true);
					params.putString(FirebaseAnalytics.Param.ITEM_ID, "menu_legal_button");
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tablet menu legal");
					break;
				case R.id.button_clients:
					// Clients and help open a URL from string resources through an ACTION_VIEW
					// intent in another app; the content fragment stays as it was.
					Intent clientesIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_clientes)));
					startActivity(clientesIntent);
					setClientsSelected(true);
					params.putString(FirebaseAnalytics.Param.ITEM_ID, "menu_clientes_button");
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tablet menu clientes");
					break;
				case R.id.button_help:
					Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_ayuda)));
					startActivity(helpIntent);
					setHelpSelected(true);
					params.putString(FirebaseAnalytics.Param.ITEM_ID, "menu_help_button");
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tablet menu help");
					break;
				default:
					break;
			}

			// Every tap, handled or not, adds the same content type before the event is logged.
			params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "menu_selection");

			firebaseAnalytics.logEvent("select_content", params);
		}

	};

	@Override
	public FragmentManager getSupportFragmentManagerCompat() {
		return getSupportFragmentManager();
	}

	@Override
	public void setToolbarTitle(String title) {
		// setToolbarTitle and setTitleText share one path; title must be non-null because equals
		// is called on it.
		setTitleText(title);
	}

	@Override
	public void setTitleText(String title){
		// the home screen shows no title
		if (title.equals(getString(R.string.menu_home))) {
			titleText.setText("");
		} else {
			titleText.setText(title);
		}
	}

	@Override
	public Toolbar getToolbar() {
		return toolbar;
	}

	@Override
	public MediaRouteButton getCastButton() {
		return castButton;
	}

	@Override
	public void hideToolbar() {
		// Hides all the chrome around the content, side panels included. showToolbar restores
		// visibility but not the weights, which stay as last set.
		toolbar.setVisibility(View.GONE);
		headerBar.setVisibility(View.GONE);
		footerBar.setVisibility(View.GONE);
		sideLeftPanel.setVisibility(View.GONE);
		sideRightPanel.setVisibility(View.GONE);
	}

	@Override
	public void showToolbar() {
		toolbar.setVisibility(View.VISIBLE);
		headerBar.setVisibility(View.VISIBLE);
		footerBar.setVisibility(View.VISIBLE);
		sideLeftPanel.setVisibility(View.VISIBLE);
		sideRightPanel.setVisibility(View.VISIBLE);
	}

	@Override
	public void noOp() {
		// Only the side panels are hidden; the toolbar, header and footer stay visible.
		sideLeftPanel.setVisibility(View.GONE);
		sideRightPanel.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// This special case applies only while a PlayReadyFragment is showing, and it reads the
		// platform android.app FragmentManager back stack. With no entries it returns home and
		// highlights home instead of leaving the activity.
		if (SessionStore.getFragment() != null && SessionStore.getFragment() instanceof PlayReadyFragment) {
			android.app.FragmentManager manager = getFragmentManager();
			if (manager.getBackStackEntryCount() > 0) {
				manager.popBackStack();
			} else {
				goToHome();
				setHomeSelected(true);
			}

		} else {
			// Any other screen gets the default back behaviour.
			super.onBackPressed();
		}
	}

	@Override
	public void playStream(String streamHash, String streamId, String publicPoint) {
		mediaUrl = streamHash;
		licenseUrl = publicPoint;
		if (AppUtils.isNetworkAvailable(MainActivityTablet.this)) {
			if (SessionStore.getToken() != null && !SessionStore.getToken().equals("")) {
				if (castConnected) {
					// mediaId is set before the inherited startPlayback is called with streamId.
					mediaId = mediaUrl;
					startPlayback(streamId);
				} else {
					if (!SessionStore.getPlayer().equals(SessionStore.cytavexTag)) {
						PlayReadyFragment fragment = new PlayReadyFragment_();
						// The media id and title reach PlayReadyFragment through static setters
						// rather than through the new instance, and publicPoint is used as the
						// title.
						PlayReadyFragment.setMediaId(streamHash);
						PlayReadyFragment.setChromecastTitle(publicPoint);
						replaceFragment(fragment);
					} else {
						launchPlayer(streamHash, streamId, false);
					}
				}
			} else {
				showLogin();
			}
		} else {
			AppUtils.showAlertDialog(getString(R.string.atention), getString(R.string.error_network), MainActivityTablet.this, null);
		}
	}

	/**
	 * The URL goes under "vodurl" for VOD and under "mediaContent" for live, alongside streamId
	 * and the vod flag. Request code 33 ties the result to onActivityResult; for example,
	 * playManifest(m, id) yields vodurl=m, streamId=id and vod=true.
	 */
	private void launchPlayer(String streamHash, String streamId, boolean vod) {
		Intent intent = new Intent(MainActivityTablet.this, HSSPlayerActivity.class);
		if (vod) {
			intent.putExtra("vodurl", streamHash);
		} else {
			intent.putExtra("mediaContent", streamHash);
		}
		intent.putExtra("streamId", streamId);
		intent.putExtra("vod", vod);
		startActivityForResult(intent, 33);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// result of the player started by launchPlayer
			case 33:
				// Any result from the player disables the session check for the resume that
				// follows, since onActivityResult runs before onResume.
				sessionCheckEnabled = false;
				switch (resultCode) {
					case RESULT_OK:
						// With RESULT_OK the loader is shown only when AppUtils.hasPastPlayRun is
						// true.
						if (AppUtils.hasPastPlayRun()) {
							AppUtils.showLoader(MainActivityTablet.this);
						}
						break;
					case 34:
						// showToolbar runs first so the login screen appears with its chrome. The
						// cast button is hidden here explicitly because logout leaves it
						// unchanged.
						showToolbar();
						logout();
						castButton.setVisibility(View.GONE);
						showLogin();
						break;
					case 35:
						// Result 35 returns home without changing the menu highlight.
						goToHome();
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	// message 133 restarts the app from the splash screen
	private Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is created as a field, on the thread building the activity, so message
			// 133 is handled on that thread's looper.
			super.handleMessage(msg);
			switch (msg.what) {
				case 133:
					Intent splash = new Intent(MainActivityTablet.this, SplashActivity_.class);
					startActivity(splash);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					break;
			}
		}
	};

	@Override
	public void onMessage(String message) {
		// When a new message arrives, any restart already scheduled is dropped, so the restart
		// waits until this newer dialog is answered.
		splashHandler.removeMessages(133);
		new AlertDialog.Builder(this)
				.setIcon(R.mipmap.ic_launcher)
				.setTitle("HSS")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both the OK button and a cancel schedule the same restart 2000 ms later.
						// setCancelable(false) blocks the back key and outside touches, so in
						// practice the user must press OK.
						splashHandler.sendEmptyMessageDelayed(133, 2000);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						splashHandler.sendEmptyMessageDelayed(133, 2000);
					}
				})
				.setCancelable(false)
				.create()
				.show();
	}

	@Override
	public void playManifest(String dashmanifest, String vodId) {
		// VOD playback from the tablet fragment always uses the external player with vod set to
		// true, whatever the cast state.
		launchPlayer(dashmanifest, vodId, true);
	}

	@Override
	public void resetSessionCheck() {
		// Re-enables the session check for later resumes.
		sessionCheckEnabled = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// This activity is unregistered while paused; messages raised in that time are not
		// delivered to it. The session check is re-armed for the next resume.
		ErrorNotifier.getInstance().listeners.remove(this);
		sessionCheckEnabled = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		ErrorNotifier errorNotifier = ErrorNotifier.getInstance();
		// listeners is keyed by this activity, so repeated resumes replace the entry instead of
		// adding one.
		errorNotifier.listeners.put(this, this);
		// messages raised before anything listened show now, as on the phone
		for (String message : errorNotifier.pendingMessages) {
			onMessage(message);
		}
		errorNotifier.pendingMessages.clear();
		// SessionStore's activity is set only after the queued messages are shown; the
		// session-check callbacks below read it.
		SessionStore.setActivity(this);

		// The analytics instance is refreshed on each resume; the menu click listener uses it.
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		if (sessionCheckEnabled) {

			// This Handler is created on the main thread, so AuthDao's replies are handled there.
			// Network is re-checked when a reply arrives, and a reply that arrives while offline
			// is ignored.
			Messenger messenger = new Messenger(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					boolean networkAvailable = AppUtils.isNetworkAvailable(SessionStore.getActivity());
					try {
						if (networkAvailable) {
							switch (msg.what) {
								case AuthDao.CHECK_SESSION_OK:
									// Even when the check succeeds, an authorized value of 0 logs
									// the user out.
									if (SessionStore.getAuthorized() == 0) {
										logout();
									}
									break;
								case AuthDao.CHECK_SESSION_KO:
									// session rejected: log in again with the stored credentials
									if (SessionStore.getError().getCode() == 403) {
										// A new login is attempted only for error code 403,
										// authorized 0 and a non-empty stored email; the stored
										// password is hashed with AppUtils.md5 before it is sent.
										// Of the replies, only LOGIN_KO is handled, and it opens
										// the login screen.
										if (SessionStore.getAuthorized() == 0) {
											if (SessionStore.getEmail() != null && !SessionStore.getEmail().equals("")) {
												Messenger messenger = new Messenger(new Handler() {
													@Override
													public void handleMessage(Message msg) {
														try {
															super.handleMessage(msg);
															switch (msg.what) {
																case AuthDao.LOGIN_KO:
																	showLogin();
																	break;
															}
														} catch (Exception e) {

														}
													}
												});
												AuthDao.getInstance().login(messenger, SessionStore.getActivity(), SessionStore.getEmail(), AppUtils.md5(SessionStore.getPassword()));
											}
										}
									}
									break;
							}
						}
					} catch (Exception e) {

					}
				}
			});

			// The check is sent only with a non-empty token; otherwise the messenger built above
			// goes unused.
			if (SessionStore.getToken() != null && !SessionStore.getToken().equals("")) {
				AuthDao.getInstance().checkSession(messenger, SessionStore.getActivity());
			}

		}

	}

	/**
	 * Home, legal and notifications swap icons with GONE; the labelled footer items use INVISIBLE,
	 * which keeps the hidden icon's space.
	 */
	private void setHomeSelected(boolean selected) {
		if (selected) {
			homeIcon.setVisibility(View.GONE);
			homeIconPressed.setVisibility(View.VISIBLE);
		} else {
			homeIcon.setVisibility(View.VISIBLE);
			homeIconPressed.setVisibility(View.GONE);
		}
	}

	private void setLegalSelected(boolean selected) {
		if (selected) {
			legalIcon.setVisibility(View.GONE);
			legalIconPressed.setVisibility(View.VISIBLE);
		} else {
			legalIcon.setVisibility(View.VISIBLE);
			legalIconPressed.setVisibility(View.GONE);
		}
	}

	/**
	 * Nothing happens unless push is enabled, so the clear-all in logout and in the click listener
	 * cannot show the icon that setupViews hid.
	 */
	private void setNotificationsSelected(boolean selected) {
		if (SessionStore.isPush()) {
			if (selected) {
				notificationsIcon.setVisibility(View.GONE);
				notificationsIconPressed.setVisibility(View.VISIBLE);
			} else {
				notificationsIcon.setVisibility(View.VISIBLE);
				notificationsIconPressed.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Besides swapping icons, the label colour marks the selection; the touch listener reuses this
	 * method for the press effect.
	 */
	private void setLoginSelected(boolean selected) {
		if (selected) {
			loginIcon.setVisibility(View.INVISIBLE);
			loginIconPressed.setVisibility(View.VISIBLE);
			loginLabel.setTextColor(getResources().getColor(R.color.home_footer_text_pressed));
		} else {
			loginIcon.setVisibility(View.VISIBLE);
			loginIconPressed.setVisibility(View.INVISIBLE);
			loginLabel.setTextColor(getResources().getColor(R.color.white));
		}
	}

	private void setVodSelected(boolean selected){
		// Nothing happens unless the VOD entry is enabled, tested the same way as in setupViews.
		if (SessionStore.getPlayer().equals(SessionStore.cytavexTag)) {
			if (selected){
				vodIcon.setVisibility(View.INVISIBLE);
				vodIconPressed.setVisibility(View.VISIBLE);
				vodLayout.setBackgroundColor(getResources().getColor(R.color.talbet_toolbar_hold));
				vodLabel.setTextColor(getResources().getColor(R.color.home_footer_text_pressed));
			}else {
				vodIcon.setVisibility(View.VISIBLE);
				vodIconPressed.setVisibility(View.INVISIBLE);
				vodLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				vodLabel.setTextColor(getResources().getColor(android.R.color.white));
			}
		}
	}

	/**
	 * Labelled items also get a highlight background. The touch listener never changes
	 * backgrounds, so the background marks the selected item while the icon and label show the
	 * press.
	 */
	private void setOtherLivesSelected(boolean selected){
		if (selected){
			otherLivesIcon.setVisibility(View.INVISIBLE);
			otherLivesIconPressed.setVisibility(View.VISIBLE);
			otherLivesLayout.setBackgroundColor(getResources().getColor(R.color.talbet_toolbar_hold));
			otherLivesLabel.setTextColor(getResources().getColor(R.color.home_footer_text_pressed));
		}else {
			otherLivesIcon.setVisibility(View.VISIBLE);
			otherLivesIconPressed.setVisibility(View.INVISIBLE);
			otherLivesLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			otherLivesLabel.setTextColor(getResources().getColor(android.R.color.white));
		}
	}

	private void setScheduleSelected(boolean selected) {
		if (selected) {
			scheduleIcon.setVisibility(View.INVISIBLE);
			scheduleIconPressed.setVisibility(View.VISIBLE);
			scheduleLayout.setBackgroundColor(getResources().getColor(R.color.talbet_toolbar_hold));
			scheduleLabel.setTextColor(getResources().getColor(R.color.home_footer_text_pressed));
		} else {
			scheduleIcon.setVisibility(View.VISIBLE);
			scheduleIconPressed.setVisibility(View.INVISIBLE);
			scheduleLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			scheduleLabel.setTextColor(getResources().getColor(android.R.color.white));
		}
	}

	private void setChannelsSelected(boolean selected) {
		if (selected) {
			channelsIcon.setVisibility(View.INVISIBLE);
			channelsIconPressed.setVisibility(View.VISIBLE);
			channelsLayout.setBackgroundColor(getResources().getColor(R.color.talbet_toolbar_hold));
			channelsLabel.setTextColor(getResources().getColor(R.color.home_footer_text_pressed));
		} else {
			channelsIcon.setVisibility(View.VISIBLE);
			channelsIconPressed.setVisibility(View.INVISIBLE);
			channelsLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			channelsLabel.setTextColor(getResources().getColor(android.R.color.white));
		}
	}

	private void setClientsSelected(boolean selected) {
		if (selected) {
			clientsIcon.setVisibility(View.INVISIBLE);
			clientsIconPressed.setVisibility(View.VISIBLE);
			clientsLayout.setBackgroundColor(getResources().getColor(R.color.talbet_toolbar_hold));
			clientsLabel.setTextColor(getResources().getColor(R.color.home_footer_text_pressed));
		} else {
			clientsIcon.setVisibility(View.VISIBLE);
			clientsIconPressed.setVisibility(View.INVISIBLE);
			clientsLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			clientsLabel.setTextColor(getResources().getColor(android.R.color.white));
		}
	}

	private void setHelpSelected(boolean selected) {
		if (selected) {
			helpIcon.setVisibility(View.INVISIBLE);
			helpIconPressed.setVisibility(View.VISIBLE);
			helpLayout.setBackgroundColor(getResources().getColor(R.color.talbet_toolbar_hold));
			helpLabel.setTextColor(getResources().getColor(R.color.home_footer_text_pressed));
		} else {
			helpIcon.setVisibility(View.VISIBLE);
			helpIconPressed.setVisibility(View.INVISIBLE);
			helpLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			helpLabel.setTextColor(getResources().getColor(android.R.color.white));
		}
	}

	/**
	 * ACTION_UP reaches this listener before the click handler runs. So a tap restores the normal
	 * look here, and the click listener that follows then sets the selected look for the item.
	 */
	View.OnTouchListener menuTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
				case R.id.button_channels:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						channelsLabel.setTextColor(getResources().getColor(R.color.home_footer_text_pressed));
						channelsIcon.setVisibility(View.INVISIBLE);
						channelsIconPressed.setVisibility(View.VISIBLE);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						channelsLabel.setTextColor(getResources().getColor(android.R.color.white));
						channelsIcon.setVisibility(View.VISIBLE);
						channelsIconPressed.setVisibility(View.INVISIBLE);
					}
					break;
				case R.id.button_schedule:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						scheduleLabel.setTextColor(getResources().getColor(R.color.home_footer_text_pressed));
						scheduleIcon.setVisibility(View.INVISIBLE);
						scheduleIconPressed.setVisibility(View.VISIBLE);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						scheduleLabel.setTextColor(getResources().getColor(android.R.color.white));
						scheduleIcon.setVisibility(View.VISIBLE);
						scheduleIconPressed.setVisibility(View.INVISIBLE);
					}
					break;
				case R.id.button_clients:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						clientsIcon.setVisibility(View.INVISIBLE);
						clientsIconPressed.setVisibility(View.VISIBLE);
						clientsLabel.setTextColor(getResources().getColor(R.color.home_footer_text_pressed));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						clientsIcon.setVisibility(View.VISIBLE);
						clientsIconPressed.setVisibility(View.INVISIBLE);
						clientsLabel.setTextColor(getResources().getColor(android.R.color.white));
					}
					break;
				case R.id.button_help:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						helpIcon.setVisibility(View.INVISIBLE);
						helpIconPressed.setVisibility(View.VISIBLE);
						helpLabel.setTextColor(getResources().getColor(R.color.home_footer_text_pressed));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						helpIcon.setVisibility(View.VISIBLE);
						helpIconPressed.setVisibility(View.INVISIBLE);
						helpLabel.setTextColor(getResources().getColor(android.R.color.white));
					}
					break;
				case R.id.ly_connect:
					// The login item reuses setLoginSelected for its press, so its label colour
					// changes along with its icon.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						setLoginSelected(true);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						setLoginSelected(false);
					}
					break;
				case R.id.bt_legal_advice:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						legalIcon.setVisibility(View.GONE);
						legalIconPressed.setVisibility(View.VISIBLE);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						legalIcon.setVisibility(View.VISIBLE);
						legalIconPressed.setVisibility(View.GONE);
					}
					break;
				case R.id.bt_notifications:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						notificationsIcon.setVisibility(View.GONE);
						notificationsIconPressed.setVisibility(View.VISIBLE);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						notificationsIcon.setVisibility(View.VISIBLE);
						notificationsIconPressed.setVisibility(View.GONE);
					}
					break;
				case R.id.bt_home:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						homeIcon.setVisibility(View.GONE);
						homeIconPressed.setVisibility(View.VISIBLE);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						homeIcon.setVisibility(View.VISIBLE);
						homeIconPressed.setVisibility(View.GONE);
					}
					break;
				case R.id.button_otherlives:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						otherLivesLabel.setTextColor(getResources().getColor(R.color.home_footer_text_pressed));
						otherLivesIcon.setVisibility(View.INVISIBLE);
						otherLivesIconPressed.setVisibility(View.VISIBLE);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						otherLivesLabel.setTextColor(getResources().getColor(android.R.color.white));
						otherLivesIcon.setVisibility(View.VISIBLE);
						otherLivesIconPressed.setVisibility(View.INVISIBLE);
					}
					break;
				case R.id.button_vod:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						vodLabel.setTextColor(getResources().getColor(R.color.home_footer_text_pressed));
						vodIcon.setVisibility(View.INVISIBLE);
						vodIconPressed.setVisibility(View.VISIBLE);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						vodLabel.setTextColor(getResources().getColor(android.R.color.white));
						vodIcon.setVisibility(View.VISIBLE);
						vodIconPressed.setVisibility(View.INVISIBLE);
					}
					break;
				default:
					break;
			}
			// Returning false leaves the event unconsumed, so the view still handles it and fires
			// its click.
			return false;
		}
	};

}
