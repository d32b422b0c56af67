/*
 * Runs one ad load across weighted, prioritised groups of ad configs. loadAd first fetches the
 * advertising id under a class-wide lock. It then builds one shared parameter map of user, device,
 * locale, network and hashed-id values. Next it rolls a chance for every config and stops at the
 * first skip. Otherwise it groups configs by priority and tries the tiers from the lowest number
 * up. Within a tier, one AdGroupLoader per config shares a TrackingExecutorService, and the
 * loaders are polled until a winner is chosen or all fail, then released. loadWithFallback is a
 * separate static helper that tries spec ids in sequence against one AdFactory.
 */
package welrenex;

import com.welrenex.engine.loader.LoadedAd;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

public class AdWaterfallLoader {
	
	private static final LogcatLogger log = LoggerFactory.getLogger(AdWaterfallLoader.class);

	/**
	 * Seeded with the current time; used only by shouldSkipGroup for the chance rolls (the
	 * cachebuster uses its own Random).
	 */
	private final Random random = new Random(System.currentTimeMillis());
	
	private final DeviceInfo deviceInfo;
	private final AdConfigProvider  configProvider;
	private final AdGroupSource groupProvider;
	private final GroupDecider decider;
	private final Loader<AdConfig,AdFactoryProvider> providerLoader;
	private final Map<String, String> userData;
	/**
	 * Both GDPR flags go into the request params as the strings "true" or "false".
	 */
	private boolean gdprApplies;
	private boolean gdprConsentAvailable;
	private final ExecutorService executor;
	
	public AdWaterfallLoader(DeviceInfo deviceInfo, AdConfigProvider configProvider, AdGroupSource groupProvider, GroupDecider decider, final Loader<AdConfig,AdFactoryProvider> providerLoader, Map<String, String> userData, ExecutorService executor, boolean gdprApplies, boolean gdprConsentAvailable){
		this.gdprConsentAvailable = gdprConsentAvailable;
		this.gdprApplies = gdprApplies;
		
		this.executor = executor;
		this.userData = userData;
		this.providerLoader = providerLoader;
		this.decider = decider;
		this.deviceInfo = deviceInfo;
		this.configProvider = configProvider;
		this.groupProvider = groupProvider;
	}
	
