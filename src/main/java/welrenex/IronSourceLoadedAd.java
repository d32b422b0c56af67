/*
 * Holds a loaded IronSource ad with its view, creation time, copied params and session, plus the
 * callback that shows it. handleActivity passes an activity to that callback, which in
 * IronSourceAdProvider shows the session's ad only if one is still available. getLoadedParams
 * sends only impressions to the start callback; display and dismissal do nothing.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class IronSourceLoadedAd implements RefreshedAd{
	
	private static final LogcatLogger log = LoggerFactory.getLogger(IronSourceLoadedAd.class);
	private final AdCallback<Void, AdType> adCallback;
	private final AdView view;
	private final long timestamp;
	private final PropertyStates propertyStates;
	private final Map<String, String> params;
	private final AdListener listener;
	private IronSourceSession session;
	private final AdCallback<Void, Activity> activityCallback;
	

	public IronSourceLoadedAd(final long creationTime,
			final AdCallback<Void,AdType> callback,
			final AdView adView,
			final Map<String, String> p,
			AdListener listener,
                              final AdCallback<Void, Activity> setActivityCallback, final IronSourceSession session) {
		this.session = session;
		this.activityCallback = setActivityCallback;
		this.listener = listener;
		propertyStates = new PropertyStates(new HashMap<>(p));
		view = adView;
		timestamp = creationTime;
		adCallback = callback;
		params = new HashMap<>(p);
	}
	
	@Override
	public AdListener getListener(){
		return listener;
	}
	@Override
	public LoadedParams getLoadedParams() {
		AdLifecycleCallbacks callbacks = new AdLifecycleCallbacks() {
			@Override
			public void onDisplay(AdType type) {
				
			}
			
			@Override
			public void onImpression(AdType at) {
				log.debug("post impresssion");
				adCallback.call(at);
			}
			
			@Override
			public void onDismiss(AdType type) {
				
			}
		};
		
		return new LoadedParams(timestamp, callbacks);
	}

	@Override
	public boolean expires() {
		// Any NOT_EXPIRING_AD key, whatever its value, makes the ad non-expiring.
		return !params.containsKey("NOT_EXPIRING_AD");
	}
	
	@Override
	public AdView adView() {
		return view;
	}
	
	@Override
	public PropertyStates getPropertyStates() {
		return propertyStates;
	}
	
	/**
	 * Passes the activity unchanged; the provider's callback hands it to the session's showAd.
	 */
	public void handleActivity(Activity a) {
		activityCallback.call(a);
	}

	public IronSourceSession getSession() {
		return session;
	}

}
