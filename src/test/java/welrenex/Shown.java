package welrenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.android.WelreNexBannerView;
import com.welrenex.android.WelreNexInterstitialAd;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test driver for the network adapters: an app listener that records events, an interstitial or
 * banner shown from a served placement, and one adapter's createAd run off the main thread.
 */
final class Shown {

	/** The app's listener: records each event's name. */
	static class Events extends TestAds.Events {
		boolean await(String... events) {
			return TestAds.await(() -> seen.containsAll(Arrays.asList(events)), 15000);
		}
	}

	/** Starts loading placement id (served with the given groups) as an interstitial, with an attached activity. */
	static WelreNexInterstitialAd load(Events ev, Map<String, String> params, GDPR gdpr, GDPRConsent consent,
			String id, String... groups) {
		TestAds.placement(id, groups);
		Activity host = TestAds.attach();
		return new WelreNexInterstitialAd(host, id, ev, host, params, gdpr, consent);
	}

	/** Loads and presents an interstitial; returns the InterstitialActivity showing it. */
	static InterstitialActivity interstitial(Events ev, String... groups) {
		WelreNexInterstitialAd ad = load(ev, new HashMap<String, String>(), GDPR.DOES_NOT_APPLY, GDPRConsent.DOES_NOT_CONSENT,
				"p", groups);
		assertTrue(ev.await("adLoaded"));
		ad.presentIfLoaded();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(InterstitialActivity.class, started).setup().get();
	}

	/** Shows placement "b" (one group) in a banner view on an attached activity. */
	static WelreNexBannerView banner(Events ev, String group) {
		TestAds.placement("b", group);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		WelreNexBannerView view = new WelreNexBannerView(host);
		host.setContentView(view);
		view.onAttached(host);
		view.loadAd("b", 0, ev);
		assertTrue(ev.await("adLoaded", "adImpression"));
		return view;
	}

	/** One source's createAd (network, spec id, params string) on a worker thread, as the waterfall runs it. */
	static AdResponse create(String network, int spec, String params, Map<String, String> request) {
		AdConfig cfg = new AdConfig("g", network, 1, 1, 100, 100, params, spec, new ArrayList<Integer>(), null);
		ContextHolder di = new ContextHolder(RuntimeEnvironment.getApplication(), Executors.newCachedThreadPool());
		AdFactory factory = new ProviderLoader(di, null, null).loadSchema(cfg).getAdFactory();
		AtomicReference<AdResponse> result = new AtomicReference<AdResponse>();
		new Thread(() -> result.set(factory.createAd(SchemaParser.specFor(spec), request))).start();
		assertTrue(TestAds.await(() -> result.get() != null, 15000));
		return result.get();
	}

	private Shown() {
	}

}
