package welrenex;

/**
 * Told when a video ad's click opens another app.
 */
public interface AppLeaveListener {

	void onLeftApplication();

}
