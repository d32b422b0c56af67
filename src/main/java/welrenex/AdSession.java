/*
 * Declares an ad session that reports status, loads ads for a config, type, location and order,
 * shows them, and closes or is destroyed.
 */
package welrenex;

import java.io.Serializable;
import java.util.List;

public interface AdSession {

	SessionState.Status getStatus();

	void loadAd(final AdConfig config, final int lifespan, final AdType type, final String locationKey, final int inloadOrder);

	void show(final AdType type);

	void showAll(final List<Integer> ids, final AdType adtype);

	void close();

	void setListener(final AdCallback<Void, Boolean> listener);

	void destroy();

	ExtrasStore<String, Serializable> getExtras();

}
