package welrenex;

/**
 * Told when the user clicks an HTML ad.
 */
public interface ClickListener {

	void onClick();

}
