/*
 * Application subclass that brings up the DRM SDK and holds process-wide session state in static
 * fields. onCreate first publishes itself as instance and loads the server base URLs from string
 * resources. It then hands itself to SessionStore and initialises ErrorNotifier, and only after
 * that calls the superclass. The overrides below supply the SDK's parameters, security handler and
 * licence, and receive its outcome. All session values are static, so they are shared by every
 * caller and last only as long as the process.
 */
package com.raltavo.beinsports;

import android.util.Log;

import com.cytavex.hss.HSSApplication;
import com.cytavex.hss.HSSParams;

import com.raltavo.beinsports.hssplayer.views.HSSPlayerView;
import com.raltavo.beinsports.response.ErrorResponse;
import com.raltavo.beinsports.response.ErrorYouboraResponse;

import unnamed.ErrorNotifier;
import unnamed.SecurityEventCallback;
import unnamed.SessionStore;

/**
 * The app: starts the DRM SDK (HSSApplication) with ErrorNotifier as its security handler, and
 * holds the session values SessionStore keeps in memory and the servers' base URLs, read from the
 * settings in res/values/settings.xml. The constructor does nothing, since Communicator and the API
 * classes extend this class for its constants.
 */
public class BeinSportsApplication extends HSSApplication {

	/**
	 * Set at the start of onCreate, so it is null until the application has been created.
	 */
	public static BeinSportsApplication instance;

	/** The player view that plays now. */
	public static final class PlayerManager {
		/**
		 * Null until some caller assigns it; this class never writes it.
		 */
		public HSSPlayerView playerView;
	}

	/**
	 * One per application object, reached through getPlayerManager.
	 */
	private final PlayerManager playerManager = new PlayerManager();

	/**
	 * Loaded from resources in onCreate, so these are null before it runs; API builds its URLs
	 * from API_BASEURL.
	 */
	public static String API_BASEURL;
	public static String API_PUSHURL;
	public static String API_YOUBORA;
	public static String API_BALANCER;
	public static String API_DEVICE_TYPE;

	/**
	 * Session values start as null, 0 or false and change only through the static setters below.
	 */
	private static String cookie;
	private static String email;
	private static String password;
	private static String token;
	private static String pushToken;
	private static String hash;
	private static String uuidUser;
	private static String vapp;
	private static String chromecastID;
	private static String player;
	private static String chromecastCurrentStreamId;
	private static String titleYoubora;
	private static String cacheChannels;
	private static String cacheGuide;
	private static String cacheBeinMax;
	private static String cacheLegal;
	private static int authorized;
	private static int hashTime;
	private static int refresh_time;
	private static int hashTimeOnScreen;
	private static boolean push;
	private static ErrorResponse error;
	private static ErrorYouboraResponse errorYoubora;

	@Override
	public void onCreate() {
		// Published first so that code running during the rest of onCreate, including the
		// superclass, can reach the application through instance.
		instance = this;
		// Resource lookups need the base context, which is attached by onCreate but not yet in the
		// constructor.
		API_BASEURL = getString(R.string.api_baseurl);
		API_PUSHURL = getString(R.string.api_pushurl);
		API_YOUBORA = getString(R.string.api_youbora);
		API_BALANCER = getString(R.string.api_balancer);
		API_DEVICE_TYPE = getString(R.string.api_device_type);
		SessionStore.setApplication(this);
		// ErrorNotifier is initialised before super.onCreate so that getHSSSecurityHandler, which
		// returns its instance, has one to give if the superclass asks during start-up.
		ErrorNotifier.init(this);
		super.onCreate();
	}

	@Override
	public HSSParams getHSSParams() {
		// A new default HSSParams on each call, with no settings customised.
		return new HSSParams();
	}

	@Override
	public SecurityEventCallback getHSSSecurityHandler() {
		return ErrorNotifier.getInstance();
	}

	/** None: the licence ships as the asset application.key, which HSSApplication reads. */
	@Override
	public byte[] getLicense() {
		return null;
	}

