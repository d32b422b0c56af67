package welrenex;

/**
 * Told when the user clicks a VAST ad.
 */
public interface ClickCallback {

	void onClicked();

}
