/*
 * Robolectric tests of HTML ads delivered through schema sources and shown in InterstitialActivity
 * or built directly as HtmlAdView. The helpers write a one-spec schema file whose params hold the
 * page content and tracking pixel URLs on the test server, then the tests drive the WebView's
 * client by hand and check the pixel requests and listener events that follow. The tests cover
 * impressions, deep-link clicks, closing on CLOSE_URL, manual clickthrough, Open Measurement
 * sessions, and empty content.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.android.WelreNexInterstitialAd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import welrenex.stub.StubAdServer;

/** HTML ads from the stand-in server in InterstitialActivity. */
@RunWith(RobolectricTestRunner.class)
public class HtmlAdViewTest {

	private StubAdServer server;

	@Before
	public void setUp() {
		server = TestAds.start();
	}

	@After
	public void tearDown() {
		TestAds.stop();
	}

	/**
	 * Builds a schema source whose spec id maps to the html template with these params; CLOSE_URL
	 * is the URL that dismisses the ad, and FINISH_ON_DISMISS is set as well.
	 */
	private String group(int spec, String content, String... extra) throws Exception {
		Map<String, String> p = params(content, extra);
		p.put("CLOSE_URL", "http://close.invalid/");
		p.put("FINISH_ON_DISMISS", "true");
		String schema = new JSONObject().put("specs", new JSONObject().put(String.valueOf(spec), new JSONObject()
				.put("render", new JSONObject().put("templateId", "html")).put("params", new JSONObject(p)))).toString();
		// Chance and second chance are 100, there are no fallback ids, and the source's own params
		// are empty, so all params come from the schema file.
		return TestAds.group("s", "schema", 1, 1, 100, 100, spec, new int[0], "", TestAds.file("schema.json", schema));
	}

	/** WEBVIEW_CONTENT, the impression, click and close pixels, then the extra key/value pairs. */
	private Map<String, String> params(String content, String... extra) {
		// The pixel URLs point at the test server's px/ path, so requested() can find them in the
		// server's request log.
		String px = server.url("px/");
		Map<String, String> p = new HashMap<String, String>();
		p.put("WEBVIEW_CONTENT", content);
		p.put("IMPRESSION_TRACKERS", px + "imp");
		p.put("CLICK_TRACKERS", px + "click");
		p.put("CLOSE_TRACKERS", px + "close");
		// The extra values are read as key/value pairs; an odd count leaves the last key without a
		// value and throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extra.length; i += 2) {
			p.put(extra[i], extra[i + 1]);
		}
		return p;
	}

	/**
	 * True once the server has recorded "/px/" plus the given path, waiting up to 10 s.
	 */
	private boolean requested(String path) {
		return TestAds.await(() -> server.requests().contains("/px/" + path), 10000);
	}

	/** Page shown, impression; a deep link is a click that opens its app; CLOSE_URL dismisses. */
	@Test
	public void htmlAdShowsClicksAndClosesOnCloseUrl() throws Exception {
		Shown.Events ev = new Shown.Events();
		WelreNexInterstitialAd ad = Shown.load(ev, new HashMap<String, String>(), GDPR.DOES_NOT_APPLY,
				GDPRConsent.DOES_NOT_CONSENT, "p", group(3, "<p>Play now</p>"));
		assertTrue(ev.await("adLoaded"));
		ad.presentIfLoaded();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<InterstitialActivity> activity = Robolectric.buildActivity(InterstitialActivity.class, started).setup();
		WebView web = TestAds.find(activity.get().getWindow().getDecorView(), WebView.class);
		// The page is loaded with loadDataWithBaseURL, and the content is wrapped in a body
		// element.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<body><p>Play now</p></body>"));
		assertTrue(requested("imp"));
		assertTrue(ev.await("adImpression"));

		// Returning true means the WebView does not follow the deep link itself; the ad instead
		// fires the click pixel, reports adClicked, and starts an activity for the URL.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "myapp://open"));
		assertTrue(requested("click"));
		assertTrue(ev.await("adClicked"));
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("myapp://open", opened.getDataString());

		// Loading the CLOSE_URL dismisses the ad and finishes the activity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://close.invalid/"));
		assertTrue(ev.await("adDismissed"));
		assertTrue(activity.get().isFinishing());
		// The activity is paused first, and the close pixel is then checked.
		activity.pause();
		assertTrue(requested("close"));
	}

	/** Manual clickthrough: a tap opens the destination once; one that no app handles is only logged. */
	@Test
	public void manualClickthroughOpensOncePerTap() throws Exception {
		Shown.Events ev = new Shown.Events();
		InterstitialActivity act = Shown.interstitial(ev, group(3, "<p>Play now</p>", "MANUAL_CLICKTHROUGH", "true",
				"CLICK_PROPERTY", "https://landing.invalid/"));
		WebView web = TestAds.find(act.getWindow().getDecorView(), WebView.class);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		tap(web);
		assertEquals("https://landing.invalid/", app.getNextStartedActivity().getDataString());
		assertNull(app.getNextStartedActivity());
		// checkActivities(true) makes the shadow application reject intents that no activity
		// resolves, so the second tap has nowhere to go and starts nothing.
		app.checkActivities(true);
		tap(web);
		assertNull(app.getNextStartedActivity());
	}

	private static void tap(View view) {
		// A down at (1, 1) and an up at the same point 50 ms later make one tap; idling the main
		// looper then runs whatever the tap posted.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** With OM: an ad dismissed before its page loaded still fires its close pixels; impressions-on-load reach OM once the page loads. */
	@Test
	public void omSessionOnEarlyDismissalAndImpressionOnLoad() throws Exception {
		ExecutorService exec = Executors.newCachedThreadPool();
		// Supplying an OM script lets the OMSDK_ENABLED ads start measurement sessions.
		ContextHolder om = new ContextHolder(RuntimeEnvironment.getApplication(), exec) {
			@Override
			public String getScript() {
				return "var measured;";
			}
		};
		Map<String, String> p = params("<p>Play now</p>", "OMSDK_ENABLED", "true", "IMPRESSIONS_ON_LOAD", "true");
		HtmlAdView early = new HtmlAdView(RuntimeEnvironment.getApplication(), om, p, () -> { }, exec);
		SchemaLoadedAd earlyAd = new SchemaLoadedAd(early, om);
		early.load(earlyAd);
		// The ad is dismissed before any page-finished callback, yet its close pixel must still be
		// requested.
		earlyAd.onDismissed();
		assertTrue(requested("close"));

		HtmlAdView html = new HtmlAdView(RuntimeEnvironment.getApplication(), om, p, () -> { }, exec);
		SchemaLoadedAd ad = new SchemaLoadedAd(html, om);
		html.load(ad);
		WebView web = TestAds.find((View) ad.adView().nativeView(), WebView.class);
		// Calling onPageFinished by hand stands for the page load; with IMPRESSIONS_ON_LOAD the
		// impression then reaches the OM session, which logs "event impression" under the
		// OmSession tag.
		shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
		assertTrue(ShadowLog.getLogsForTag("OmSession").stream().anyMatch(l -> "event impression".equals(l.msg)));
	}

	@Test
	public void emptyContentIsNoFill() throws Exception {
		Shown.Events ev = new Shown.Events();
		// Content made only of a space has no fill: adFailedToLoad arrives and adLoaded never
		// does.
		Shown.load(ev, new HashMap<String, String>(), GDPR.DOES_NOT_APPLY, GDPRConsent.DOES_NOT_CONSENT, "p", group(3, " "));
		assertTrue(ev.await("adFailedToLoad"));
		assertFalse(ev.seen.contains("adLoaded"));
	}

}