	/**
	 * Returns the winning group's result, a SkippedAdResult, or a NoAdResult; throws
	 * AdLoadException when the group source returns no configs.
	 */
	public AdError loadAd() throws AdLoadException{
		
        // Locking on the class rather than the instance means only one AdWaterfallLoader in the
        // process runs this id fetch at a time.
        synchronized (AdWaterfallLoader.class) {
			new AdvertisingIdFetcher(deviceInfo, new IdSupplier() {
				public String getId() {
					return groupProvider.getId();
				}
				
				@Override
				public Object getValue() {
					return getId();
				}
			}).fetch();
		}
		
		List<AdConfig> configs = groupProvider.getGroups();
			
		// An empty config list fails before any IP check, parameter building or group loading.
		if (configs.size() == 0){
			throw new AdLoadException("priority size 0");
		}
		
		EventTracker et = new EventTracker();
		et.start();
		
		// Runs before the params are built, so both IP entries below read IpAddress after a failed
		// validation has already disabled it.
		if (!IpValidator.isValid(IpAddress.get())) {
			IpAddress.setEnabled(false);
		}
		
		log.info("TIMINGLOGS getpublicip: " + et.elapsed());
		
		String deviceId = deviceInfo.getAdvertisingId();				

		Map<String,String> params = new HashMap<String,String>();
		
		// Any Throwable while building params is logged and rethrown, so loadAd fails without
		// trying any group.
		try{
			for(Map.Entry<String, String> inputParam : userData.entrySet()){
				params.put("USER_DATA_" + inputParam.getKey(),inputParam.getValue());				
			}
			
			params.put("DEVICE_IP_ADDRESS", IpAddress.get());
			params.put("DEVICE_IP_ADDRESS_SECONDARY", IpAddress.get());
			// A -1 dimension becomes an empty string; for a screen size of {1080, -1},
			// SCREEN_WIDTH is "1080" and SCREEN_HEIGHT is "".
			params.put("SCREEN_WIDTH",(deviceInfo.getScreenSize()[0] != -1) ? Integer.toString(deviceInfo.getScreenSize()[0]) : "");
			params.put("SCREEN_HEIGHT", (deviceInfo.getScreenSize()[1] != -1) ? Integer.toString(deviceInfo.getScreenSize()[1]) : "");
			
			params.put("SCREEN_WIDTH_DP",(deviceInfo.getScreenSizeDp()[0] != -1) ? Integer.toString(deviceInfo.getScreenSizeDp()[0]) : "");
			params.put("SCREEN_HEIGHT_DP", (deviceInfo.getScreenSizeDp()[1] != -1) ? Integer.toString(deviceInfo.getScreenSizeDp()[1]) : "");
			
			params.put("DEVICE_DENSITY", deviceInfo.getDensity());
			params.put("COUNTRY_THREE_DIGIT", deviceInfo.getCountryCode3());
			
			params.put("GDPR_CONSENT_AVAILABLE", String.valueOf(gdprConsentAvailable));
			params.put("GDPR_APPLIES", String.valueOf(gdprApplies));
			
			Map<String, String> gpsInfo = deviceInfo.getGpsInfo();
			
			params.put("GPS_FOUND",gpsInfo.get("GPS_FOUND"));
			params.put("GPS_LAT",gpsInfo.get("GPS_LAT"));
			params.put("GPS_LONG",gpsInfo.get("GPS_LONG"));
			
			// A blank GPS country, such as "  ", falls back to the default locale's country.
			if (!gpsInfo.get("GPS_COUNTRY").trim().equals("")) {
				params.put("COUNTRY",gpsInfo.get("GPS_COUNTRY"));
			} else {
				params.put("COUNTRY", Locale.getDefault().getCountry());
			}
			
			params.put("LOCALE_COUNTRY",Locale.getDefault().getCountry());
			
			params.put("DO_NOT_TRACK_SETTING", String.valueOf(deviceInfo.isDoNotTrack() ? 1 : 0));
			
			String connectionType = deviceInfo.getNetworkConnection();			
						
			params.put("NETWORK_CONNECTION", connectionType);
			// Any connection name other than "wifi" (case ignored) maps to "3"; for example,
			// "WIFI" gives "2".
			params.put("NETWORK_TYPE", (connectionType.equalsIgnoreCase("wifi") ? "2" : "3"));
			
			params.put("CARRIER", deviceInfo.getCarrier());
			
			params.put("MAX_DL_SPEED", deviceInfo.getMaxDownloadSpeed());
			
			params.put("APPLICATION_NAME", deviceInfo.getAppName());
			
			params.put("UNHASHED_APPLE_IDFA_OR_GOOGLE_ADID",deviceId);
			params.put("GOOGLE_ID",deviceId);
			
			params.put("LOCALE", Locale.getDefault().toString());
			
			
			String timeZone = "";
			String timeZoneName = "";
			// If the timezone lookup fails, both values stay empty strings. The offset is in
			// milliseconds, so UTC+2 gives "7200000".
			try{		
				TimeZone tz= TimeZone.getDefault();
				timeZone = String.valueOf(tz.getOffset(System.currentTimeMillis()));
				timeZoneName = tz.getDisplayName(false,TimeZone.SHORT) +" "+tz.getID();	
				
			}catch (Exception e){
				e.printStackTrace();
			}
						

			params.put("TIMEZONE", timeZone);
			params.put("TIMEZONE_DISPLAYNAME", timeZoneName);
			params.put("LANGUAGE", Locale.getDefault().getLanguage());
			params.put("APP_LANGUAGE", deviceInfo.getAppLanguage());
			params.put("APP_VERSION_NUMBER", deviceInfo.getAppVersion());
			params.put("APP_BUILD_NUMBER",deviceInfo.getAppBuildNumber());
			params.put("DEVICE_MAKE", deviceInfo.getDeviceMake());
			params.put("DEVICE_MANUFACTURER", deviceInfo.getDeviceManufacturer());
			params.put("DEVICE_PRODUCT", deviceInfo.getDeviceProduct());
			params.put("DEVICE_MODEL", deviceInfo.getDeviceModel());
			params.put("DEVICE", deviceInfo.getDevice());
			params.put("DEVICE_OS", deviceInfo.getDeviceOs());
			params.put("DEVICE_OSV", deviceInfo.getDeviceOsVersion());
			params.put("DEVICE_OSV_NAME", deviceInfo.getDeviceOsVersionName());
			params.put("DEVICE_TYPE", (deviceInfo.isTablet() ? "tablet" : "phone"));
			
			params.put("PACKAGE_NAME", deviceInfo.getPackageName());
			
			params.put("IOS_IDA",deviceId);
			params.put("IOS_IDV", deviceInfo.getIosIdv());
			
			// nextInt(1000000) yields 0 to 999999, so the value ranges from 100 to 1000099.
			params.put("CACHEBUSTER", Integer.toString(new Random().nextInt(1000000) + 100));
			
			String androidId = deviceInfo.getAndroidId();
			
			params.put("ANDROID_ID", androidId);
			
			// If a hash fails, its key is left out of params entirely rather than set to an empty
			// value.
			try{
				params.put("ANDROID_ID_SHA1", sha1Hex(androidId));
			} catch(NoSuchAlgorithmException e){
				log.error("ERROR: " , e);
			} catch(UnsupportedEncodingException e){
				log.error("ERROR: " , e);
			}
			
			try{
				params.put("ANDROID_ID_MD5", md5Hex(androidId));
			} catch(NoSuchAlgorithmException e){
				log.error("ERROR: " , e);
			} catch(UnsupportedEncodingException e){
				log.error("ERROR: " , e);
			}
			
			String	ua = "";
			String	encodedUA = "";
			String	encodedAltUA = "";
			String encodedDeviceModel = "";
			
			UserAgentEncoder encoder = new UserAgentEncoder();
			AltUserAgentEncoder altEncoder = new AltUserAgentEncoder();
			
			// The device-model encoding shares this try, so a GdprException from any of the three
			// encodings blanks all of them, while the raw ua is still sent.
			try{
				
				ua = deviceInfo.getUserAgent();
				
				if(ua == null)
					ua = "";						
				
				encodedUA = encoder.encode(ua);
				encodedAltUA = altEncoder.encode(ua);
				log.info("USERAGENT = " + encodedUA);
				
				encodedDeviceModel = encoder.encode(deviceInfo.getDeviceModelSource());
			} catch (GdprException e){
				log.error("ERROR:", e);
				encodedUA = "";
				encodedAltUA = "";
				encodedDeviceModel = "";
			}
			params.put("DEVICE_MODEL_ENCODED", encodedDeviceModel);
			params.put("ENCODED_USER_AGENT", encodedUA);
			params.put("ENCODED_USER_AGENT_ALT", encodedAltUA);
			params.put("USER_AGENT", ua);			
		} catch(Throwable t){
			log.error("ERROR",t);
			throw t;
		}

		
		// Maps each priority to the set of configs that share it.
		Map<Integer, Set<AdConfig>> groups = new HashMap<Integer, Set<AdConfig>>();
		
		for (AdConfig group : configs) {
			log.info("determining group " + group.getPriority() + " " + group.getWeight());
			// Groups are checked in list order, and one failed roll ends the whole load at once;
			// later groups are never rolled and no ad is loaded.
			if (shouldSkipGroup(group)) {
				log.info("skipping " + group.getName());
				return new SkippedAdResult();
			}
			
			Set<AdConfig> segmentGroups = groups.get(group.getPriority());
			if (segmentGroups == null) {
				segmentGroups = new HashSet<AdConfig>();
				groups.put(group.getPriority(), segmentGroups);
			}
			
			segmentGroups.add(group);
		}
		
		// Ascending order means a lower priority number is tried first; for priorities {3, 1},
		// tier 1 runs before tier 3.
		List<Integer> priorities = new ArrayList<Integer>(groups.keySet());
		Collections.sort(priorities);
		
		for (Integer p : priorities) {			
			
			Set<AdConfig> segmentConfigs = groups.get(p);
			
			Map<AdConfig, AdGroupLoader> loaders = new HashMap<AdConfig, AdGroupLoader>();
			
			// Each tier wraps the shared executor in its own tracking service, which all of that
			// tier's loaders use.
			TrackingExecutorService service = new TrackingExecutorService(executor);
			
			EventTracker tierTimer = new EventTracker();
			tierTimer.start();
			
			try {
				for (AdConfig config : segmentConfigs) {
					AdGroupLoader loader = new AdGroupLoader(deviceInfo, config, providerLoader, params, service);					
					loaders.put(config, loader);
				}
				
				// poll until the heaviest loaded ad outweighs every loader still pending
				while (true) {
					try {
						// Polls every 10 ms. If interrupted, it returns NoAdResult, and the
						// finally block still releases this tier's loaders.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						log.warn("Interrupted, thread probably shut down", e);
						return new NoAdResult();
					}

					// The code treats a null result as still pending, a NoAdResult as failed, and
					// any other result as loaded.
					boolean allFinishedErrors = true;
					int highestWeightPending = Integer.MIN_VALUE;
					AdConfig heaviestLoaded = null;
					for (AdConfig config : segmentConfigs) {
						AdError res = loaders.get(config).load();
						if (allFinishedErrors) {
							// Once a loader is pending or loaded, the flag stays false for the
							// rest of this pass.
							allFinishedErrors = res != null && res instanceof NoAdResult;
						}
						
						if (res == null && config.getWeight() > highestWeightPending) {
							highestWeightPending = config.getWeight();
						} else if (res != null && !(res instanceof NoAdResult)) {
							if (heaviestLoaded == null) {
								heaviestLoaded = config;
							} else {
								// The strict comparison means a tie in weight keeps the config met
								// first in the HashSet's iteration order.
								if (heaviestLoaded.getWeight() < config.getWeight()) {
									heaviestLoaded = config;
								}
							}
						}
					}
					
					// When every loader in the tier failed, the loop breaks and the next priority
					// tier is tried.
					if (allFinishedErrors) {
						break;
					}
					
					// With loaded weight 5 and a pending weight of 7, polling continues. With
					// loaded 5 and pending 5 or less, loaded 5 wins, because only a strictly
					// heavier pending loader is waited for.
					if (heaviestLoaded == null || heaviestLoaded.getWeight() < highestWeightPending) {
						continue;
					}
					
					AdGroupLoader finishedLoader = loaders.get(heaviestLoaded);
					log.info("heaviest loaded is : " + heaviestLoaded.getName());
					// The winner's load() is called again to get the result that is returned.
					return finishedLoader.load();
				}
				
				
			} finally {
				// Runs on return, on break or on an exception, so every loader of the tier is
				// released, the winner included, after its result is taken.
				for (AdGroupLoader loader : loaders.values()) {
					loader.release();
				}
			}
		}
		
		// Reached only when every tier ended with all its loaders failed.
		return new NoAdResult();
	}
	
