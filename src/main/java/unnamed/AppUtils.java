/*
 * Static helpers shared across screens: connectivity checks, image loading, alert dialogs, video
 * surface sizing, a hashed device fingerprint, MD5 hex digests, screen-dependent image size
 * strings, localized day and month names, and string-based expiry checks. Several helpers read
 * SessionStore's static application, so SessionStore.setApplication must run before them. The
 * expiry helpers compare formatted timestamps as plain text. That follows time order only because
 * each pattern puts the largest unit first and zero-pads every field.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.raltavo.beinsports.R;
import com.raltavo.beinsports.dao.MediaDao;
import com.renlelio.MediaPlayerViewModel;
import com.squareup.picasso.Picasso;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class AppUtils
{ 
	 /**
	  * Shared formatters built with the device's default locale and time zone; EEE and EEEE give
	  * the abbreviated and full weekday names in that locale.
	  */
	 public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	 public static final SimpleDateFormat dayTimeFormat = new SimpleDateFormat("dd HH:mm");
	 public static final SimpleDateFormat shortDayFormat = new SimpleDateFormat("EEE");
	 public static final SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE");
	 public static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	 public static final SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	 

	/**
	 * True if either the Wi-Fi or the mobile network is connected. Other network types are not
	 * checked. A type the device lacks yields null NetworkInfo, which counts as not connected.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		if (wifiInfo!=null && wifiInfo.isConnected())
		{
	        return true;
	    }
		else if (mobileInfo != null && mobileInfo.isConnected())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Starts an asynchronous Picasso load into imageView with no callback; an exception while
	 * building the request returns quietly and leaves the view as it was.
	 */
	public static void loadImage(ImageView imageView, String url, Context context)
	{	
		try 
		{
			Picasso.with(context)
		    		.load(url)
		    		.into(imageView, null);

		} 
		catch (Exception e) 
		{
			return;
		}
	}
	
	/**
	 * Changes the calendar in place to midnight of its current date in its own time zone, e.g.
	 * 14:35:12.500 becomes 00:00:00.000.
	 */
	public static void resetTimeOfDay(Calendar cal) 
	{
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	}
	
	/**
	 * context must be an Activity, or the cast throws ClassCastException. Nothing is shown once
	 * that Activity is finishing, because its window can no longer host a dialog.
	 */
	public static void showAlertDialog(String title,
			String text,
			final Context context, 
			DialogInterface.OnClickListener buttonOnClick)
	{
		if(((Activity)context).isFinishing())
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(text)
			   .setCancelable(true)
		       .setPositiveButton("OK", buttonOnClick);
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Both buttons share one listener, which must tell them apart by its which argument:
	 * BUTTON_POSITIVE for button1 and BUTTON_NEGATIVE for button2.
	 */
	public static void showTwoButtonDialog(String title,
												String text,
												final Context context,
												DialogInterface.OnClickListener buttonOnClick,
												String button1,
												String button2)
	{
		if(((Activity)context).isFinishing())
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(text)
				.setCancelable(true)
				.setNegativeButton(button2, buttonOnClick)
				.setPositiveButton(button1, buttonOnClick);

		AlertDialog alert = builder.create();
		alert.show();
	}
	 
	/**
	 * Keeps the video's aspect ratio at the given width: a 1280x720 video at width 1080 gives a
	 * ratio of about 1.778 and a height of 607. A reported height of 0 makes the ratio infinite or
	 * NaN, and the height becomes 0.
	 */
	public static void resizeSurface(MediaPlayerViewModel player, SurfaceView video, int width)
	{
		
		if(player == null || video == null)
			return;
		
		 float ratio = (float)player.getVideoWidth() / (float)player.getVideoHeight();
		 ViewGroup.LayoutParams params = video.getLayoutParams();       
		 float videoWidth = width;   
		 
	     params.width = (int) videoWidth;
	     params.height = (int) (videoWidth / ratio);    
	     video.setLayoutParams(params);
	}
	
	/**
	 * Concatenates a fixed prefix, thirteen digits, the Wi-Fi MAC text and ANDROID_ID, then
	 * returns their MD5 as 32 uppercase hex characters.
	 */
	public  static String getDeviceId(Context context)
    {
        // Each term adds the last decimal digit of a Build field's length, e.g. a MODEL of length
        // 12 adds 2.
        String id = "35" +
                android.os.Build.BOARD.length() % 10 +
                android.os.Build.BRAND.length() % 10 +
                android.os.Build.CPU_ABI.length() % 10 +
                android.os.Build.DEVICE.length() % 10 +
                android.os.Build.DISPLAY.length() % 10 +
                android.os.Build.HOST.length() % 10 +
                android.os.Build.ID.length() % 10 +
                android.os.Build.MANUFACTURER.length() % 10 +
                android.os.Build.MODEL.length() % 10 +
                android.os.Build.PRODUCT.length() % 10 +
                android.os.Build.TAGS.length() % 10 +
                android.os.Build.TYPE.length() % 10 +
                android.os.Build.USER.length() % 10; //13 digits
        
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        
        id = id + wm.getConnectionInfo().getMacAddress();

        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        
        id = id + android_id;
        
        MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        m.update(id.getBytes(),0,id.length());
        byte p_md5Data[] = m.digest();
        
        String retorno = new String();
        // Two hex digits per byte, with a zero added for values up to 0xF: 0x0A becomes 0a, then
        // upper-cased to 0A at the end.
        for (int i=0;i<p_md5Data.length;i++) {
            int b =  (0xFF & p_md5Data[i]);
            if (b <= 0xF) {
                retorno+="0";
            }
            retorno+=Integer.toHexString(b);
        }
        return retorno.toUpperCase();
    }
	
	/**
	 * What the player's analytics carry as tracking info: the app's version and the device.
	 */
	public static String getTrackingInfo()
	{
		// Version name, a semicolon, then manufacturer and model joined by a space, e.g. 3.2;Maker
		// M1; a failed version lookup leaves the string starting with the semicolon.
		return getAppVersionName() + ";" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
	}

	/**
	 * Asks the package manager about this app's own package; if the lookup throws, the result
	 * stays empty.
	 */
	public static String getAppVersionName()
	{
		String versionName = "";
		
	    try
	    {
	    	PackageInfo pInfo = SessionStore.getApplication().getPackageManager().getPackageInfo(SessionStore.getApplication().getPackageName(), 0);
	    	versionName = pInfo.versionName;
	    }
	    catch (PackageManager.NameNotFoundException e) 
	    {
			e.printStackTrace();
		}
	    
	    return versionName;
	}
	
	public static int getStatusBarHeight() 
	{ 
	      int result = 0;
	      // getIdentifier returns 0 when the platform has no dimension by that name, and the
	      // method then returns 0 pixels.
	      int resourceId = SessionStore.getApplication().getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) 
	      {
	          result = SessionStore.getApplication().getResources().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	}
	
	/**
	 * Lowercase 32-character hex MD5 of the input's default-charset bytes; empty if MD5 is
	 * unavailable.
	 */
	public static String md5(String input)
	{
	 
		String md5 = "";
	     
	    try
	    {
	    	//Create MessageDigest object for MD5
	    	MessageDigest digest = MessageDigest.getInstance("MD5");
		    
	    	//Update input string in message digest
			digest.update(input.getBytes());
			
	 
	    	//Converts message digest value in base 16 (hex) 
	    	byte[] messageDigest = digest.digest();
	         
	    	// Create Hex String
	    	StringBuffer hexString = new StringBuffer();
	    	for (int i=0; i<messageDigest.length; i++) 
	    	{
	    		String h = Integer.toHexString(0xFF & messageDigest[i]);
	    		// Pads to two characters so every byte keeps a fixed width, e.g. 0x07 gives 07.
	    		while (h.length() < 2)
	    		h = "0" + h;
	    		hexString.append(h);			
	    	}
	    	
	    	md5 = hexString.toString();
	    	
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
	     
	    return md5;

	}
	 
	 /**
	  * tabletSize holds when width is at most 1.45 times height. A 1280x800 screen gives 1.6 and
	  * fails the test, while 1024x768 gives 1.33 and passes. In portrait every screen is below 1
	  * and passes. The SessionStore flag read first picks the larger size strings.
	  */
	 public static String getImageSize(Activity activity)
	 {
		 boolean amazonDevice = SessionStore.isYouboraEnabled();
		 String size = "";
		 
		 DisplayMetrics metrics = new DisplayMetrics();
		 activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 
		 float ratio = metrics.widthPixels / (float)metrics.heightPixels;
		 boolean tabletSize = ratio <= 1.45f;
		 
		 float density = metrics.densityDpi;
		 
		 // Each test is strictly below the next density bucket, so a 240 dpi screen skips two
		 // branches and lands in the DENSITY_XHIGH branch (320x416 without the flag).
		 if (density < DisplayMetrics.DENSITY_MEDIUM)
			 if(amazonDevice)
			 {
				 if(tabletSize)
					 size = "1700x1110";
				 else
					 size = "2048x800"; 
			 }
			 else
				 size = "320x340";
		 else if (density < DisplayMetrics.DENSITY_HIGH)
		 {
			 if(amazonDevice)
			 {
				 if(tabletSize)
					 size = "1700x1110";
				 else
					 size = "2048x800";
			 }
			 else
				 size = "320x340";
		 }
		 else if (density < DisplayMetrics.DENSITY_XHIGH)
		 {
			 if(amazonDevice)
			 {
				 if(tabletSize)
					 size = "1700x1110";
				 else
					 size = "2048x1110";
			 }
			 else
				 size = "320x416";
		 }
		 else if (density < DisplayMetrics.DENSITY_XXHIGH)
		 {
			 if(amazonDevice)
			 {
				 if(tabletSize)
					 size = "1700x1110";
				 else
					 size = "2048x1110";
			 }
			 else
				 size = "320x416";
		 }
		 else if (density < 640)
		 {
			 if(amazonDevice)
			 {
				 if(tabletSize)
					 size = "1700x1536";
				 else
					 size = "2048x1536";
			 }
			 else
				 size = "414x561";
		 }
		 else
		 {
			 if(amazonDevice)
			 {
				 if(tabletSize)
					 size = "1700x1536";
				 else
					 size = "2048x1536";
			 }
			 else
				 size = "414x561";
		 }
		 
		 // With the flag set, a smallest width of 600 to 649 dp replaces any density result, e.g.
		 // 620 dp gives 1700x700 when tabletSize, else 2048x700.
		 if(amazonDevice)
		 {
			 int width = activity.getResources().getConfiguration().smallestScreenWidthDp;
			 
			 if(width >= 600 && width < 650)
			 {
				 if(tabletSize)
					 size = "1700x700";
				 else
					 size = "2048x700";
			 }
		 }

	     
	     return size;
	 }
	 
	 /**
	  * The soft keyboard is hidden through the focused view's window token; with no focused view
	  * there is no token and nothing happens.
	  */
	 public static void hideKeyboard(Activity activity)
	 {
		 View view = activity.getCurrentFocus();
		 if (view != null) 
		 {
	        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		 }
	 }
	 
	//Returns the name of the day given a calendar object
	 public static String getDayName(Calendar cal, Context context)
	 {
	    String day;
	    // Calendar numbers weekdays from SUNDAY=1 to SATURDAY=7 in every locale; the default
	    // cannot occur for a standard Calendar and falls back to Sunday.
	    switch(cal.get(Calendar.DAY_OF_WEEK))
		{
		case 1:
			day = context.getResources().getString(R.string.sunday);
			break;
		case 2:
			day = context.getResources().getString(R.string.monday);
			break;
		case 3:
			day = context.getResources().getString(R.string.tuesday);
			break;
		case 4:
			day = context.getResources().getString(R.string.wednesday);
			break;
		case 5:
			day = context.getResources().getString(R.string.thursday);
			break;
		case 6:
			day = context.getResources().getString(R.string.friday);
			break;
		case 7:
			day = context.getResources().getString(R.string.saturday);
			break;
		default:
			day = context.getResources().getString(R.string.sunday);
			break;
		}
	    return day;
	 }

	 public static String getMonthName(Calendar cal, Context context)
	 {
		String month;
		// Calendar.MONTH counts from 0 for January to 11 for December; other values, such as
		// UNDECIMBER (12), fall back to January.
		switch(cal.get(Calendar.MONTH))
		{
		case 0:
			month = context.getResources().getString(R.string.january);
			break;
		case 1:
			month = context.getResources().getString(R.string.february);
			break;
		case 2:
			month = context.getResources().getString(R.string.march);
			break;
		case 3:
			month = context.getResources().getString(R.string.april);
			break;
		case 4:
			month = context.getResources().getString(R.string.may);
			break;
		case 5:
			month = context.getResources().getString(R.string.june);
			break;
		case 6:
			month = context.getResources().getString(R.string.july);
			break;
		case 7:
			month = context.getResources().getString(R.string.august);
			break;
		case 8:
			month = context.getResources().getString(R.string.september);
			break;
		case 9:
			month = context.getResources().getString(R.string.october);
			break;
		case 10:
			month = context.getResources().getString(R.string.november);
			break;
		case 11:
			month = context.getResources().getString(R.string.december);
			break;
		default:
			month = context.getResources().getString(R.string.january);
			break;
		}
		return month;
	}

	/**
	 * Expired when time sorts before now, formatted with SessionStore's minute pattern; an empty
	 * string never counts as expired. With now at 10:00 on the same day, 09:30 sorts first and is
	 * expired. A time equal to the current minute is not expired until the next minute.
	 */
	public static boolean isExpired(String time) 
	{
		boolean result = false;
		
		SimpleDateFormat df = new SimpleDateFormat(SessionStore.getDateFormat());
 		Date date = new Date();
 		String now = df.format(date);
 		
 		if(!time.equals(""))
 		if(time.compareTo(now) < 0)
 		 result = true;

		return result;
	}

	/**
	 * Goes false for good once the rating dialog is hidden. Otherwise true when MediaDao's last
	 * play-run text is non-empty and sorts before now in yyyy-MM-dd HH:mm:ss, so the stored text
	 * must use that pattern.
	 */
	public static boolean hasPastPlayRun()
	{
		boolean result = false;
		if(!SessionStore.shouldShowRatingDialog())
			return false;

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		String now = df.format(date);
		if(MediaDao.getInstance().getLastPlayRun() != null)
		if(!MediaDao.getInstance().getLastPlayRun().equals(""))
		if(MediaDao.getInstance().getLastPlayRun().compareTo(now) < 0)
			result = true;

		return result;
	}

	/**
	 * Shows a RatingDialog unless the Activity is finishing; context must be an Activity, as for
	 * the dialogs above.
	 */
	public static void showLoader(Context context)
	{
		if(((Activity)context).isFinishing())
			return;

		RatingDialog dialog = new RatingDialog(context);
		dialog.show();
	}
}
