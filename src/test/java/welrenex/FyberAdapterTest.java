/*
 * Robolectric tests that put a Fyber source, with its app and spot ids, through the waterfall. The
 * fullscreen ad is shown by the presenter and ends with the activity finishing, the banner lands
 * in the banner view, and NATIVE_MODE puts its view in the interstitial's container. The last test
 * checks that ads can still be created for a new activity after a finished one was detached. setUp
 * starts TestAds and tearDown stops it.
 */
package welrenex;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.android.WelreNexInterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Fyber through the waterfall: fullscreen by the presenter's branch, banner in the banner view, native in the slot. */
@RunWith(RobolectricTestRunner.class)
public class FyberAdapterTest {

	private static final String IDS = "FYBER_APP_ID=app;FYBER_SPOT_ID=spot";

	@Before
	public void setUp() {
		TestAds.start();
	}

	@After
	public void tearDown() {
		TestAds.stop();
	}

	@Test
	public void fullscreenIsShownAndReportsStartedCompletedAndDismissed() {
		Shown.Events ev = new Shown.Events();
		InterstitialActivity act = Shown.interstitial(ev, TestAds.group("fy", "fyber", 1, 1, 4, IDS));
		assertTrue(ev.await("adImpression", "videoStarted", "videoCompleted:false", "adDismissed"));
		// The dismissal finishes the InterstitialActivity that showed the ad.
		assertTrue(act.isFinishing());
	}

	@Test
	public void bannerIsShownInTheBannerView() {
		Shown.Events ev = new Shown.Events();
		ViewGroup view = Shown.banner(ev, TestAds.group("fy", "fyber", 1, 1, 1, IDS));
		// The Fyber banner is the banner view's first child and is a LinearLayout.
		assertTrue(view.getChildAt(0) instanceof LinearLayout);
	}

	@Test
	public void nativeModeShowsTheNativeContainer() {
		Shown.Events ev = new Shown.Events();
		InterstitialActivity act = Shown.interstitial(ev, TestAds.group("fy", "fyber", 1, 1, 3, IDS + ";NATIVE_MODE=true"));
		assertTrue(ev.await("adImpression"));
		// With NATIVE_MODE the ad's RelativeLayout goes into the container found by
		// ResourceIds.containerId.
		assertTrue(((ViewGroup) act.findViewById(ResourceIds.containerId)).getChildAt(0) instanceof RelativeLayout);
	}

	@Test
	public void theNextActivityGetsAdsAfterAFinishedOneWasDetached() {
		Activity first = TestAds.attach();
		assertTrue(Shown.create("fyber", 1, IDS, new HashMap<String, String>()) instanceof RefreshedAd);
		// The first activity is finished and the static detach is called before a new activity is
		// attached, so the second create must use the new activity.
		first.finish();
		WelreNexInterstitialAd.detach();
		TestAds.attach();
		assertTrue(Shown.create("fyber", 1, IDS, new HashMap<String, String>()) instanceof RefreshedAd);
	}

}
