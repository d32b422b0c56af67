/*
 * Loads ads on the calling thread. createAd reads the current request's ";"-separated parameters
 * and returns an EmptyAdResponse when the device filters, ParamValidator or the minimum API level
 * rule the ad out. Otherwise it builds a TapjoyAdManager and polls it every 10 ms until it fails
 * or is ready. A static set of weak manager references and the last activity, both guarded by that
 * set, lets onActivityChanged pass each new activity to every live manager. onActivityChanged must
 * have run before createAd, because a load without an activity returns empty. Any throwable during
 * loading also gives an empty response.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;

import com.welrenex.android.configuration.AdSpec;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Builds Tapjoy ads on the calling thread: parses the server parameters (TAPJOY_SDK_KEY,
 * TAPJOY_PLACEMENT, TAPJOY_AUTO_REWARD, TAPJOY_LOGGING, DO_NOT_TRACK), applies the device filters,
 * connects a TapjoyAdManager with the last activity and blocks until it fails or has content.
 */
public class TapjoyLoader implements AdFactory {
	private static final LogcatLogger log = LoggerFactory.getLogger(TapjoyLoader.class);
	/** Managers still loading or loaded; activity changes reach them. Guarded by itself. */
	private static final Set<WeakReference<TapjoyAdManager>> managers = new HashSet<>();
	/**
	 * The activity handed to new managers; read and written only while holding the managers lock.
	 */
	private static Activity tapjoyActivity;
	private final Context context;
	private final DeviceInfo deviceInfo;
	private final AdRequestProvider adSource;

	public TapjoyLoader(Context context, DeviceInfo deviceInfo, AdRequestProvider adSource) {
		this.context = context;
		this.deviceInfo = deviceInfo;
		this.adSource = adSource;
	}

	public static void onActivityChanged(Activity activity) {
		synchronized (managers) {
			tapjoyActivity = activity;
			// This loop is the only place that drops entries whose manager has been collected.
			for (Iterator<WeakReference<TapjoyAdManager>> it = managers.iterator(); it.hasNext(); ) {
				TapjoyAdManager m = it.next().get();
				if (m == null) {
					it.remove();
				} else {
					m.setActivity(activity);
				}
			}
		}
	}

	/** "a=1;b=2" gives {a=1, b=2}; entries without '=' are skipped. */
	private static Map<String, String> parseParams(String params) {
		Map<String, String> map = new HashMap<>();
		for (String kv : params.split(";")) {
			// i > 0 skips entries without '=' and entries with an empty key such as "=x". "a=b=c"
			// gives key a with value "b=c", and "a=1;;b" gives {a=1}.
			int i = kv.indexOf('=');
			if (i > 0) {
				map.put(kv.substring(0, i), kv.substring(i + 1));
			}
		}
		return map;
	}

	@Override
	public AdResponse createAd(AdSpec spec, Map<String, String> additionalParams) {
		try {
			Map<String, String> params = parseParams(adSource.getRequests().getCurrent().getParameters());
			// && binds tighter than ||, so there are three separate conditions: ignore-on-phone on
			// a phone, ignore-on-tablet on a tablet, or params that ParamValidator rejects.
			if ("true".equals(params.get("IGNORE_ON_PHONE")) && !deviceInfo.isTablet()
					|| "true".equals(params.get("IGNORE_ON_TABLET")) && deviceInfo.isTablet()
					|| !ParamValidator.isValid(params)) {
				return new EmptyAdResponse() {
				};
			}
			String skip = params.get("SKIP_VERSIONS_LESS_THAN");
			// Without SKIP_VERSIONS_LESS_THAN the floor is API 16; "21" skips devices below 21. A
			// non-numeric value throws NumberFormatException, which the outer catch turns into an
			// empty response.
			if (Build.VERSION.SDK_INT < Integer.parseInt(skip == null ? "16" : skip)) {
				return new EmptyAdResponse() {
				};
			}
			// Auto reward is on unless the param is exactly "false"; logging is on only for
			// exactly "true".
			final TapjoyAdManager manager = new TapjoyAdManager(context, params.get("TAPJOY_SDK_KEY"),
					params.get("TAPJOY_PLACEMENT"), !"false".equals(params.get("TAPJOY_AUTO_REWARD")),
					params, false, "true".equals(params.get("TAPJOY_LOGGING")));
			// The activity check and the registration share one lock, so an activity change cannot
			// fall between reading tapjoyActivity and adding this manager.
			synchronized (managers) {
				if (tapjoyActivity == null) {
					log.error("no activity set for tapjoy");
					return new EmptyAdResponse() {
					};
				}
				managers.add(new WeakReference<>(manager));
				manager.setActivity(tapjoyActivity);
			}
			manager.ensureAd();
			// The loop returns only when the manager fails, becomes ready, or the sleeping thread
			// is interrupted.
			while (true) {
				if (manager.hasFailed()) {
					manager.release();
					return new EmptyAdResponse() {
					};
				}
				if (manager.isReady()) {
					final TapjoyInterstitial ad = manager.getAd();
					// The manager is released once the ad is taken. The TapjoyInterstitial stays
					// with the returned ad as its controller and show target.
					manager.release();
					return new TapjoyLoadedAd(System.currentTimeMillis(), new AdCallback<Void, AdType>() {
						@Override
						public Void call(AdType adType) {
							log.debug("starting " + adType);
							return null;
						}
					}, new ViewAdHolder(deviceInfo, new FrameLayout(context)), params, new AdListener() {
						@Override
						public void onShown() {
						}

						@Override
						public void onDismissed() {
						}
					}, new AdCallback<Void, Activity>() {
						@Override
						public Void call(Activity activity) {
							ad.show(activity);
							return null;
						}
					}, ad);
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					manager.release();
					return new EmptyAdResponse() {
					};
				}
			}
		} catch (Throwable t) {
			log.error("failed to load Tapjoy ad " + t.getMessage(), t);
			return new EmptyAdResponse() {
			};
		}
	}
}
