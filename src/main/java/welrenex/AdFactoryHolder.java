/*
 * Creates one AdColonyFactory per holder from the owner's context and request provider, and
 * returns it on every getAdFactory call. setActivity forwards to the factory's shared static
 * activity.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class AdFactoryHolder implements AdFactoryProvider {

	private static final LogcatLogger log = LoggerFactory.getLogger(AdFactoryHolder.class);
	private final DeviceInfo owner;
	private final AdRequestProvider requestProvider;
	private final Context context;
	private final AdColonyFactory adFactory;

	public AdFactoryHolder(final DeviceInfo owner, final AdRequestProvider requestProvider, final ExecutorService executor) {
		
		this.owner = owner;
		this.requestProvider = requestProvider;
		// The owner must also be a ContextHolder; otherwise this cast throws ClassCastException.
		context = ((ContextHolder) owner).getContext();
		adFactory = new AdColonyFactory(context, owner, requestProvider);
		
	}
	
	public static void setActivity(Activity activity) {
		
		AdColonyFactory.setActivity(activity);
		
	}


	@Override
	public AdFactory getAdFactory() {
		
		return adFactory;
		
	}

}
