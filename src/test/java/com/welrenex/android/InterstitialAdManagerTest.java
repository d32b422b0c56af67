/*
 * Robolectric tests of WelreNexInterstitialAdManager. Each test attaches the manager to a test
 * activity, calls loadInterstitial, and waits for the listener's events; showInterstitial is
 * checked through the next activity started on the shadow application. The tests cover showing in
 * InterstitialActivity, cancelling a pending load, loading afresh after a failure, and GDPR values
 * and user data reaching the request properties. Each test starts TestAds itself, and tearDown
 * stops it.
 */
package com.welrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.engine.loader.LoadedAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import welrenex.AdSpaceRegistry;
import welrenex.PropertyStates;
import welrenex.TestAds;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		TestAds.stop();
	}

	/** Attach, load, show (starts InterstitialActivity), then a load that is cancelled, detach. */
	@Test
	public void loadsShowsAndCancels() {
		TestAds.start();
		TestAds.placement("mgr", TestAds.group("u", "unity", 1, 1, 4, "UNITY_GAMEID=game1"));
		TestAds.Events ev = new TestAds.Events();
		WelreNexInterstitialAdManager mgr = new WelreNexInterstitialAdManager(app, "mgr", ev);
		mgr.onAttached(TestAds.attach());
		mgr.loadInterstitial();
		assertTrue(TestAds.await(() -> ev.has("adLoaded"), 10000));
		mgr.showInterstitial();
		// showInterstitial does not present in place; it starts InterstitialActivity, which the
		// shadow application records.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());

		mgr.loadInterstitial();
		// Cancelling right after the second load means that, after a one-second wait, adLoaded
		// must still have been seen only once.
		mgr.cancel();
		TestAds.await(() -> false, 1000);
		assertEquals(1, Collections.frequency(ev.seen, "adLoaded"));
		mgr.onDetached();
		// After detaching, no further activity has been started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * A failed load clears the pending ad, so the next loadInterstitial starts a fresh one; a stale
	 * failure clears no newer ad.
	 */
	@Test
	public void loadAfterFailureStartsAfresh() throws InterruptedException {
		TestAds.start();
		TestAds.Events ev = new TestAds.Events();
		WelreNexInterstitialAdManager mgr = new WelreNexInterstitialAdManager(app, "later", ev);
		mgr.onAttached(TestAds.attach());
		// "later" has no registered placement yet, so this first load fails.
		mgr.loadInterstitial();
		assertTrue(TestAds.await(() -> ev.has("adFailedToLoad"), 10000));

		// A failure already on its way when cancel() runs leaves the next load alone.
		mgr.loadInterstitial();
		// Polls every 10 ms, for up to 10 s, until the main looper has work queued, which here is
		// the second load's failure posted but not yet run.
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// cancel runs while that failure is still queued; the failure is delivered afterwards and
		// must not clear the load started below.
		mgr.cancel();
		TestAds.placement("later", TestAds.group("u", "unity", 1, 1, 4, "UNITY_GAMEID=game1"));
		// The placement now exists, so adLoaded shows that the stale failure left this newer load
		// in place.
		mgr.loadInterstitial();
		assertTrue(TestAds.await(() -> ev.has("adLoaded"), 10000));
	}

	/** setGDPRApplies and the manager's params reach the request params the adapters read. */
	@Test
	public void gdprReachesRequestParams() {
		TestAds.start();
		String schema = TestAds.file("html.json", "{\"specs\":{\"3\":{\"params\":{\"WEBVIEW_CONTENT\":\"<html><body>Ad</body></html>\"},"
				+ "\"render\":{\"templateId\":\"html\"}}}}");
		// A schema source with chance and second chance both 100 and spec id 3, with no fallback
		// ids and no params of its own; its content comes from the schema file.
		TestAds.placement("gdpr", TestAds.group("house", "schema", 1, 1, 100, 100, 3, new int[0], "", schema));
		TestAds.Events ev = new TestAds.Events();
		// The extras map {age=33} shows up below as the property USER_DATA_age.
		WelreNexInterstitialAdManager mgr = new WelreNexInterstitialAdManager(app, "gdpr", ev, Collections.singletonMap("age", "33"));
		mgr.setGDPRApplies(GDPR.APPLIES, GDPRConsent.CONSENTED);
		mgr.onAttached(TestAds.attach());
		mgr.loadInterstitial();
		assertTrue(TestAds.await(() -> ev.has("adLoaded"), 10000));
		mgr.showInterstitial();
		// The LOADED_AD extra is an int key that AdSpaceRegistry resolves to the ad space holding
		// the loaded ad.
		int key = shadowOf(app).getNextStartedActivity().getIntExtra(InterstitialActivity.LOADED_AD, -1);
		PropertyStates props = ((LoadedAd) AdSpaceRegistry.getAdSpace(key).getAdData().getResult()).getRefreshedAd().getPropertyStates();
		assertEquals("true", props.getProperty("GDPR_APPLIES"));
		assertEquals("true", props.getProperty("GDPR_CONSENT_AVAILABLE"));
		assertEquals("33", props.getProperty("USER_DATA_age"));
	}

}
