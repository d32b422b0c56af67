/*
 * Robolectric test of WelreNexInterstitialAd. Constructing it with an attached activity is enough
 * to start loading, with no separate load call, and presentIfLoaded then starts
 * InterstitialActivity once. The test builds that activity from the started intent, waits for the
 * video and dismiss events, and checks that the placement's close and back properties took effect.
 * setUp registers the placement and tearDown stops TestAds.
 */
package com.welrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.welrenex.activities.InterstitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import welrenex.AdSpaceRegistry;
import welrenex.ResourceIds;
import welrenex.TestAds;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestAds.start();
		// The HIDE_INTERSTITIAL_CLOSE and DISABLE_BACK flags are checked below as a GONE close
		// button and isBackAllowed being false.
		TestAds.placement("inter", TestAds.group("u", "unity", 1, 1, 4,
				"UNITY_GAMEID=game1;HIDE_INTERSTITIAL_CLOSE=true;DISABLE_BACK=true"));
	}

	@After
	public void tearDown() {
		TestAds.stop();
	}

	/** Load, present once in InterstitialActivity, close/back properties, listener events. */
	@Test
	public void loadsAndPresentsInActivity() {
		TestAds.Events ev = new TestAds.Events();
		WelreNexInterstitialAd ad = new WelreNexInterstitialAd(app, "inter", ev, TestAds.attach());
		assertTrue(TestAds.await(() -> ev.has("adLoaded"), 10000));
		assertTrue(ad.isAdLoaded());

		ad.presentIfLoaded();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
		// Building and setting up the activity from the started intent is what plays the ad and
		// produces the events awaited next.
		InterstitialActivity act = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
		// The recorded events are passed as the assertion message, so a timeout shows which events
		// did arrive.
		assertTrue(ev.seen.toString(), TestAds.await(() -> ev.seen.containsAll(
				Arrays.asList("adImpression", "videoStarted", "videoCompleted:false", "adDismissed")), 10000));
		assertEquals(View.GONE, act.findViewById(ResourceIds.closeButtonId).getVisibility());
		assertFalse(AdSpaceRegistry.getAdSpace(intent.getIntExtra(InterstitialActivity.LOADED_AD, -1)).isBackAllowed());

		// Presenting consumes the ad: it no longer counts as loaded, and a second presentIfLoaded
		// starts nothing.
		assertFalse(ad.isAdLoaded());
		ad.presentIfLoaded();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

}
