package welrenex;

/**
 * Tells which chance (first or second) an ad source rolls, and hears of the ones that lost a roll.
 */
public interface GroupDecider {

	enum Mode { FIRST_POSSIBILITY, SECOND_POSSIBILITY }

	Mode getMode(AdConfig config);

	void markSkipped(AdConfig config);

}
