package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.engine.AdEngine;
import com.welrenex.engine.loader.LoadedAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/** The waterfall's rules, through the engine and real placement configs on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AdWaterfallLoaderTest {

	private AdEngine engine;

	@Before
	public void setUp() {
		TestAds.start();
		TestAds.attach();
		engine = AdEngine.getInstance(new ContextHolder(RuntimeEnvironment.getApplication(), Executors.newCachedThreadPool()));
	}

	@After
	public void tearDown() {
		TestAds.stop();
	}

	/** A request as the public classes make it; remembers its outcome. */
	static class Request implements AdPresenter {
		final String placement;
		final Map<String, String> extras = new HashMap<String, String>();
		GDPR gdpr;
		GDPRConsent consent;
		volatile AdData data;
		volatile String outcome;

		Request(String placement) {
			this.placement = placement;
		}

		public String getPlacementId() { return placement; }
		public AdType getAdType() { return AdType.INTERSTITIAL; }
		public Map<String, String> getExtras() { return new HashMap<String, String>(extras); }
		public GDPR getGdpr() { return gdpr; }
		public GDPRConsent getGdprConsent() { return consent; }
		public void setAdData(AdData d) { data = d; }
		public AdData getAdData() { return data; }
		public void onAdLoaded() { outcome = "loaded"; }
		public void onAdSkipped(AdError e) { outcome = "skipped"; }
		public void onLoadFailed() { outcome = "failed"; }
		public void present(LoadedAd ad) { outcome = "presented"; }

		/** The winner's TAG param (the Unity ad keeps its source's params as properties). */
		String tag() {
			return ((LoadedAd) data.getResult()).getRefreshedAd().getPropertyStates().getProperty("TAG");
		}
	}

	private Request load(String placement) {
		Request r = new Request(placement);
		engine.loadAd(r);
		assertTrue(TestAds.await(() -> r.outcome != null, 10000));
		return r;
	}

	private static String unity(String name, int priority, int weight, String tag) {
		return TestAds.group(name, "unity", priority, weight, 4, "UNITY_GAMEID=game1;TAG=" + tag);
	}

	@Test
	public void triesTiersInPriorityOrder() {
		TestAds.placement("tiers", unity("late", 2, 9, "late"), unity("early", 1, 1, "early"));
		assertEquals("early", load("tiers").tag());
		TestAds.placement("fallthrough", TestAds.group("none", "nosuchnetwork", 1, 9, 4, ""), unity("next", 2, 1, "next"));
		assertEquals("next", load("fallthrough").tag());
	}

	@Test
	public void heaviestLoadedWins() {
		TestAds.placement("weights", unity("light", 1, 1, "light"), unity("heavy", 1, 5, "heavy"), unity("mid", 1, 3, "mid"));
		assertEquals("heavy", load("weights").tag());
	}

	/** Chance 0 skips the whole load; a skipped source rolls its second chance (100) next time. */
	@Test
	public void chanceRollsAndSecondChance() {
		TestAds.placement("chance", TestAds.group("u", "unity", 1, 1, 0, 100, 4, new int[0], "UNITY_GAMEID=game1", null));
		Request first = load("chance");
		assertEquals("skipped", first.outcome);
		assertTrue(first.data.getResult() instanceof SkippedAdResult);
		assertEquals("loaded", load("chance").outcome);
	}

	/** An unknown spec id falls back to the next id in the list; with none left there is no ad. */
	@Test
	public void specIdFallbacks() {
		TestAds.placement("fallback", TestAds.group("u", "unity", 1, 1, 100, 100, 99, new int[] { 98, 4 }, "UNITY_GAMEID=game1", null));
		assertEquals("loaded", load("fallback").outcome);
		TestAds.placement("no-fallback", TestAds.group("u", "unity", 1, 1, 99, "UNITY_GAMEID=game1"));
		assertEquals("failed", load("no-fallback").outcome);
	}

	/** An unknown placement (404) or no config-URL setting: onLoadFailed, nothing ready. */
	@Test
	public void missingPlacementOrSettingFails() {
		Request r = load("nowhere");
		assertEquals("failed", r.outcome);
		assertTrue(!engine.isAdLoaded(r));
		TestAds.placement("here", unity("u", 1, 1, "u"));
		TestAds.setConfigUrl(null);
		assertEquals("failed", load("here").outcome);
	}

	/** Device params reach the adapter (the in-house ad keeps them as properties). */
	@Test
	public void requestParamsReachTheAdapter() {
		String schema = TestAds.file("html.json", "{\"specs\":{\"1\":{\"params\":{\"WEBVIEW_CONTENT\":\"<html><body>Ad</body></html>\"},"
				+ "\"render\":{\"templateId\":\"html\"}}}}");
		TestAds.placement("params", TestAds.group("house", "schema", 1, 1, 100, 100, 1, new int[0], "", schema));
		Request r = new Request("params");
		engine.loadAd(r);
		assertTrue(TestAds.await(() -> r.outcome != null, 10000));
		PropertyStates props = ((LoadedAd) r.data.getResult()).getRefreshedAd().getPropertyStates();
		assertEquals("Android", props.getProperty("DEVICE_OS"));
	}

}
