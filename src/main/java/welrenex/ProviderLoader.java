/*
 * Maps an ad source's network name to a provider for that network, bound to that one config.
 * isValidUrl accepts only names in NETWORKS, ignoring case, and loadSchema switches on the same
 * lower-cased name, returning null for any other. Each provider gets the device info, a request
 * source that always returns this config, and the shared executor; the schema network also gets
 * the schema cache.
 */
package welrenex;

import com.welrenex.android.configuration.AdSpec;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Gives an ad source the provider of its network (case-insensitive), bound to that source's
 * config. Unknown networks are not valid.
 */
public class ProviderLoader implements Loader<AdConfig, AdFactoryProvider> {

	/**
	 * Must stay in step with the switch cases below: a name listed here without a case passes
	 * validation but loads null.
	 */
	private static final List<String> NETWORKS = Arrays.asList("adcolony", "fyber", "ironsource", "tapjoy", "unity", "inmobi", "schema");

	private final DeviceInfo deviceInfo;
	private final ExecutorService executor;
	private final Loader<String, Map<AdSpec, ParsedAdSpec>> schemaCache;

	public ProviderLoader(DeviceInfo deviceInfo, ExecutorService executor, Loader<String, Map<AdSpec, ParsedAdSpec>> schemaCache) {
		this.deviceInfo = deviceInfo;
		this.executor = executor;
		this.schemaCache = schemaCache;
	}

	@Override
	public boolean isValidUrl(AdConfig config) {
		// Locale.ROOT keeps lower-casing the same under every device locale.
		return config.getNetwork() != null && NETWORKS.contains(config.getNetwork().toLowerCase(Locale.ROOT));
	}

	@Override
	public AdFactoryProvider loadSchema(final AdConfig config) {
		// Providers read requests through AdRequestProvider, so this wrapper makes them always see
		// this one config.
		final ValueSource<AdConfig> current = new ValueSource<AdConfig>() {
			@Override
			public AdConfig getCurrent() {
				return config;
			}
		};
		AdRequestProvider rp = new AdRequestProvider() {
			@Override
			public ValueSource<AdConfig> getRequests() {
				return current;
			}
		};
		DeviceInfo di = deviceInfo;
		// A null network throws NullPointerException here, while isValidUrl returns false for it.
		switch (config.getNetwork().toLowerCase(Locale.ROOT)) {
		case "adcolony":
			return new AdFactoryHolder(di, rp, executor);
		case "fyber":
			return new FyberProvider(di, rp, executor);
		case "ironsource":
			return new IronSourceModule(di, rp, executor);
		case "tapjoy":
			return new TapjoyProvider(di, rp, executor);
		case "unity":
			return new UnityProvider(di, rp, executor);
		case "inmobi":
			// Casts the device info to ContextHolder, so a DeviceInfo that is not one throws
			// ClassCastException; InMobi gets an anonymous provider returning this one shared
			// network instance.
			final InMobiAdNetwork network = new InMobiAdNetwork(((ContextHolder) di).getContext(), di, rp);
			return new AdFactoryProvider() {
				@Override
				public AdFactory getAdFactory() {
					return network;
				}
			};
		case "schema":
			return new SchemaAdProvider(di, rp, executor, schemaCache);
		default:
			return null;
		}
	}

}
