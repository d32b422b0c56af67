package welrenex;

import com.welrenex.android.configuration.AdSpec;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The provider of the in-house network "schema": loads the config's schema, renders the requested
 * spec, loads the renderer on the main thread and waits (up to 30 s) for the ad to be ready.
 */
public class SchemaAdProvider implements AdFactoryProvider {

	private static final Logger2 LOG = LoggerFactory.getLogger(SchemaAdProvider.class);
	private static final long LOAD_TIMEOUT_MS = 30000;

	private final DeviceInfo deviceInfo;
	private final AdRequestProvider requests;
	private final ExecutorService executor;
	private final Loader<String, Map<AdSpec, ParsedAdSpec>> schemaCache;

	public SchemaAdProvider(DeviceInfo deviceInfo, AdRequestProvider requests, ExecutorService executor,
			Loader<String, Map<AdSpec, ParsedAdSpec>> schemaCache) {
		this.deviceInfo = deviceInfo;
		this.requests = requests;
		this.executor = executor;
		this.schemaCache = schemaCache;
	}

	@Override
	public AdFactory getAdFactory() {
		return new AdFactory() {
			@Override
			public AdResponse createAd(AdSpec spec, Map<String, String> params) {
				try {
					Map<AdSpec, ParsedAdSpec> schema = schemaCache.loadSchema(requests.getRequests().getCurrent().getSchemaUrl());
					final BaseAdRenderer renderer = new SchemaAdLoader(deviceInfo, schema, params, executor, null).loadAd(spec);
					final SchemaLoadedAd ad = new SchemaLoadedAd(renderer, deviceInfo);
					deviceInfo.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							renderer.load(ad);
						}
					});
					if (ad.awaitReady(LOAD_TIMEOUT_MS)) {
						return ad;
					}
				} catch (Exception e) {
					LOG.error("No in-house ad for " + spec, e);
				}
				return new EmptyAdResponse() {
				};
			}
		};
	}

}
