/*
 * Builds IronSource ads through the factory interface. createAd applies GDPR consent, parses the
 * current request's "k=v;" parameter string, returns an empty response for excluded devices or
 * invalid settings, initialises the SDK for each ad kind, then drives a sessionizer and polls its
 * session until an ad is ready or loading fails. The activity used for setup is a static field
 * that setActivity fills under activityLock, so all provider instances share it; the
 * initialisation flags are static too. Any Throwable inside createAd ends in an empty response and
 * is not passed to the caller.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;

import com.welrenex.android.configuration.AdSpec;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Network module for IronSource.
 */
public class IronSourceAdProvider implements AdFactory {
	private static final LogcatLogger LOG = LoggerFactory.getLogger(IronSourceAdProvider.class);
	private final DeviceInfo deviceInfo;
	private String appKey;
	/**
	 * Static, so rewarded video is initialised at most once per process; it is set to true before
	 * init is called, so later calls skip init even if that call threw.
	 */
	private static boolean videoInitialized;
	private static Activity currentActivity;
	private static final Object activityLock = new Object();
	private final AdRequestProvider configHolder;
	public static Set<WeakReference<IronSourceSessionizer>> sessionRefs = new HashSet<>();
	private final Context context;
	private final ExecutorService executor;
	/**
	 * Created by the first createAd call that gets this far and reused afterwards, so it keeps
	 * that call's app key, instance id, params and ad kind.
	 */
	private IronSourceSessionizer sessionizer;
	private static boolean interstitialInitialized;
	private String instanceId;

	public IronSourceAdProvider(Context con,
			DeviceInfo di,
			AdRequestProvider ch,
			ExecutorService mainService) {

		configHolder = ch;
		context = con;
		deviceInfo = di;
		executor = mainService;
	}

	/**
	 * Holds both the class monitor and activityLock; createAd reads the field under activityLock
	 * only.
	 */
	public static synchronized void setActivity(Activity a) {
		synchronized (activityLock) {
			currentActivity = a;
		}
	}

	/**
	 * Splits "k=v;k=v" into a map. For example "A=1;B;C=2" gives {A=1, C=2}. Segments without '='
	 * are skipped, a repeated key keeps its last value, "A=b=c" keeps only "b", and "A=" gives A an
	 * empty value.
	 */
	private static Map<String, String> parseParams(String full) {
		LOG.info("parsing params " + full);
		Map<String, String> toRet = new HashMap<>();
		String[] parts = full.split(";");
		for (String s : parts) {
			if (s.contains("=")) {
				// The -1 limit keeps trailing empty strings, so "A=" splits into ["A", ""] and
				// subParts[1] exists; "=x" gives the empty key.
				String[] subParts = s.split("=", -1);
				String key = subParts[0];
				String value = subParts[1];
				toRet.put(key, value);
				LOG.debug("key = " + key);
				LOG.debug("value = " + value);
			}
		}
		return toRet;
	}

