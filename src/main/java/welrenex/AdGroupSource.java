package welrenex;

import java.util.List;

/**
 * A placement's id and its ad sources.
 */
public interface AdGroupSource {

	List<AdConfig> getGroups();

	String getId();

}
