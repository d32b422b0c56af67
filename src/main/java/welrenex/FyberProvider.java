/*
 * Supplies the one FyberAdLoader built at construction as the ad factory and forwards activity
 * changes to its static state. The DeviceInfo must also be a ContextHolder, since its context is
 * taken by a cast that otherwise throws ClassCastException.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class FyberProvider implements AdFactoryProvider {

    private static final Logger log = LoggerFactory.getLogger(FyberProvider.class);
    private final DeviceInfo provider;
    private final AdRequestProvider adConfig;
    private final FyberAdLoader adLoader;
    private final Context context;

    public FyberProvider(DeviceInfo info, AdRequestProvider requests, ExecutorService executorService) {
        provider = info;
        adConfig = requests;
        context = ((ContextHolder)provider).getContext();
        adLoader = new FyberAdLoader(context, info, requests);
    }

    public static void setActivity(Activity activity){
        FyberAdLoader.setActivity(activity);
    }

    @Override
    public AdFactory getAdFactory() {
        return adLoader;
    }
}
