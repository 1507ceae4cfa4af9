/*
 * Holds process-wide session state in static fields, with typed accessors for credentials, tokens,
 * player settings and cache-expiry stamps. Most setters write both an in-memory copy on the
 * application class and the app's private SharedPreferences file (mode 0), using a blocking
 * commit. Getters read memory when useMemoryCache is true, otherwise preferences with a per-key
 * default. setApplication must run before any preference-backed accessor, since each one
 * dereferences application. The refreshCache methods store an expiry time as text that
 * AppUtils.isExpired later compares against now.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;

import com.raltavo.beinsports.BeinSportsApplication;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.response.ErrorResponse;
import com.raltavo.beinsports.response.ErrorYouboraResponse;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class SessionStore
{ 
	public static boolean ready = false;
	public static String DEBUG_TAG = "DEBUG";
	public static String DETAIL_TAG = "DETAIL";
	public static String ERROR_TAG = "ERROR";
	public static String cytavexTag = "cytavex";
	/**
	 * The pattern for the cache stamps and for AppUtils.isExpired; both sides must use it for the
	 * text comparison to follow time order.
	 */
	private static String dateFormat = "yyyy-MM-dd HH:mm";
	/**
	 * False by default, so getters read the persisted preference values, which survive restarts;
	 * when true they read the in-memory copies that setters also update.
	 */
	public static boolean useMemoryCache = false;
	public static BeinSportsApplication application;
	public static Activity activity;
	public static Fragment fragment;
	/**
	 * Memory only, so it is false again on each process start; AppUtils.getImageSize branches on
	 * it.
	 */
	public static boolean youboraEnabled;
	/** 1 when a cast session may be resumed at start; nothing sets it, so it stays 0. */
	private static int castMode = 0;
	 
	public static String getDateFormat() {
		return dateFormat;
	}

	public static Fragment getFragment() {
		return fragment;
	}

	public static void setFragment(Fragment fragment) {
		SessionStore.fragment = fragment;
	}
	public static Activity getActivity() {
		return activity;
	}

	public static void setActivity(Activity activity) {
		SessionStore.activity = activity;
	}
	
	/**
	 * Only the in-memory copy is set; no preference is written.
	 */
	public static void setCookie(String cookie)
	{
		BeinSportsApplication.setCookie(cookie);
	}
	
	public static BeinSportsApplication getApplication() {
		return application;
	}

	public static void setApplication(BeinSportsApplication application) {
		SessionStore.application = application;
	}

	public static boolean isReady() {
		return ready;
	}

	public static void setReady(boolean ready) {
		SessionStore.ready = ready;
	}
	
	/**
	 * The in-memory copy is written first, then commit() blocks until the preference reaches
	 * storage.
	 */
	public static void setEmail(String email)
	{
		BeinSportsApplication.setEmail(email);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(application.getString(R.string.key_email), email);
		editor.commit();
	}
	
	public static void setPassword(String password)
	{
		BeinSportsApplication.setPassword(password);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(application.getString(R.string.key_password), password);
		editor.commit();
	}
	
	/**
	 * Falls back to an empty string when unset, while token, hash, uuid and email fall back to
	 * null, so callers must handle the right empty value per key.
	 */
	public static String getPassword()
	{
		String password;
		if(useMemoryCache)
		 password = BeinSportsApplication.getPassword();
		else
		 password = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getString
			    (application.getString(R.string.key_password), "");
		
		return password;
	}
	
	public static void setToken(String token)
	{
		BeinSportsApplication.setToken(token);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(application.getString(R.string.key_user_token), token);
		editor.commit();
	}
	
	public static String getToken()
	{
		String token;
		if(useMemoryCache)
		 token = BeinSportsApplication.getToken();
		else
		token = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getString
		    (application.getString(R.string.key_user_token), null);
		return token;
	}
	
	public static void setPushToken(String token)
	{
		BeinSportsApplication.setPushToken(token);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(application.getString(R.string.key_push_token), token);
		editor.commit();
	}
	
	public static void setHash(String hash)
	{
		BeinSportsApplication.setHash(hash);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(application.getString(R.string.key_hash), hash);
		editor.commit();
	}
	
	public static String getHash()
	{
		String hash;
		if(useMemoryCache)
		 hash = BeinSportsApplication.getHash();
		else
		 hash = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getString
			    (application.getString(R.string.key_hash), null);
		return hash;
	}
	
	public static void setUuidUser(String uuidUser)
	{
		BeinSportsApplication.setUuidUser(uuidUser);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(application.getString(R.string.key_uuid_user), uuidUser);
		editor.commit();
	}
	
	public static String getUuidUser()
	{
		String uuid;
		if(useMemoryCache)
		 uuid = BeinSportsApplication.getUuidUser();
		else
		 uuid = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getString
			    (application.getString(R.string.key_uuid_user), null);
		return uuid;
	}
	
	public static void setAuthorized(int auth)
	{
		BeinSportsApplication.setAuthorized(auth);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(application.getString(R.string.key_authorized), auth);
		editor.commit();
	}
	
	/**
	 * -1 when nothing was persisted.
	 */
	public static int getAuthorized()
	{
		int auth;
		if(useMemoryCache)
		 auth = BeinSportsApplication.getAuthorized();
		else 
		 auth = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getInt
			    (application.getString(R.string.key_authorized), -1);
		return auth;
	}
	
    /**
     * Stored under key_vapp; the getter falls back to an empty string.
     */
    public static void setVapp(String auth)
	{
		BeinSportsApplication.setVapp(auth);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(application.getString(R.string.key_vapp), auth);
		editor.commit();
	}
	
	public static String getVapp()
	{
		String auth;
		if(useMemoryCache)
		 auth = BeinSportsApplication.getVapp();
		else
		 auth = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getString
			    (application.getString(R.string.key_vapp), "");
		return auth;
	}
	
	public static void setChromecastId(String id)
	{
		BeinSportsApplication.setChromecastID(id);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(application.getString(R.string.key_ccapid), id);
		editor.commit();
	}
	
	public static String getChromecastId()
	{
		String id;
		// When nothing is persisted, the app_id string resource is returned instead.
		if(useMemoryCache)
			id = BeinSportsApplication.getChromecastID();
		else
			id = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getString
					(application.getString(R.string.key_ccapid), application.getString(R.string.app_id));
		
		return id;
	}

	public static void setHashTime(int time)
	{
		BeinSportsApplication.setHashTime(time);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(application.getString(R.string.key_hash_time), time);
		editor.commit();
	}
	
	public static int getHashTime()
	{
		int time;
		// The preference path falls back to 1800 when nothing is stored.
		if(useMemoryCache)
			time = BeinSportsApplication.getHashTime();
		else
			time = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getInt
					(application.getString(R.string.key_hash_time), 1800);
		return time;
	}

	public static void setPlayer(String player)
	{
		BeinSportsApplication.setPlayer(player);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(application.getString(R.string.key_player), player);
		editor.commit();
	}

	public static String getPlayer()
	{
		String player;
		if(useMemoryCache)
			player = BeinSportsApplication.getPlayer();
		else
			player = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getString
					(application.getString(R.string.key_player), "");
		return player;
	}

	/**
	 * Stored under key_show_push_menu; isPush falls back to false.
	 */
	public static void setPush(boolean push)
	{
		BeinSportsApplication.setPush(push);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(application.getString(R.string.key_show_push_menu), push);
		editor.commit();
	}

	public static boolean isPush()
	{
		boolean push;
		if(useMemoryCache)
			push = BeinSportsApplication.isPush();
		else
			push = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getBoolean
					(application.getString(R.string.key_show_push_menu), false);
		return push;
	}

	/**
	 * This class has no matching setter; from preferences it returns 5 unless
	 * key_hash_time_on_screen has been written.
	 */
	public static int getHashTimeOnScreen()
	{
		int time;
		if(useMemoryCache)
			time = BeinSportsApplication.getHashTimeOnScreen();
		else
			time = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getInt
					(application.getString(R.string.key_hash_time_on_screen), 5);
		return time;
	}
	
	/**
	 * Persists the current cast stream id; the getter falls back to an empty string.
	 */
	public static void setChromecastStreamId(String hash)
	{
		BeinSportsApplication.setChromecastCurrentStreamId(hash);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(application.getString(R.string.key_chromecastStreamId), hash);
		editor.commit();
	}
	
	public static String getChromecastStreamId()
	{
		String hash;
		if(useMemoryCache)
			hash = BeinSportsApplication.getChromecastCurrentStreamId();
		else
			hash = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getString
					(application.getString(R.string.key_chromecastStreamId), "");
		return hash;
	}
	
	public static String getEmail()
	{
		// The local named token holds the email; null when never stored.
		String token;
		if(useMemoryCache)
		 token = BeinSportsApplication.getEmail();
		else
		 token = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getString
			    (application.getString(R.string.key_email), null);
		return token;
	}
	
	/**
	 * Errors, the refresh time and the title below live only in memory and are lost on process
	 * restart.
	 */
	public static void setError(ErrorResponse error)
	{
		BeinSportsApplication.setError(error);
	}
	
	public static void setErrorYoubora(ErrorYouboraResponse error)
	{
		BeinSportsApplication.setErrorYoubora(error);
	}
	
	public static ErrorResponse getError()
	{
		return BeinSportsApplication.getError();
	}
	
	public static void setRefreshTime(int time)
	{
		BeinSportsApplication.setRefresh_time(time);
	}
	
	/**
	 * A stored 0 counts as unset and is replaced by 9000 before returning, so this never returns
	 * 0; after setRefreshTime(0), the next read gives 9000.
	 */
	public static int getRefreshTime()
	{
		if(BeinSportsApplication.getRefresh_time() == 0)
			BeinSportsApplication.setRefresh_time(9000);

		return BeinSportsApplication.getRefresh_time();
	}

	public static int getCastMode()
	{
		return castMode;
	}

	public static boolean isYouboraEnabled()
	{
		return youboraEnabled;
	}

	public static void setYouboraEnabled(boolean enabled)
	{
		youboraEnabled = enabled;
	}

	public static void setTitleYoubora(String title)
	{
		BeinSportsApplication.setTitleYoubora(title);
	}

	public static String getTitleYoubora()
	{
		return BeinSportsApplication.getTitleYoubora();
	}
	
	public static void refreshCacheChannels()
	{
 		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
 		Date dataFile = new Date();
 		// Valid for 30 minutes: now plus 1,800,000 ms. Stamped at 14:10, the text ends in 14:40;
 		// isExpired turns true from 14:41, because 14:40 equals now and is not yet expired.
 		dataFile.setTime(System.currentTimeMillis() + 30 * 60 * 1000);
 		String date = df.format(dataFile);
 		BeinSportsApplication.setCacheChannels(date);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(application.getString(R.string.key_cache_channels), date);
		editor.commit();
	}
	
	/**
	 * Empty when never stamped, and isExpired treats empty as not expired, so a missing stamp
	 * alone never marks the cache stale there.
	 */
	public static String getCacheChannels()
	{
		String date;
		if(useMemoryCache)
		 date = BeinSportsApplication.getCacheChannels();
		else
		 date = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getString
			    (application.getString(R.string.key_cache_channels), "");
		return date;
	}
	
    public static void refreshCacheGuide()
	{
 		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
 		Date dataFile = new Date();
 		// Eight-hour validity, the longest after the 24-hour stamp.
 		dataFile.setTime(System.currentTimeMillis() + 8 * 60 * 60 * 1000);
 		String date = df.format(dataFile);
 		BeinSportsApplication.setCacheGuide(date);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(application.getString(R.string.key_cache_guide), date);
		editor.commit();
	}
	
	public static String getCacheGuide()
	{
		String date;
		if(useMemoryCache)
		 date = BeinSportsApplication.getCacheGuide();
		else
		 date = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getString
			    (application.getString(R.string.key_cache_guide), "");
		return date;
	}
	
	public static void refreshCacheBeinMax()
	{
 		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
 		Date dataFile = new Date();
 		// Fifteen-minute validity, the shortest of the four stamps.
 		dataFile.setTime(System.currentTimeMillis() + 15 * 60 * 1000);
 		String date = df.format(dataFile);
 		BeinSportsApplication.setCacheBeinMax(date);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(application.getString(R.string.key_cache_bein_max), date);
		editor.commit();
	}
	
	public static String getCacheBeinMax()
	{
		String date;
		if(useMemoryCache)
		 date = BeinSportsApplication.getCacheBeinMax();
		else
		 date = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getString
			    (application.getString(R.string.key_cache_bein_max), "");
		return date;
	}
	
	public static void refreshCacheLegal()
	{
 		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
 		Date dataFile = new Date();
 		// The product is an int before it is added to the long time: 24 hours is 86,400,000 and
 		// fits, but a span past about 24.8 days would overflow without a long literal.
 		dataFile.setTime(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
 		String date = df.format(dataFile);
 		BeinSportsApplication.setCacheLegal(date);
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(application.getString(R.string.key_cache_legal), date);
		editor.commit();
	}
	
	public static String getCacheLegal()
	{
		String date;
		if(useMemoryCache)
		 date = BeinSportsApplication.getCacheLegal();
		else
		 date = application.getSharedPreferences(application.getString(R.string.app_preferences), 0).getString
			    (application.getString(R.string.key_cache_legal), "");
		return date;
	}

	/**
	 * Persisted only, with no in-memory copy; afterwards shouldShowRatingDialog and
	 * AppUtils.hasPastPlayRun return false, across restarts too.
	 */
	public static void hideRatingDialog()
	{
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(application.getString(R.string.key_show_rating_dialog), false);
		editor.commit();
	}

	public static boolean shouldShowRatingDialog()
	{
		SharedPreferences settings = application.getSharedPreferences(application.getString(R.string.app_preferences), 0);
		// Always read from preferences, whatever useMemoryCache says; true until hideRatingDialog
		// runs.
		return settings.getBoolean(application.getString(R.string.key_show_rating_dialog), true);
	}
}
