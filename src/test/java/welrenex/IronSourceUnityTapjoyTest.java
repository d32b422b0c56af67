/*
 * Drives IronSource, Unity Ads and Tapjoy sources in two ways: full waterfall loads shown in
 * InterstitialActivity, and direct Shown.create calls that test each adapter's rules alone. setUp
 * clears IronSourceAdProvider's static initialised flags and IronSourceSession.adUnits, so every
 * test starts from the same state. load writes a placement, attaches an activity and starts an
 * interstitial load. show waits for adLoaded, presents, and builds the activity from the started
 * intent; assertShown then waits for the full event sequence. A RefreshedAd from Shown.create
 * counts as an ad; any other response counts as none.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.welrenex.activities.InterstitialActivity;
import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.android.WelreNexInterstitialAd;
import com.welrenex.android.configuration.AdSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** IronSource, Unity Ads and Tapjoy: loaded through the waterfall, shown in InterstitialActivity, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class IronSourceUnityTapjoyTest {

	/**
	 * Each string holds the key its network needs; the no-key test drops exactly that key to make
	 * a source fail.
	 */
	private static final String IS = "IRONSOURCE_APP_KEY=key;INIT_SLEEP=0";
	private static final String UNITY = "UNITY_GAMEID=game";
	private static final String TAPJOY = "TAPJOY_SDK_KEY=key;TAPJOY_PLACEMENT=video";

	/** IronSource initialises each unit once per process: each test starts as a fresh process. */
	@Before
	public void setUp() throws Exception {
		TestAds.start();
		for (String name : new String[] { "videoInitialized", "interstitialInitialized" }) {
			// The flags are private statics, so reflection sets them false with a null target.
			Field f = IronSourceAdProvider.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, false);
		}
		// adUnits also outlives a test, and later assertions compare it to an exact set.
		IronSourceSession.adUnits.clear();
	}

	@After
	public void tearDown() {
		TestAds.stop();
	}

	/** Loads placement id (served with the given groups) as an interstitial on an attached activity. */
	private static WelreNexInterstitialAd load(TestAds.Events ev, String id, GDPR gdpr, String... groups) {
		TestAds.placement(id, groups);
		Activity host = TestAds.attach();
		// The host activity is passed both as context and as the activity argument. Consent is
		// always CONSENTED here, so only gdpr varies between calls.
		return new WelreNexInterstitialAd(host, id, ev, host, new HashMap<String, String>(), gdpr, GDPRConsent.CONSENTED);
	}

	/** Loads placement id, presents it, and returns the activity showing it. */
	private static InterstitialActivity show(TestAds.Events ev, String id, String group) {
		WelreNexInterstitialAd ad = load(ev, id, GDPR.DOES_NOT_APPLY, group);
		assertTrue(TestAds.await(() -> ev.has("adLoaded"), 15000));
		ad.presentIfLoaded();
		// presentIfLoaded only fires an intent, which Robolectric records without starting, so the
		// activity is built and set up from that intent.
		return Robolectric.buildActivity(InterstitialActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
	}

	private static void assertShown(TestAds.Events ev, InterstitialActivity activity) {
		List<String> want = Arrays.asList("adLoaded", "adImpression", "videoStarted", "videoCompleted:false", "adDismissed");
		// ev.seen is the failure message, so a timeout shows which events did arrive.
		assertTrue(ev.seen.toString(), TestAds.await(() -> ev.seen.containsAll(want), 15000));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ironSourceInterstitialAndDemandOnlyRewardedVideoShow() {
		TestAds.Events ev = new TestAds.Events();
		assertShown(ev, show(ev, "is", TestAds.group("is", "ironsource", 1, 1, 3, IS)));
		TestAds.Events rv = new TestAds.Events();
		// Spec 4 with IRONSOURCE_INSTANCE_ID is the rewarded, demand-only case; the spec 3 source
		// above has no instance id.
		assertShown(rv, show(rv, "rv", TestAds.group("rv", "ironsource", 1, 1, 4, IS + ";IRONSOURCE_INSTANCE_ID=7")));
		// After both shows, the session's unit set must hold only REWARDED_VIDEO.
		assertEquals(Collections.singleton(IronSource.AD_UNIT.REWARDED_VIDEO), IronSourceSession.adUnits);
	}

	@Test
	public void unityVideoShows() {
		TestAds.Events ev = new TestAds.Events();
		assertShown(ev, show(ev, "u", TestAds.group("u", "unity", 1, 1, 4, UNITY)));
	}

	@Test
	public void tapjoyVideoShows() {
		TestAds.Events ev = new TestAds.Events();
		assertShown(ev, show(ev, "t", TestAds.group("t", "tapjoy", 1, 1, 4, TAPJOY)));
	}

	@Test
	public void sourceWithoutItsRequiredKeyHasNoFillAndTheWaterfallMovesOn() {
		// Each group lacks its network's key: no IRONSOURCE_APP_KEY, no UNITY_GAMEID, no
		// TAPJOY_SDK_KEY. Priorities 1 to 3 order them in the waterfall.
		String[] noKey = { TestAds.group("is", "ironsource", 1, 1, 3, "INIT_SLEEP=0"),
				TestAds.group("u", "unity", 2, 1, 4, "UNITY_DEBUG_MODE=true"),
				TestAds.group("t", "tapjoy", 3, 1, 4, "TAPJOY_PLACEMENT=video") };
		for (String group : noKey) {
			TestAds.Events ev = new TestAds.Events();
			// Placement "none" is rewritten on every pass, so each load sees only that one group.
			load(ev, "none", GDPR.DOES_NOT_APPLY, group);
			assertTrue(group, TestAds.await(() -> ev.has("adFailedToLoad"), 15000));
		}
		TestAds.Events ev = new TestAds.Events();
		// With the three failing sources first and a complete Tapjoy source at priority 4, the
		// load must still end in adLoaded.
		load(ev, "next", GDPR.DOES_NOT_APPLY, noKey[0], noKey[1], noKey[2], TestAds.group("ok", "tapjoy", 4, 1, 4, TAPJOY));
		assertTrue(TestAds.await(() -> ev.has("adLoaded"), 15000));
	}

	@Test
	public void skipVersionsAndIgnoreOnPhoneOrTabletGiveNoAd() {
		TestAds.attach();
		String[][] sources = { { "ironsource", IS }, { "unity", UNITY }, { "tapjoy", TAPJOY } };
		for (String[] s : sources) {
			// SKIP_VERSIONS_LESS_THAN=99, and IGNORE_ON_PHONE on the default configuration, must
			// each give no ad for all three networks.
			assertFalse(s[0], Shown.create(s[0], 4, s[1] + ";SKIP_VERSIONS_LESS_THAN=99", new HashMap<String, String>()) instanceof RefreshedAd);
			assertFalse(s[0], Shown.create(s[0], 4, s[1] + ";IGNORE_ON_PHONE=true", new HashMap<String, String>()) instanceof RefreshedAd);
		}
		// "+sw600dp" raises the smallest screen width to 600dp, so IGNORE_ON_TABLET now applies.
		RuntimeEnvironment.setQualifiers("+sw600dp");
		for (String[] s : sources) {
			assertFalse(s[0], Shown.create(s[0], 4, s[1] + ";IGNORE_ON_TABLET=true", new HashMap<String, String>()) instanceof RefreshedAd);
		}
	}

	@Test
	public void instanceIdLoadsDemandOnlyOnlyWhenTheUnitWasInitialisedThatWay() {
		TestAds.attach();
		// Spec 4 loads with and without an instance id. Yet neither touches adUnits or makes
		// demand-only rewarded video "7" available.
		assertTrue(Shown.create("ironsource", 4, IS, new HashMap<String, String>()) instanceof RefreshedAd);
		assertTrue(Shown.create("ironsource", 4, IS + ";IRONSOURCE_INSTANCE_ID=7", new HashMap<String, String>()) instanceof RefreshedAd);
		assertTrue(IronSourceSession.adUnits.isEmpty());
		assertFalse(IronSource.isISDemandOnlyRewardedVideoAvailable("7"));
		// Spec 3 with the same instance id is what makes demand-only interstitial "7" ready.
		assertTrue(Shown.create("ironsource", 3, IS + ";IRONSOURCE_INSTANCE_ID=7", new HashMap<String, String>()) instanceof RefreshedAd);
		assertTrue(IronSource.isISDemandOnlyInterstitialReady("7"));
	}

	@Test
	@Config(shadows = RecordingIronSource.class, instrumentedPackages = "com.ironsource.mediationsdk")
	public void gdprConsentReachesIronSourceOnlyWhenGdprApplies() {
		// DOES_NOT_APPLY runs first because consent is never reset: after APPLIES had set TRUE,
		// the null check could not pass.
		for (GDPR gdpr : new GDPR[] { GDPR.DOES_NOT_APPLY, GDPR.APPLIES }) {
			TestAds.Events ev = new TestAds.Events();
			// The placement id includes gdpr, so each pass loads its own config file.
			load(ev, "gdpr" + gdpr, gdpr, TestAds.group("is", "ironsource", 1, 1, 3, IS));
			assertTrue(TestAds.await(() -> ev.has("adLoaded"), 15000));
			// With GDPR.APPLIES the adapter must pass true, matching CONSENTED from load.
			// Otherwise setConsent must not be called at all.
			assertEquals(gdpr == GDPR.APPLIES ? Boolean.TRUE : null, RecordingIronSource.consent);
		}
	}

	@Test
	public void unityFinishStatesReachTheSessionListener() throws Exception {
		final List<String> heard = new ArrayList<String>();
		// The session is built directly with spec VIDEO and empty or null arguments; no placement
		// or waterfall is involved.
		UnityAdSession session = new UnityAdSession(null, AdSpec.VIDEO, RuntimeEnvironment.getApplication(), "",
				new HashMap<String, String>(), null);
		session.setSessionListener(new UnitySessionHolder.UnitySessionListener() {
			public void onAdFinished(boolean failed) { heard.add("finished:" + failed); }
			public void onAdStarted() { heard.add("started"); }
			public void onAdDismissed() { heard.add("dismissed"); }
		});
		session.start(Robolectric.buildActivity(Activity.class).setup().get());
		// Idling the main looper lets the work start posted run before the SDK listener is read.
		shadowOf(Looper.getMainLooper()).idle();
		// UnityAds keeps its listener in a static field. Reading it gives the callback the loop
		// below calls as the SDK would.
		Field f = UnityAds.class.getDeclaredField("listener");
		f.setAccessible(true);
		IUnityAdsListener sdk = (IUnityAdsListener) f.get(null);
		// values() yields the states in declaration order. The expected list pairs each with a
		// dismiss, with failed true for the first two states and false for the last.
		for (UnityAds.FinishState state : UnityAds.FinishState.values()) {
			sdk.onUnityAdsFinish("game", state);
		}
		assertEquals(Arrays.asList("finished:true", "dismissed", "finished:true", "dismissed", "finished:false", "dismissed"), heard);
	}

	/** Records the consent the IronSource adapter hands the SDK. */
	@Implements(IronSource.class)
	public static class RecordingIronSource {
		/**
		 * volatile, so a value written by setConsent on another thread is visible to the test's
		 * read.
		 */
		static volatile Boolean consent;

		/**
		 * Robolectric runs this in place of IronSource.setConsent while the shadow is configured,
		 * keeping the argument.
		 */
		@Implementation
		protected static void setConsent(boolean c) {
			consent = c;
		}
	}

}
