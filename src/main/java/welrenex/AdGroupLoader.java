package welrenex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Loads one ad source of a waterfall tier in the background: its network's provider, then its spec
 * id and the fallback ids in turn. load() is null while pending.
 */
public class AdGroupLoader {

	private static final LogcatLogger log = LoggerFactory.getLogger(AdGroupLoader.class);

	private final Future<?> future;
	private volatile AdError result;

	public AdGroupLoader(DeviceInfo deviceInfo, final AdConfig config, final Loader<AdConfig, AdFactoryProvider> loader,
			Map<String, String> params, ExecutorService executor) {
		final Map<String, String> copy = new HashMap<String, String>(params);
		future = executor.submit(new Runnable() {
			@Override
			public void run() {
				AdError r = new NoAdResult();
				try {
					if (loader.isValidUrl(config)) {
						AdFactoryProvider provider = loader.loadSchema(config);
						if (provider != null && provider.getAdFactory() != null) {
							r = AdWaterfallLoader.loadWithFallback(provider.getAdFactory(), config.getSpecId(), config,
									new ArrayList<Integer>(config.getFallbackSpecIds()), copy);
						}
					} else {
						log.info("no provider for network " + config.getNetwork() + " of " + config.getName());
					}
				} catch (Throwable t) {
					log.error("ERROR loading " + config.getName(), t);
				}
				result = r;
			}
		});
	}

	/**
	 * Null while pending, NoAdResult when done without an ad, else the loaded ad.
	 */
	public AdError load() {
		return result;
	}

	/**
	 * Cancels the load and interrupts its thread.
	 */
	public void release() {
		future.cancel(true);
	}

}
