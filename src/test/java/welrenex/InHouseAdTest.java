/*
 * Drives ads served by the "schema" network through a placement's waterfall and checks what the
 * user sees and what reaches the server. Each test writes a schema JSON onto the StubAdServer with
 * TestAds.file and names it in a single-source group. It hands that group to Shown.interstitial or
 * Shown.banner, which load and present the ad and return the showing activity or view. Assertions
 * then wait on the recorded app events, on views appearing in the window, on the intent a tap
 * started, and on the paths the server was asked for. Each test gets a fresh server and engine
 * from setUp and releases the server in tearDown.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welrenex.activities.InterstitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import welrenex.stub.StubAdServer;

/** In-house ads through the waterfall ("schema" network): URL video in the interstitial, HTML in the banner view. */
@RunWith(RobolectricTestRunner.class)
public class InHouseAdTest {

	/**
	 * Set per test by setUp. Used to build absolute URLs for media, pixels and landing pages, and
	 * to read back which paths were requested.
	 */
	private StubAdServer server;

	@Before
	public void setUp() {
		// TestAds.start also stops any server left running, points the config-URL meta-data at
		// this one and clears the engine singleton, so no placement or engine state crosses tests.
		server = TestAds.start();
	}

	@After
	public void tearDown() {
		TestAds.stop();
	}

	@Test
	public void urlVideoPlaysFiresPixelsOpensClickAndShowsEndCard() {
		TestAds.file("v.mp4", "video bytes");
		String pixels = "";
		for (String kind : new String[] {"IMPRESSION", "START", "COMPLETE", "CLICK", "CLOSE"}) {
			// Each tracker kind gets two URLs joined by "!!!", e.g. for START:
			// ,"START_TRACKERS":"<server>/px/START!!!<server>/px/START2". The later request check
			// needs both halves only for IMPRESSION and CLOSE.
			pixels += ",\"" + kind + "_TRACKERS\":\"" + server.url("px/" + kind) + "!!!" + server.url("px/" + kind + "2") + "\"";
		}
		// The spec key "4" must match the spec 4 in the group below, or the source has no render
		// entry for its slot. clickUrl is the landing page the tap must open.
		String schema = TestAds.file("video.json", "{\"specs\":{\"4\":{\"params\":{\"ENDCARD_URL_PROPERTY\":\""
				+ server.url("card.png") + "\"" + pixels + "},\"render\":{\"templateId\":\"video\",\"renderUrl\":\""
				+ server.url("v.mp4") + "\",\"clickUrl\":\"" + server.url("landing") + "\"}}}}");
		Shown.Events ev = new Shown.Events();
		InterstitialActivity act = Shown.interstitial(ev,
				TestAds.group("house", "schema", 1, 1, 100, 100, 4, new int[0], "", schema));

		// The tap below needs the video view, which exists only once the ad is shown, so wait up
		// to 15 s for it.
		assertTrue(TestAds.await(() -> act.findViewById(ResourceIds.VIDEO_VIEW) != null, 15000));
		act.findViewById(ResourceIds.VIDEO_VIEW).performClick();
		// "videoCompleted:false" means videoCompleted was heard with skipped false, so the video
		// counts as played to its end despite the tap.
		assertTrue(ev.await("adImpression", "videoStarted", "videoCompleted:false", "adClicked"));
		// The WebView is the end card from ENDCARD_URL_PROPERTY, expected only after the video.
		assertTrue(TestAds.await(() -> TestAds.find(act.getWindow().getDecorView(), WebView.class) != null, 15000));
		// The next started activity is the one the tap launched; its data string must be the
		// schema's clickUrl.
		Intent click = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(server.url("landing"), click.getDataString());

		act.findViewById(ResourceIds.EXIT).performClick();
		// Pixels go out asynchronously, so the server's request log is polled. START, COMPLETE and
		// CLICK are checked only by their first URL.
		assertTrue(TestAds.await(() -> server.requests().containsAll(Arrays.asList("/v.mp4", "/px/IMPRESSION",
				"/px/IMPRESSION2", "/px/START", "/px/COMPLETE", "/px/CLICK", "/px/CLOSE", "/px/CLOSE2")), 15000));
		assertTrue(ev.await("adDismissed"));
		// Closing must report dismissal exactly once.
		assertEquals(1, Collections.frequency(ev.seen, "adDismissed"));
	}

	/** Without a click URL a tap on the end card opens nothing and does not throw. */
	@Test
	public void endCardWithoutClickUrlIgnoresTaps() {
		TestAds.file("v.mp4", "video bytes");
		// Same video schema with an end card, but with no clickUrl in render and no tracker
		// params.
		String schema = TestAds.file("video.json", "{\"specs\":{\"4\":{\"params\":{\"ENDCARD_URL_PROPERTY\":\""
				+ server.url("card.png") + "\"},\"render\":{\"templateId\":\"video\",\"renderUrl\":\"" + server.url("v.mp4") + "\"}}}}");
		InterstitialActivity act = Shown.interstitial(new Shown.Events(),
				TestAds.group("house", "schema", 1, 1, 100, 100, 4, new int[0], "", schema));
		assertTrue(TestAds.await(() -> TestAds.find(act.getWindow().getDecorView(), WebView.class) != null, 15000));
		WebView card = TestAds.find(act.getWindow().getDecorView(), WebView.class);
		// A finger-up at (1, 1) is the tap the end card would otherwise treat as a click.
		card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// Advancing the main looper 200 ms lets any posted click handling run before checking that
		// no activity was started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** A video that can't be downloaded is dismissed after its impression; the source's params reach the ad. */
	@Test
	public void missingVideoIsDismissedAndSourceParamsApply() {
		// Nothing is written for missing.mp4, so the server cannot deliver the video.
		String schema = TestAds.file("video.json", "{\"specs\":{\"4\":{\"params\":{},\"render\":{\"templateId\":"
				+ "\"video\",\"renderUrl\":\"" + server.url("missing.mp4") + "\"}}}}");
		Shown.Events ev = new Shown.Events();
		// HIDE_INTERSTITIAL_CLOSE comes from the group's params string, not the schema, so its
		// effect shows source params reaching the ad.
		InterstitialActivity act = Shown.interstitial(ev,
				TestAds.group("house", "schema", 1, 1, 100, 100, 4, new int[0], "HIDE_INTERSTITIAL_CLOSE=true", schema));
		assertTrue(ev.await("adImpression", "adDismissed"));
		// The exit button being GONE is the visible result of that source param.
		assertEquals(View.GONE, act.findViewById(ResourceIds.EXIT).getVisibility());
	}

	@Test
	public void htmlBannerShowsInTheBannerView() {
		// Spec key "1" matches the banner group's spec 1; the html template renders
		// WEBVIEW_CONTENT.
		String schema = TestAds.file("html.json", "{\"specs\":{\"1\":{\"params\":{\"WEBVIEW_CONTENT\":"
				+ "\"<html><body>House ad</body></html>\"},\"render\":{\"templateId\":\"html\"}}}}");
		Shown.Events ev = new Shown.Events();
		// Shown.banner returns only after adLoaded and adImpression, so the WebView can be looked
		// for at once.
		ViewGroup banner = Shown.banner(ev, TestAds.group("house", "schema", 1, 1, 100, 100, 1, new int[0], "", schema));
		assertTrue(TestAds.find(banner, WebView.class) != null);
	}

}
