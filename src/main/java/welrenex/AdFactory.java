/*
 * Turns an ad spec and request parameters into an ad response.
 */
package welrenex;

import com.welrenex.android.configuration.AdSpec;

import java.util.Map;

public interface AdFactory {

	AdResponse createAd(final AdSpec spec, Map<String, String> params);

}
