/*
 * Robolectric tests of WelreNexBannerView. Each test registers placement configs with TestAds,
 * loads into one banner view attached to a test activity, and then waits on the listener's
 * recorded events or on the view's children. The tests cover showing and replacing an ad,
 * reporting no fill, refresh rotation and how detaching stops it, retrying after a failed load,
 * and expanding over the activity. setUp starts TestAds before attaching the view, and tearDown
 * detaches the view before stopping TestAds.
 */
package com.welrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import welrenex.TestAds;

@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;
	private WelreNexBannerView view;

	@Before
	public void setUp() {
		TestAds.start();
		activity = TestAds.attach();
		view = new WelreNexBannerView(app);
		view.onAttached(activity);
	}

	@After
	public void tearDown() {
		view.onDetached();
		TestAds.stop();
	}

	/**
	 * Counts how often the placement's config JSON was fetched, from the server's recorded request
	 * paths; for example, "rot" counts "/placements/rot.json".
	 */
	private static int fetches(String placement) {
		return Collections.frequency(TestAds.server().requests(), "/placements/" + placement + ".json");
	}

	/** The waterfall's ad is shown in the view; a placement without fill gives adFailedToLoad. */
	@Test
	public void showsAdAndReportsNoFill() {
		// One Unity source with priority 1, weight 1 and spec id 1.
		TestAds.placement("banner", TestAds.group("u", "unity", 1, 1, 1, "UNITY_GAMEID=game1"));
		TestAds.Events ev = new TestAds.Events();
		// The second argument is the refresh interval; 0 means only the explicit second loadAd
		// below replaces the ad.
		view.loadAd("banner", 0, ev);
		assertTrue(TestAds.await(() -> ev.has("adImpression"), 10000));
		assertTrue(ev.has("adLoaded"));
		assertEquals(1, view.getChildCount());

		View first = view.getChildAt(0);
		TestAds.Events again = new TestAds.Events();
		view.loadAd("banner", 0, again);
		// Comparing against the first child shows that the second load put in a new view and did
		// not keep the old one.
		assertTrue(TestAds.await(() -> again.has("adImpression") && view.getChildAt(0) != first, 10000));

		// A network name that no adapter knows cannot fill, so this load must end in
		// adFailedToLoad.
		TestAds.placement("empty", TestAds.group("x", "nosuchnetwork", 1, 1, 1, ""));
		TestAds.Events none = new TestAds.Events();
		view.loadAd("empty", 0, none);
		assertTrue(TestAds.await(() -> none.has("adFailedToLoad"), 10000));
	}

	/** With a refresh interval the next queued ad replaces the last; failed loads retry. */
	@Test
	public void rotatesAndRetries() throws InterruptedException {
		TestAds.placement("rot", TestAds.group("u", "unity", 1, 1, 1, "UNITY_GAMEID=game1"));
		TestAds.Events ev = new TestAds.Events();
		view.loadAd("rot", 1, ev);
		assertTrue(TestAds.await(() -> view.getChildCount() == 1, 10000));
		View first = view.getChildAt(0);
		// With an interval of 1 the child is replaced without another loadAd call.
		assertTrue(TestAds.await(() -> view.getChildCount() == 1 && view.getChildAt(0) != first, 10000));
		view.onDetached();
		// The half-second wait lets a fetch already in flight land before counting; the next 2.5 s
		// must then add no fetch, which shows that detaching stopped the rotation.
		TestAds.await(() -> false, 500); // a request already on its way
		int fetched = fetches("rot");
		TestAds.await(() -> false, 2500);
		assertEquals(fetched, fetches("rot"));
		assertEquals(0, view.getChildCount());

		// Detached while a refresh has come due and the main looper has not run since.
		view.loadAd("rot", 1, ev);
		assertTrue(TestAds.await(() -> view.getChildCount() == 1, 10000));
		// Sleeping the test thread lets the 1-s refresh come due while the main looper does not
		// run, so detaching must also cancel a refresh that is already due.
		Thread.sleep(1500);
		view.onDetached();
		TestAds.await(() -> false, 500);
		int due = fetches("rot");
		TestAds.await(() -> false, 2500);
		assertEquals(due, fetches("rot"));
		assertEquals(0, view.getChildCount());

		// This second view is never attached, and "missing" is never registered, so each config
		// fetch fails; two or more fetches show that the failed load was retried.
		WelreNexBannerView other = new WelreNexBannerView(app);
		TestAds.Events none = new TestAds.Events();
		other.loadAd("missing", 1, none);
		assertTrue(TestAds.await(() -> fetches("missing") >= 2, 10000));
		assertTrue(none.has("adFailedToLoad"));
		other.onDetached();
	}

	/**
	 * A CLICK_TO_EXPAND ad expands over the activity on tap; back collapses and reloads; once
	 * touched, an ALLOW_EXPAND_ON_INTERACTION ad expands when shown.
	 */
	@Test
	public void expandsOnTapAndCollapsesOnBack() {
		TestAds.placement("exp", TestAds.group("u", "unity", 1, 1, 1, "UNITY_GAMEID=game1;CLICK_TO_EXPAND=true"));
		TestAds.Events ev = new TestAds.Events();
		view.loadAd("exp", 0, ev);
		assertTrue(TestAds.await(() -> ev.has("adImpression"), 10000));
		View ad = view.getChildAt(0);

		// A single ACTION_UP at (0, 0) counts as the tap that expands a CLICK_TO_EXPAND ad.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(TestAds.await(() -> ad.getParent() != view, 5000));
		assertEquals(0, view.getChildCount());
		View container = (View) ad.getParent();
		// The expanded ad's container is placed directly in the activity's content view, not
		// inside the banner.
		assertSame(activity.findViewById(android.R.id.content), container.getParent());

		// backPressed returns true while expanded. Collapsing hides the container and reloads,
		// which gives the second impression and the second fetch of "exp".
		assertTrue(view.backPressed());
		assertEquals(View.GONE, container.getVisibility());
		assertTrue(TestAds.await(() -> Collections.frequency(ev.seen, "adImpression") == 2, 10000));
		assertEquals(2, fetches("exp"));

		TestAds.placement("touched", TestAds.group("u", "unity", 1, 1, 1, "UNITY_GAMEID=game1;ALLOW_EXPAND_ON_INTERACTION=true"));
		// The same listener is reused, so its impression count keeps growing toward three.
		view.loadAd("touched", 0, ev);
		assertTrue(TestAds.await(() -> Collections.frequency(ev.seen, "adImpression") == 3, 10000));
		// Because the banner was touched earlier, the ALLOW_EXPAND_ON_INTERACTION ad goes straight
		// into the same container, which is visible again, and the banner stays empty.
		assertTrue(TestAds.await(() -> container.getVisibility() == View.VISIBLE && view.getChildCount() == 0, 10000));
	}

}
