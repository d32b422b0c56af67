/*
 * Runs the "inmobi" network through the waterfall with only account and placement params, and
 * checks which view or activity state results. Static banners (spec 1) and interstitials (spec 3)
 * go through Shown's banner and interstitial drivers. Spec 4 in the interstitial slot switches to
 * banner or native layouts by a mode param, and shownInSlot reads the view placed in the
 * activity's container.
 */
package welrenex;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.inmobi.ads.InMobiBanner;
import com.welrenex.activities.InterstitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** InMobi through the waterfall: static banner, interstitial, and the banner/native modes of the interstitial slot. */
@RunWith(RobolectricTestRunner.class)
public class InMobiAdapterTest {

	/**
	 * Params are KEY=VALUE pairs separated by semicolons; tests append further pairs with ";".
	 */
	private static final String IDS = "INMOBI_ACCOUNT_ID=acct;INMOBI_PLACEMENT_ID=123";

	@Before
	public void setUp() {
		TestAds.start();
	}

	@After
	public void tearDown() {
		TestAds.stop();
	}

	@Test
	public void staticBannerIsShownInTheBannerView() {
		Shown.Events ev = new Shown.Events();
		ViewGroup view = Shown.banner(ev, TestAds.group("im", "inmobi", 1, 1, 1, IDS));
		assertTrue(view.getChildAt(0) instanceof InMobiBanner);
	}

	@Test
	public void interstitialIsShownAndClosesItsActivity() {
		Shown.Events ev = new Shown.Events();
		InterstitialActivity act = Shown.interstitial(ev, TestAds.group("im", "inmobi", 1, 1, 3, IDS));
		assertTrue(ev.await("adImpression", "videoStarted", "videoCompleted:false", "adDismissed"));
		// The adapter finishes the activity itself once the ad is dismissed.
		assertTrue(act.isFinishing());
	}

	@Test
	public void aKeyWithAnEmptyValueStillLoads() {
		TestAds.attach();
		// ENABLE_INMOBI_LOGGING= has an empty value. A RefreshedAd, rather than another
		// AdResponse, is what counts as loaded here.
		assertTrue(Shown.create("inmobi", 1, IDS + ";ENABLE_INMOBI_LOGGING=", new HashMap<String, String>()) instanceof RefreshedAd);
	}

	@Test
	public void bannerModeShowsARequestedBanner() {
		assertTrue(shownInSlot(IDS + ";BANNER_MODE=true") instanceof InMobiBanner);
	}

	@Test
	public void bannerModeTwoShowsALoadedBanner() {
		assertTrue(shownInSlot(IDS + ";BANNER_MODE_TWO=true") instanceof InMobiBanner);
	}

	@Test
	public void nativeModeShowsTheNativeContainer() {
		assertTrue(shownInSlot(IDS + ";NATIVE_MODE=true") instanceof RelativeLayout);
	}

	/** Shows an InMobi interstitial-spec source with these params; returns the view in the activity's container. */
	private static Object shownInSlot(String params) {
		Shown.Events ev = new Shown.Events();
		InterstitialActivity act = Shown.interstitial(ev, TestAds.group("im", "inmobi", 1, 1, 4, params));
		// The container is read as soon as adImpression arrives; no dismissal is awaited.
		assertTrue(ev.await("adImpression"));
		return ((ViewGroup) act.findViewById(ResourceIds.containerId)).getChildAt(0);
	}

}
