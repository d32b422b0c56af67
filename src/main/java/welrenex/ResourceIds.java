package welrenex;

/**
 * View ids of the SDK's own layouts (the SDK ships no resources).
 */
public class ResourceIds {

	public static final int EXIT = 0x00EE0001;
	public static final int closeButtonId = EXIT;
	public static final int containerId = 0x00EE0002;
	public static final int VIDEO_VIEW = 0x00EE0003;
	public static final int videoViewId = VIDEO_VIEW;

}