	/**
	 * Nothing extra is done once the SDK reports it is ready.
	 */
	@Override
	public void onHSSInitialized() {
	}

	/** The app goes on without the SDK's download and DRM features. */
	@Override
	public void onHSSInitializeFailed(int errorCode) {
		// Only logged; start-up of the rest of the app continues.
		Log.w("BeinSportsApplication", "DRM SDK not started, error " + errorCode);
	}

	public PlayerManager getPlayerManager() {
		return playerManager;
	}

	public static void setCookie(String cookie) {
		BeinSportsApplication.cookie = cookie;
	}

	public static String getEmail() {
		return email;
	}

	public static void setEmail(String email) {
		BeinSportsApplication.email = email;
	}

	public static String getPassword() {
		return password;
	}

	public static void setPassword(String password) {
		BeinSportsApplication.password = password;
	}

	public static String getToken() {
		return token;
	}

	public static void setToken(String token) {
		BeinSportsApplication.token = token;
	}

	public static void setPushToken(String pushToken) {
		BeinSportsApplication.pushToken = pushToken;
	}

	public static String getHash() {
		return hash;
	}

	public static void setHash(String hash) {
		BeinSportsApplication.hash = hash;
	}

	public static String getUuidUser() {
		return uuidUser;
	}

	public static void setUuidUser(String uuidUser) {
		BeinSportsApplication.uuidUser = uuidUser;
	}

	public static String getVapp() {
		return vapp;
	}

	public static void setVapp(String vapp) {
		BeinSportsApplication.vapp = vapp;
	}

	public static String getChromecastID() {
		return chromecastID;
	}

	public static void setChromecastID(String chromecastID) {
		BeinSportsApplication.chromecastID = chromecastID;
	}

	public static String getPlayer() {
		return player;
	}

	public static void setPlayer(String player) {
		BeinSportsApplication.player = player;
	}

	public static String getChromecastCurrentStreamId() {
		return chromecastCurrentStreamId;
	}

	public static void setChromecastCurrentStreamId(String id) {
		chromecastCurrentStreamId = id;
	}

	public static String getTitleYoubora() {
		return titleYoubora;
	}

	public static void setTitleYoubora(String titleYoubora) {
		BeinSportsApplication.titleYoubora = titleYoubora;
	}

	public static String getCacheChannels() {
		return cacheChannels;
	}

	/**
	 * The cache setters store the given string as it is, with no parsing or format check.
	 */
	public static void setCacheChannels(String date) {
		cacheChannels = date;
	}

	public static String getCacheGuide() {
		return cacheGuide;
	}

	public static void setCacheGuide(String date) {
		cacheGuide = date;
	}

	public static String getCacheBeinMax() {
		return cacheBeinMax;
	}

	public static void setCacheBeinMax(String date) {
		cacheBeinMax = date;
	}

	public static String getCacheLegal() {
		return cacheLegal;
	}

	public static void setCacheLegal(String date) {
		cacheLegal = date;
	}

	public static int getAuthorized() {
		return authorized;
	}

	public static void setAuthorized(int authorized) {
		BeinSportsApplication.authorized = authorized;
	}

	public static int getHashTime() {
		return hashTime;
	}

	public static void setHashTime(int hashTime) {
		BeinSportsApplication.hashTime = hashTime;
	}

	public static int getRefresh_time() {
		return refresh_time;
	}

	public static void setRefresh_time(int time) {
		refresh_time = time;
	}

	public static int getHashTimeOnScreen() {
		return hashTimeOnScreen;
	}

	public static boolean isPush() {
		return push;
	}

	public static void setPush(boolean push) {
		BeinSportsApplication.push = push;
	}

	public static ErrorResponse getError() {
		return error;
	}

	/**
	 * Replaces any earlier error; passing null clears it.
	 */
	public static void setError(ErrorResponse error) {
		BeinSportsApplication.error = error;
	}

	public static void setErrorYoubora(ErrorYouboraResponse error) {
		errorYoubora = error;
	}
}
