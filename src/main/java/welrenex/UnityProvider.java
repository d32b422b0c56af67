/*
 * Builds one UnityAdLoader from the device settings, request source and executor, and returns it
 * as this provider's ad factory. The static setActivity forwards Activity changes to the loader's
 * shared session set, so they reach every live holder whichever provider created it.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class UnityProvider implements AdFactoryProvider {
    private static final LogcatLogger log = LoggerFactory.getLogger(UnityProvider.class);
    private final DeviceInfo settings;
    private final AdRequestProvider adConfig;
    private final Context context;
    private final UnityAdLoader loader;

    public UnityProvider(DeviceInfo settings, AdRequestProvider adConfig, ExecutorService executor) {
        this.settings = settings;
        this.adConfig = adConfig;
        // settings must be a ContextHolder; any other DeviceInfo throws ClassCastException
        // here.
        this.context = ((ContextHolder) settings).getContext();
        this.loader = new UnityAdLoader(context, settings, adConfig, executor);
    }

    public static void setActivity(Activity activity) {
        UnityAdLoader.onActivityChanged(activity);
    }

    @Override
    public AdFactory getAdFactory() {
        return loader;
    }
}