	@Override
	public AdResponse createAd(final AdSpec request,
			Map<String, String> pParams) {
		try {
			// parseBoolean gives false for null or for anything other than "true" in any case, so
			// missing keys mean setConsent is never called.
			boolean gdprApplies = Boolean.parseBoolean(pParams.get("GDPR_APPLIES"));
			boolean consent = Boolean.parseBoolean(pParams.get("GDPR_CONSENT_AVAILABLE"));
			setGdprConsent(gdprApplies, consent);
			Map<String, String> p = parseParams(configHolder.getRequests().getCurrent().getParameters());
			// equals is case-sensitive, so only the exact string "true" excludes phones; "TRUE"
			// does not.
			if("true".equals(p.get("IGNORE_ON_PHONE"))){
				if(!deviceInfo.isTablet()) {
					return new EmptyAdResponse() {
					};
				}
			}

			if("true".equals(p.get("IGNORE_ON_TABLET"))){
				if(deviceInfo.isTablet()) {
					return new EmptyAdResponse() {};
				}
			}
			if (!ParamValidator.isValid(p)) {
				return new EmptyAdResponse() {

				};
			}
			appKey = p.get("IRONSOURCE_APP_KEY");
			LOG.debug("IRONSOURCE_APP_KEY = " + appKey);
			instanceId = p.get("IRONSOURCE_INSTANCE_ID");
			LOG.debug("IRONSOURCE_INSTANCE_ID = " + instanceId);
			LOG.debug("IRONSOURCE_INITIALIZATION 9 initializedVideo = " + videoInitialized);
			LOG.debug("IRONSOURCE_INITIALIZATION 9 initializedInterstitial = " + interstitialInitialized);
			LOG.debug("myActivity = " + currentActivity);
			Activity myActivity;
			synchronized (activityLock) {
				myActivity = currentActivity;
			}
			if(myActivity == null) {
				LOG.error("no activity set for ironsource");
				return new EmptyAdResponse() {
				};
			}
			IntegrationHelper.validateIntegration(myActivity);
			// Defaults to 500 ms; a value that does not parse, such as "abc", is logged and 500 is
			// kept.
			int sleepTime = 500;
			String sleepTimeStr = p.get("INIT_SLEEP");
			if(sleepTimeStr != null) {
				try {
					sleepTime = Integer.parseInt(sleepTimeStr);
				} catch(Throwable th) {
					LOG.debug("ERROR", th);
				}
			}
			switch(request){
			case VIDEO:

				if(!videoInitialized) {
					videoInitialized = true;
					// Demand-only init is chosen when an instance id is given and the shared
					// adUnits set does not yet contain rewarded video; the unit is added first, so
					// a later check for it goes to plain init.
					if(instanceId != null && !instanceId.isEmpty() && !IronSourceSession.adUnits.contains(IronSource.AD_UNIT.REWARDED_VIDEO)) {
						IronSourceSession.adUnits.add(IronSource.AD_UNIT.REWARDED_VIDEO);
						LOG.debug("IRONSOURCE_INITIALIZATION Rewarded instance");
						IronSource.initISDemandOnly(myActivity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO);
					} else {
						LOG.debug("IRONSOURCE_INITIALIZATION Rewarded non-instance");
						IronSource.init(myActivity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO);
					}
					// Blocks the calling thread for sleepTime ms, and only on the call that
					// initialises.
					Thread.sleep(sleepTime);
				}
				break;
			case STATIC_INTERSTITIAL:
				if(!interstitialInitialized) {
					interstitialInitialized = true;
					LOG.debug("IRONSOURCE_INITIALIZATION Interstitial");
					if(instanceId != null && !instanceId.isEmpty() && !IronSourceSession.adUnits.contains(IronSource.AD_UNIT.INTERSTITIAL)) {
						IronSourceSession.adUnits.add(IronSource.AD_UNIT.INTERSTITIAL);
						LOG.debug("IRONSOURCE_INITIALIZATION Interstitial instance");
						IronSource.initISDemandOnly(myActivity, appKey, IronSource.AD_UNIT.INTERSTITIAL);
					} else {
						LOG.debug("IRONSOURCE_INITIALIZATION Interstitial non-instance");
						IronSource.init(myActivity, appKey, IronSource.AD_UNIT.INTERSTITIAL);
					}
					Thread.sleep(sleepTime);
				}
				break;
			default:
				break;
			}
			// Defaults to API level 16. For example, SKIP_VERSIONS_LESS_THAN=21 on API 19 returns
			// an empty response. A non-numeric value throws, and the outer catch returns an empty
			// response.
			String skipVersions = p.get("SKIP_VERSIONS_LESS_THAN");
			if(skipVersions == null) {
				skipVersions = "16";
			}
			// This check runs after initialisation, so the SDK may already be initialised on a
			// device that then gets no ad.
			if(android.os.Build.VERSION.SDK_INT < Integer.parseInt(skipVersions)) {
				return new EmptyAdResponse() {

				};
			}
			
			if(sessionizer == null) {
				LOG.debug("IronSource refresh sessionizer == null");
				sessionizer = new IronSourceSessionizer(deviceInfo, context, appKey, instanceId, p, request, executor);
			}
			if(myActivity != null) {
				LOG.debug("IronSource refresh  activity != null");
				sessionizer.setActivity(myActivity);
			}
			sessionizer.createSession();
			sessionizer.load();
			IronSourceSession polled = sessionizer.getSession();
			EventTracker eventTracker = new EventTracker();
			eventTracker.start();
			// Polls every 10 ms with no time limit and leaves only on a failed load, an available
			// ad, an interrupt or an exception.
			while(true){
				LOG.debug("IronSource  refresh while (true)");
				final IronSourceSession session = polled;
				// Only a null session is fetched again; once a session exists, the same object is
				// queried on each pass.
				if (session == null) {
					//try again
					polled = sessionizer.getSession();
				} else if (session.failedLoad()) {
					return new EmptyAdResponse() {

					};
				}else if (session.isAdAvailable()) {
					LOG.debug("IronSource  refresh sessionizer.isAdAvailable()");
					if(session.failedLoad()){
						LOG.debug("IronSource refresh  sessionizer.failedLoad()");
						return new EmptyAdResponse() {

						};
					}
					final FrameLayout view = new FrameLayout(context);
					LOG.debug("IronSource  refresh new FrameLayout(context)");

					AdCallback<Void, AdType> onStart = new AdCallback<Void, AdType>() {

						@Override
						public Void call(AdType adType) {

							LOG.debug("starting " + adType);
							return null;
						}

					};

					LOG.debug("IronSource  refresh after onStart");

					ViewAdHolder adHolder = new ViewAdHolder(deviceInfo, view);
					return new IronSourceLoadedAd(System.currentTimeMillis(), onStart, adHolder, new HashMap<>(p), new AdListener() {
						@Override
						public void onShown() {

						}

						@Override
						public void onDismissed() {

						}
					}, new AdCallback<Void, Activity>() {
						@Override
						public Void call(Activity activity) {
							LOG.debug("IronSource  refresh callback b4 adavail");
							if(session != null && session.isAdAvailable()){
								LOG.debug("IronSource  refresh sessionizer.isAdAvailable()");
								session.showAd(activity);
							}
							return null;
						}

					}, session);
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return new EmptyAdResponse() {

					};
				}
			}
		} catch (Throwable t) {
			LOG.error("failed to load IronSource ad " + t.getLocalizedMessage());
			LOG.error("ERROR: " + t.getMessage(), t);
			return new EmptyAdResponse() {

			};
		}
	}

	private void setGdprConsent(boolean gdprApplies, boolean consentAvailable) {
		if (gdprApplies) {
			IronSource.setConsent(consentAvailable);
		}
	}

}
