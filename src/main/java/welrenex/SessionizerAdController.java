package welrenex;

/**
 * Controller of a loaded Sessionizer ad: takes the presenter's listener.
 */
public interface SessionizerAdController {

	void setListener(SessionizerAdEvents.SessionizerListener listener);
}
