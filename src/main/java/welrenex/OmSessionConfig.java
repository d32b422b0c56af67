/*
 * Holds who reports impressions and media events and the isolated flag; create needs an impression
 * owner but accepts a null media owner.
 */
package welrenex;

/**
 * A measurement session's owners (impression, media) and whether the ad emits its own events.
 */
public class OmSessionConfig {

	final OmOwner impressionOwner;
	final OmOwner mediaOwner;
	final boolean isolated;

	private OmSessionConfig(OmOwner impressionOwner, OmOwner mediaOwner, boolean isolated) {
		this.impressionOwner = impressionOwner;
		this.mediaOwner = mediaOwner;
		this.isolated = isolated;
	}

	public static OmSessionConfig create(OmOwner impressionOwner, OmOwner mediaOwner, boolean isolated) {
		if (impressionOwner == null) {
			throw new IllegalArgumentException("No impression owner");
		}
		return new OmSessionConfig(impressionOwner, mediaOwner, isolated);
	}

	@Override
	public String toString() {
		// Used in the line OmSession logs when a session is created.
		return "impression " + impressionOwner + ", media " + mediaOwner + ", isolated " + isolated;
	}

}
