package welrenex;

/**
 * Told when a rendered ad is done (loaded or failed) or cancelled.
 */
public interface RenderCallback {

	void onComplete();

	void onCancel();

}
