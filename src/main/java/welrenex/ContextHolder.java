/*
 * Gives the SDK a DeviceInfo backed by the application context. Each getter reads live values from
 * Android services, Build fields, resources, settings or package data, and turns a missing value
 * or a caught failure into an empty string, "none" or null. The holder also owns the shared
 * services: a serial executor built over the executor passed in, and a handler on the main looper.
 * Construction runs the shared SdkInitializer under a lock on it, and of() lets code that holds
 * only the DeviceInfo interface get the holder back.
 */
package welrenex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The app context, the executor and the main-thread handler, and the device's real values.
 */
public class ContextHolder implements DeviceInfo {

	private static final LogcatLogger log = LoggerFactory.getLogger(ContextHolder.class);
	/**
	 * All instances share one initializer, and the constructor locks on it, so two holders built
	 * on different threads never initialize at the same time.
	 */
	private static final SdkInitializer initializer = new SdkInitializer();
	private static final String PARTNER = "Welrenex";
	private static final String OM_SCRIPT_ASSET = "omsdk.js";

	private final Context context;
	private final ExecutorService executor;
	/**
	 * Created along with the holder; Looper.getMainLooper works from any thread, so the
	 * constructor need not run on the main thread.
	 */
	private final SafeHandler mainHandler = new SafeHandler(Looper.getMainLooper());

	public ContextHolder(Context context, ExecutorService executor) {
		// The application context outlives any activity passed in; when getApplicationContext
		// returns null, the context given is kept instead.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Callbacks handed out through getExecutor run one at a time, in order, so a listener
		// hears an ad's events in the order they happen.
		this.executor = new SerialExecutor(executor);
		// Any initialization failure, even an Error, is logged and dropped, so the holder is still
		// built and usable.
		try {
			synchronized (initializer) {
				initializer.initialize(this.context);
			}
		} catch (Throwable t) {
			log.error("ERROR", t);
		}
	}

	/**
	 * This is a plain cast, so it throws ClassCastException when the DeviceInfo is a different
	 * implementation.
	 */
	public static ContextHolder of(DeviceInfo info) {
		return (ContextHolder) info;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public ExecutorService getExecutor() {
		return executor;
	}

	@Override
	public SafeHandler getMainHandler() {
		return mainHandler;
	}

	/**
	 * The measurement script from the app's assets, or null when the app ships none.
	 */
	public String getScript() {
		// The try-with-resources closes the asset stream on every path; any IOException, including
		// an absent asset, yields null.
		try (InputStream in = context.getAssets().open(OM_SCRIPT_ASSET)) {
			return UrlUtils.readStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public String getPartner() {
		return PARTNER;
	}

	@Override
	public String getAdvertisingId() {
		// No advertising-id service is bound by the SDK.
		return "";
	}

	private DisplayMetrics metrics() {
		return context.getResources().getDisplayMetrics();
	}

	@Override
	public int[] getScreenSize() {
		// Physical pixels from the display metrics, returned as {width, height}.
		DisplayMetrics m = metrics();
		return new int[] { m.widthPixels, m.heightPixels };
	}

	@Override
	public int[] getScreenSizeDp() {
		// Sizes in dp come from the current configuration, so they follow configuration changes
		// such as rotation.
		Configuration c = context.getResources().getConfiguration();
		return new int[] { c.screenWidthDp, c.screenHeightDp };
	}

	@Override
	public String getDensity() {
		// The scale factor as Float.toString gives it; for example, density 2.625 gives "2.625".
		return Float.toString(metrics().density);
	}

	@Override
	public String getCountryCode3() {
		try {
			// getISO3Country throws MissingResourceException when the locale has no three-letter
			// code; that, like any other runtime failure, yields "".
			return Locale.getDefault().getISO3Country();
		} catch (RuntimeException e) {
			return "";
		}
	}

	@Override
	public Map<String, String> getGpsInfo() {
		Map<String, String> gps = new HashMap<String, String>();
		Location location = null;
		try {
			// The location is read only when coarse permission is granted, and only from the
			// network provider's last fix; no fresh fix is requested.
			if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (RuntimeException e) {
			log.error("ERROR", e);
		}
		// The map always holds the same four keys. Without a location (for example, when
		// permission is denied) it holds GPS_FOUND "false" and empty coordinates, and GPS_COUNTRY
		// is always empty.
		gps.put("GPS_FOUND", String.valueOf(location != null));
		gps.put("GPS_LAT", location != null ? Double.toString(location.getLatitude()) : "");
		gps.put("GPS_LONG", location != null ? Double.toString(location.getLongitude()) : "");
		gps.put("GPS_COUNTRY", "");
		return gps;
	}

	@Override
	public boolean isDoNotTrack() {
		// The secure setting is read with a default of 0, so an absent setting counts as tracking
		// allowed.
		return Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) != 0;
	}

	@Override
	public String getNetworkConnection() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// With no active network the answer is "none"; any network type other than Wi-Fi
			// answers "mobile".
			if (info == null) {
				return "none";
			}
			return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
		} catch (RuntimeException e) {
			return "none";
		}
	}

	@Override
	public String getCarrier() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// An absent telephony service or a null operator name gives "".
		return tm != null && tm.getNetworkOperatorName() != null ? tm.getNetworkOperatorName() : "";
	}

