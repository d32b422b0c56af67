/*
 * Robolectric test that puts a single AdColony source, with both its app and zone ids and spec id
 * 3, through the waterfall and shows it through Shown.interstitial. It passes once the impression,
 * video start and dismissal events have all been recorded. setUp starts TestAds and tearDown stops
 * it.
 */
package welrenex;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AdColony through the waterfall: an interstitial shown by the presenter's AdColony branch. */
@RunWith(RobolectricTestRunner.class)
public class AdColonyAdapterTest {

	@Before
	public void setUp() {
		TestAds.start();
	}

	@After
	public void tearDown() {
		TestAds.stop();
	}

	@Test
	public void interstitialIsShownAndReportsOpenedAndClosed() {
		Shown.Events ev = new Shown.Events();
		Shown.interstitial(ev, TestAds.group("ac", "adcolony", 1, 1, 3, "AD_COLONY_APP_ID=app;AD_COLONY_ZONE_ID=zone"));
		assertTrue(ev.await("adImpression", "videoStarted", "adDismissed"));
	}

}
