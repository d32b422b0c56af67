/*
 * Exposes a TapjoyLoader, built from the device settings and the ad request source, as this
 * provider's ad factory. It also forwards Activity changes to TapjoyLoader's static handler.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class TapjoyProvider implements AdFactoryProvider {
    private static final LogcatLogger log = LoggerFactory.getLogger(TapjoyProvider.class);
    private final DeviceInfo settings;
    private final AdRequestProvider adConfig;
    private final Context context;
    private final TapjoyLoader tapjoyLoader;

    public TapjoyProvider(DeviceInfo settings, AdRequestProvider adConfig, ExecutorService executor) {
        this.settings = settings;
        this.adConfig = adConfig;
        // settings must be a ContextHolder or this cast throws ClassCastException.
        this.context = ((ContextHolder) settings).getContext();
        this.tapjoyLoader = new TapjoyLoader(context, settings, adConfig);
    }

    /**
     * Static, so the host can report Activity changes without holding a provider instance.
     */
    public static void setActivity(Activity activity) {
        TapjoyLoader.onActivityChanged(activity);
    }

    @Override
    public AdFactory getAdFactory() {
        return tapjoyLoader;
    }
}
