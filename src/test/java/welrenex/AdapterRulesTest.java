/*
 * Robolectric tests of the rules that the AdColony, InMobi and Fyber adapters share. A source
 * missing a required id has no fill and the waterfall moves past it; IGNORE_ON_PHONE and
 * IGNORE_ON_TABLET skip their device class; GDPR values and user data reach the InMobi SDK; and
 * the NOT_EXPIRING_AD key turns expiry off. The InMobi SDK's static calls are replaced by
 * RecordingInMobiSdk, so the test can read what the adapter passed in.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.inmobi.sdk.InMobiSdk;
import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/** The rules the AdColony, InMobi and Fyber adapters share: required ids, device filters, request params, expiry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdapterRulesTest.RecordingInMobiSdk.class, instrumentedPackages = "com.inmobi.sdk")
public class AdapterRulesTest {

	/**
	 * The AdColony app and zone ids that let an adcolony source load.
	 */
	private static final String AC = "AD_COLONY_APP_ID=app;AD_COLONY_ZONE_ID=zone";

	@Before
	public void setUp() {
		TestAds.start();
	}

	@After
	public void tearDown() {
		TestAds.stop();
	}

	@Test
	public void sourceWithoutItsRequiredIdHasNoFillAndTheWaterfallMovesOn() {
		// Each group lacks one id: AdColony has no app id, InMobi no placement id, and Fyber no
		// app id.
		String[] noId = {
				TestAds.group("ac", "adcolony", 1, 1, 3, "AD_COLONY_ZONE_ID=zone"),
				TestAds.group("im", "inmobi", 2, 1, 3, "INMOBI_ACCOUNT_ID=acct"),
				TestAds.group("fy", "fyber", 3, 1, 3, "FYBER_SPOT_ID=spot") };
		for (String group : noId) {
			Shown.Events ev = new Shown.Events();
			// Loaded alone, each of these sources must end in adFailedToLoad.
			Shown.load(ev, new HashMap<String, String>(), GDPR.DOES_NOT_APPLY, GDPRConsent.DOES_NOT_CONSENT, "none", group);
			assertTrue(group, ev.await("adFailedToLoad"));
		}
		Shown.Events ev = new Shown.Events();
		// The same three sources, followed by a complete AdColony source at priority 4, must still
		// reach adLoaded through the last tier.
		Shown.load(ev, new HashMap<String, String>(), GDPR.DOES_NOT_APPLY, GDPRConsent.DOES_NOT_CONSENT, "next",
				noId[0], noId[1], noId[2], TestAds.group("ok", "adcolony", 4, 1, 3, AC));
		assertTrue(ev.await("adLoaded"));
	}

	@Test
	public void ignoreOnPhoneAndIgnoreOnTabletSkipTheirDevice() {
		TestAds.attach();
		// Shown.create gives a RefreshedAd only when the source is usable; Robolectric's default
		// qualifiers describe a phone, so IGNORE_ON_PHONE drops it and IGNORE_ON_TABLET keeps it.
		assertFalse(Shown.create("adcolony", 3, AC + ";IGNORE_ON_PHONE=true", new HashMap<String, String>()) instanceof RefreshedAd);
		assertTrue(Shown.create("adcolony", 3, AC + ";IGNORE_ON_TABLET=true", new HashMap<String, String>()) instanceof RefreshedAd);
		// The +sw600dp qualifier makes the device a tablet, so IGNORE_ON_TABLET now drops the
		// source.
		RuntimeEnvironment.setQualifiers("+sw600dp");
		assertFalse(Shown.create("adcolony", 3, AC + ";IGNORE_ON_TABLET=true", new HashMap<String, String>()) instanceof RefreshedAd);
	}

	@Test
	public void gdprValuesAndUserDataReachTheNetworkSdk() throws Exception {
		Map<String, String> userData = new HashMap<String, String>();
		userData.put("AGE", "33");
		userData.put("GENDER", "f");
		Shown.Events ev = new Shown.Events();
		Shown.load(ev, userData, GDPR.APPLIES, GDPRConsent.CONSENTED, "gdpr",
				TestAds.group("im", "inmobi", 1, 1, 3, "INMOBI_ACCOUNT_ID=acct;INMOBI_PLACEMENT_ID=123"));
		assertTrue(ev.await("adLoaded"));
		// With GDPR.APPLIES and CONSENTED, the consent JSON the adapter builds carries "gdpr" as
		// "1" and gdpr_consent_available as true.
		assertEquals("1", RecordingInMobiSdk.consent.getString("gdpr"));
		assertTrue(RecordingInMobiSdk.consent.getBoolean("gdpr_consent_available"));
		// The user data entries GENDER=f and AGE=33 become InMobi's FEMALE gender and the integer
		// age 33.
		assertEquals(InMobiSdk.Gender.FEMALE, RecordingInMobiSdk.gender);
		assertEquals(33, RecordingInMobiSdk.age);
	}

	@Test
	public void notExpiringAdKeyTurnsExpiryOffWhateverItsValue() {
		TestAds.attach();
		String[][] sources = { { "adcolony", AC }, { "inmobi", "INMOBI_ACCOUNT_ID=acct;INMOBI_PLACEMENT_ID=123" },
				{ "fyber", "FYBER_APP_ID=app;FYBER_SPOT_ID=spot" } };
		for (String[] s : sources) {
			// Without the key, each network's ad expires.
			assertTrue(s[0], ((RefreshedAd) Shown.create(s[0], 3, s[1], new HashMap<String, String>())).expires());
			// The key turns expiry off even though its value here is "false".
			assertFalse(s[0], ((RefreshedAd) Shown.create(s[0], 3, s[1] + ";NOT_EXPIRING_AD=false", new HashMap<String, String>())).expires());
		}
	}

	/** Records what the InMobi adapter hands the SDK's consent and targeting calls. */
	@Implements(InMobiSdk.class)
	public static class RecordingInMobiSdk {
		/**
		 * The fields are volatile so that values written in the adapter's calls are visible to the
		 * test thread's assertions.
		 */
		static volatile JSONObject consent;
		static volatile InMobiSdk.Gender gender;
		static volatile int age;

		@Implementation
		protected static void updateGDPRConsent(JSONObject c) {
			consent = c;
		}

		@Implementation
		protected static void setGender(InMobiSdk.Gender g) {
			gender = g;
		}

		@Implementation
		protected static void setAge(int a) {
			age = a;
		}
	}

}