	/**
	 * Tries the initial spec id, then each id in fallbackSpecIds in order until a RefreshedAd comes
	 * back. Each retry removes the head of fallbackSpecIds, so the caller's list shrinks.
	 * Recursion depth equals the list length.
	 */
	public static AdError loadWithFallback(AdFactory factory,Integer specId, AdConfig cfg, List<Integer> fallbackSpecIds, Map<String,String> settings){
		try {
			// Each attempt gets its own copy of settings, so changes the factory makes do not
			// carry over to the next spec id.
			AdResponse response = factory.createAd(SchemaParser.specFor(specId.intValue()), new HashMap<String,String>(settings));
			if (response instanceof RefreshedAd) {
				return new LoadedAd((RefreshedAd)response, cfg,specId);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			log.info("UNCAUGHT EXCEPTION " + t.getMessage(), t);
		}
		
		if (fallbackSpecIds.size() > 0) {
			// fallbackSpecIds must be mutable. For spec 4 with fallbacks [7, 9], the calls try 4,
			// then 7 (leaving [9]), then 9 (leaving []), and then return NoAdResult.
			return loadWithFallback(factory, fallbackSpecIds.remove(0), cfg, fallbackSpecIds, new HashMap<String,String>(settings));
		}
		return new NoAdResult();
	}

	/**
	 * Returns true and calls markSkipped when the config loses its roll. The decider's mode picks
	 * first or second chance. It is synchronized because the shared Random and the decider are
	 * used across calls.
	 */
	private synchronized boolean shouldSkipGroup(AdConfig config) {
		boolean process = false;
		
		int percentage;
		if (decider.getMode(config) == GroupDecider.Mode.FIRST_POSSIBILITY) {
			percentage = config.getFirstChance();
		} else {
			percentage = config.getSecondChance();
		}
		
		// Exactly 0 and 100 skip the roll. A negative value always skips, because the roll is at
		// least 1, and a value above 100 always passes.
		if (percentage == 0) {
			// Never happen
			process = false;
		} else if (percentage == 100) {
			// Always happen
			process = true;
		} else {
			// The roll is 1 to 100. For example, a percentage of 30 passes on 1 to 30, which is 30
			// of 100 outcomes.
			int dice = random.nextInt(100) + 1;
			process = dice <= percentage;
		}
		
		if (!process) {
			decider.markSkipped(config);
			return true;
		}
		
		return false;
	}

    /**
     * Produces two lowercase hex digits per byte, high nibble first.
     */
    private static String toHex(final byte[] buf)
    {
        final StringBuilder result = new StringBuilder();
        for (final byte b : buf)
            appendHex(result, b);
        return result.toString();
    }
    private static final String HEX = "0123456789abcdef";
    private static void appendHex(final StringBuilder sb, final byte b)
    {
        // The byte widens to an int with its sign, so the 0x0f mask keeps just the nibble; for b =
        // -1, (-1 >>> 4) & 0x0f is 15, giving "ff".
        sb.append(HEX.charAt((b >>> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    /**
     * Hashes the UTF-8 bytes, while sha1Hex uses ISO-8859-1, so the two digests are taken over
     * different encodings of the same id.
     */
    private static String md5Hex (String message) throws UnsupportedEncodingException, NoSuchAlgorithmException {
       MessageDigest md = MessageDigest.getInstance("MD5");
       byte[] b = md.digest(message.getBytes("UTF-8"));

       StringBuffer md5Hex = new StringBuffer();

       for(int i=0; i < b.length; i++){
    	   // Adding 0x0100 forces three hex digits, and substring(1, 3) drops the leading 1 to
    	   // keep zero padding; byte 0x0a gives "10a", then "0a".
    	   md5Hex.append(Integer.toHexString(0x0100 + (b[i] & 0x00FF)).substring(1, 3));
       }
       
       return md5Hex.toString();
    }
   
    private static String sha1Hex (String message) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(message.getBytes("iso-8859-1"), 0, message.length());
        return toHex(md.digest());
    }
}
