package welrenex;

/**
 * What a render is made for: the device and the spec's ad count.
 */
public class RenderContext {

	final DeviceInfo deviceInfo;
	final int count;

	public RenderContext(DeviceInfo deviceInfo, int count) {
		this.deviceInfo = deviceInfo;
		this.count = count;
	}

}
