package welrenex;

import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.engine.loader.LoadedAd;

import java.util.Map;

/**
 * One ad request to the engine: its placement and parameters, and the callbacks of its load and
 * presentation.
 */
public interface AdPresenter {

	String getPlacementId();

	AdType getAdType();

	Map<String, String> getExtras();

	GDPR getGdpr();

	GDPRConsent getGdprConsent();

	void setAdData(AdData adData);

	AdData getAdData();

	void onAdLoaded();

	void onAdSkipped(AdError error);

	void onLoadFailed();

	void present(LoadedAd loadedAd);

}