	@Override
	public String getMaxDownloadSpeed() {
		// The link's bandwidth is known only through the active network, from Android 6.0 on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return "";
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
			// The downstream estimate is given in kbps as decimal text; when no capabilities are
			// returned, the answer is "".
			return caps != null ? Integer.toString(caps.getLinkDownstreamBandwidthKbps()) : "";
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * Shared by the version getters; returns null when the package manager does not know this
	 * package.
	 */
	private PackageInfo packageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@Override
	public String getAppName() {
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		return label != null ? label.toString() : "";
	}

	@Override
	public String getAppLanguage() {
		return Locale.getDefault().getLanguage();
	}

	@Override
	public String getAppVersion() {
		PackageInfo info = packageInfo();
		// A missing package record or a null version name gives "".
		return info != null && info.versionName != null ? info.versionName : "";
	}

	@Override
	public String getAppBuildNumber() {
		PackageInfo info = packageInfo();
		// The integer versionCode as text; for example, 42 gives "42".
		return info != null ? Integer.toString(info.versionCode) : "";
	}

	@Override
	public String getDeviceMake() {
		return Build.BRAND;
	}

	@Override
	public String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	@Override
	public String getDeviceProduct() {
		return Build.PRODUCT;
	}

	@Override
	public String getDeviceModel() {
		return Build.MODEL;
	}

	@Override
	public String getDevice() {
		return Build.DEVICE;
	}

	@Override
	public String getDeviceOs() {
		return "Android";
	}

	@Override
	public String getDeviceOsVersion() {
		return Integer.toString(Build.VERSION.SDK_INT);
	}

	@Override
	public String getDeviceOsVersionName() {
		return Build.VERSION.RELEASE;
	}

	@Override
	public boolean isTablet() {
		// The smallest width does not change with rotation: 411 dp gives false, and 600 dp or more
		// gives true.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	@Override
	public String getPackageName() {
		return context.getPackageName();
	}

	@Override
	public String getIosIdv() {
		return "";
	}

	@Override
	public String getAndroidId() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null ANDROID_ID becomes "".
		return id != null ? id : "";
	}

	@Override
	public String getUserAgent() {
		return UrlUtils.getUserAgent(context);
	}

	@Override
	public String getDeviceModelSource() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	@Override
	public String getAppId() {
		return context.getPackageName();
	}

	@Override
	public File getDirectory(String name) {
		// The directory sits under the app cache dir; mkdirs returns false when the directory
		// already exists, and its result is not checked, so the same File is returned either way.
		File dir = new File(context.getCacheDir(), name);
		dir.mkdirs();
		return dir;
	}

}
