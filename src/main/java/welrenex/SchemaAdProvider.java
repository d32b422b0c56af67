package welrenex;

import com.welrenex.android.configuration.AdSpec;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The provider of the in-house network "schema": loads the config's schema, renders the requested
 * spec with the source's and the request's params, loads the renderer on the main thread and waits
 * (up to 30 s) for the ad to be ready.
 */
public class SchemaAdProvider implements AdFactoryProvider {

	private static final LogcatLogger LOG = LoggerFactory.getLogger(SchemaAdProvider.class);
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
					AdConfig source = requests.getRequests().getCurrent();
					// The source's "KEY=VALUE;KEY=VALUE" params join the request's (this call's own copy).
					for (String pair : source.getParameters().split(";")) {
						int eq = pair.indexOf('=');
						if (eq > 0) {
							params.put(pair.substring(0, eq), pair.substring(eq + 1));
						}
					}
					Map<AdSpec, ParsedAdSpec> schema = schemaCache.loadSchema(source.getSchemaUrl());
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
