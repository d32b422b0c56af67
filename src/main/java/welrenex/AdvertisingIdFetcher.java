package welrenex;

/**
 * Makes sure the device's advertising id has been read before a request's params are built.
 */
public class AdvertisingIdFetcher {

	private static final LogcatLogger log = LoggerFactory.getLogger(AdvertisingIdFetcher.class);

	private final DeviceInfo deviceInfo;
	private final IdSupplier request;

	public AdvertisingIdFetcher(DeviceInfo deviceInfo, IdSupplier request) {
		this.deviceInfo = deviceInfo;
		this.request = request;
	}

	public void fetch() {
		String id = deviceInfo.getAdvertisingId();
		log.debug("advertising id for " + request.getValue() + (id == null || id.isEmpty() ? ": none" : ": found"));
	}

}
