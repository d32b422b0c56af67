/*
 * Connects IronSource to the factory lookup: the constructor builds one IronSourceAdProvider,
 * which every getAdFactory call returns, and setActivity forwards to the provider's static
 * activity that all providers share.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class IronSourceModule implements AdFactoryProvider {
	private final IronSourceAdProvider ironSourceManager;
	private static final LogcatLogger log = LoggerFactory.getLogger(IronSourceModule.class);
	private final AdRequestProvider settings;
	private final Context context;
	private final DeviceInfo contextProvider;

	public IronSourceModule(DeviceInfo deviceInfoProvider, AdRequestProvider s, ExecutorService mainService) {
		contextProvider = deviceInfoProvider;
		settings = s;
		// A DeviceInfo that does not implement ContextHolder throws ClassCastException here.
		context = ((ContextHolder) deviceInfoProvider).getContext();
		ironSourceManager = new IronSourceAdProvider(context,
				deviceInfoProvider,
				settings, mainService);
	}
	
	public static void setActivity(Activity act) {
		IronSourceAdProvider.setActivity(act);
	}
	@Override
	public AdFactory getAdFactory() {
		return ironSourceManager;
	}

}
