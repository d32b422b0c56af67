/*
 * Shows VAST ads from schema "vast" sources in InterstitialActivity and checks playback, pixels,
 * companions and clicks. vast builds an InLine document whose trackers, media and companions all
 * point at the server's px/ folder. props puts that document into VAST_BODY beside the schema's
 * own tracker params, and show serves it as one spec-4 source through Shown.interstitial. Tests
 * edit the VAST text or params before showing it. They then drive the player by seeking or by
 * advancing the main looper, and poll the server's request log through requested.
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
import android.widget.ImageView;

import com.welrenex.activities.InterstitialActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import welrenex.stub.StubAdServer;

/** VAST ads from the stand-in server in InterstitialActivity. */
@RunWith(RobolectricTestRunner.class)
public class VastAdPlayerTest {

	/**
	 * Linear tracking events in playback order; each is tracked to px/vast-<event>.
	 */
	private static final String[] EVENTS = { "start", "firstQuartile", "midpoint", "thirdQuartile", "complete" };
	private StubAdServer server;

	@Before
	public void setUp() {
		server = TestAds.start();
	}

	@After
	public void tearDown() {
		TestAds.stop();
	}

	/** A VAST InLine ad: webm before mp4, an HTML-only companion before the static one, one verification. */
	static String vast(String px, String media) {
		StringBuilder tracking = new StringBuilder();
		for (String e : EVENTS) {
			tracking.append("<Tracking event=\"" + e + "\">" + px + "vast-" + e + "</Tracking>");
		}
		// The impression URL is padded with spaces inside CDATA and followed by an empty
		// Impression; the tests still expect /px/vast-imp to be requested. The verification's
		// tracking URL carries the [REASON] macro.
		return "<VAST version=\"4.1\"><Ad><InLine><Impression><![CDATA[ " + px + "vast-imp ]]></Impression><Impression/>"
				+ "<AdVerifications><Verification vendor=\"v1\"><JavaScriptResource>" + px + "v.js</JavaScriptResource>"
				+ "<TrackingEvents><Tracking event=\"verificationNotExecuted\">" + px + "vne?r=[REASON]</Tracking></TrackingEvents>"
				+ "</Verification></AdVerifications><Creatives><Creative><Linear><TrackingEvents>" + tracking + "</TrackingEvents>"
				+ "<VideoClicks><ClickThrough>" + px + "landing</ClickThrough><ClickTracking>" + px + "vast-click</ClickTracking></VideoClicks>"
				+ "<MediaFiles>" + media + "</MediaFiles></Linear></Creative>"
				+ "<Creative><CompanionAds><Companion><HTMLResource>x</HTMLResource></Companion>"
				+ "<Companion width=\"300\" height=\"250\"><StaticResource creativeType=\"image/png\">" + px + "card.png</StaticResource>"
				+ "<TrackingEvents><Tracking event=\"creativeView\">" + px + "view</Tracking></TrackingEvents>"
				+ "<CompanionClickThrough>" + px + "card-landing</CompanionClickThrough>"
				+ "<CompanionClickTracking>" + px + "card-click</CompanionClickTracking></Companion>"
				+ "</CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
	}

	/**
	 * props writes only v.mp4, so the webm listed first has no file behind it; the mp4 URL carries
	 * surrounding spaces.
	 */
	static String video(String px) {
		return "<MediaFile type=\"video/webm\">" + px + "v.webm</MediaFile><MediaFile type=\"video/mp4\"> " + px + "v.mp4 </MediaFile>";
	}

	/**
	 * Spec "4" matches the group's spec 4; params becomes the source's params map.
	 */
	static String schema(String templateId, Map<String, String> params) throws Exception {
		return new JSONObject().put("specs", new JSONObject().put("4", new JSONObject()
				.put("render", new JSONObject().put("templateId", templateId)).put("params", new JSONObject(params)))).toString();
	}

	private Map<String, String> props(String media) {
		// px ends in "px/", so tracker requests show up as /px/<name> in the request log.
		String px = server.url("px/");
		// The content is not real video; the file only has to be served.
		TestAds.file("v.mp4", "not really a video");
		Map<String, String> p = new HashMap<String, String>();
		p.put("VAST_BODY", vast(px, media));
		p.put("IMPRESSION_TRACKERS", px + "imp");
		p.put("START_TRACKERS", px + "start");
		p.put("COMPLETE_TRACKERS", px + "complete");
		p.put("CLICK_TRACKERS", px + "click");
		// These single-URL params fire beside the VAST body's own trackers, so imp and vast-imp
		// are both expected.
		p.put("CLOSE_TRACKERS", px + "close");
		return p;
	}

	private InterstitialActivity show(Shown.Events ev, Map<String, String> props) throws Exception {
		String schemaUrl = TestAds.file("schema.json", schema("vast", props));
		return Shown.interstitial(ev, TestAds.group("s", "schema", 1, 1, 100, 100, 4, new int[0], "", schemaUrl));
	}

	private boolean requested(String... paths) {
		// Polls up to 10 s until every /px/<path> given has been requested.
		return TestAds.await(() -> {
			for (String p : paths) {
				if (!server.requests().contains("/px/" + p)) {
					return false;
				}
			}
			return true;
		}, 10000);
	}

	/** Shown in the activity, impression/start/quartile/complete pixels (each once), companion after completion. */
	@Test
	public void vastVideoPlaysWithPixelsAndCompanion() throws Exception {
		Shown.Events ev = new Shown.Events();
		Map<String, String> props = props(video(server.url("")));
		// OMSDK_ENABLED turns on verification; the later check requires that /px/vne?r=3 was never
		// requested.
		props.put("OMSDK_ENABLED", "true");
		InterstitialActivity act = show(ev, props);
		View root = act.getWindow().getDecorView();
		assertTrue(TestAds.await(() -> TestAds.find(root, VideoPlayerView.class) != null && TestAds.find(root, VideoPlayerView.class).isPlaying(), 10000));
		VideoPlayerView view = TestAds.find(root, VideoPlayerView.class);
		// With a 10000 ms duration, seeking to 5000 passes firstQuartile (2500) and midpoint
		// (5000) but not thirdQuartile (7500).
		shadowOf(view).setDuration(10000);
		view.seekTo(5000);
		assertTrue(requested("imp", "start", "vast-imp", "vast-start", "vast-firstQuartile", "vast-midpoint"));
		assertTrue(ev.await("adImpression", "videoStarted"));
		// Seeking to the end crosses thirdQuartile and completes playback.
		view.seekTo(10000);
		assertTrue(requested("vast-thirdQuartile", "vast-complete", "complete"));
		assertTrue(ev.await("videoCompleted:false"));
		assertTrue(TestAds.await(() -> TestAds.find(root, WebView.class) != null, 5000));
		// Of the two companions, the sized static image one is loaded: the card.png URL.
		assertEquals(server.url("px/card.png"), shadowOf(TestAds.find(root, WebView.class)).getLastLoadedUrl());
		assertFalse(server.requests().contains("/px/vne?r=3"));
		// Each linear pixel must fire exactly once, although the player was seeked twice.
		for (String e : EVENTS) {
			assertEquals(e, 1, server.requests().stream().filter(r -> r.equals("/px/vast-" + e)).count());
		}
	}

	/** Audio with its image: the player's progress fires the VAST trackers, completion shows the companion. */
	@Test
	public void vastAudioPlaysWithImage() throws Exception {
		String audio = server.url("a.mp3");
		// Registers a 2000 ms duration with no preparation delay for the audio URL, so the shadow
		// MediaPlayer can play it to completion.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The image MediaFile comes after the audio; the test expects the player to fetch it too.
		Map<String, String> props = props("<MediaFile type=\"audio/mpeg\">" + audio + "</MediaFile>"
				+ "<MediaFile type=\"image/png\">" + TestAds.file("a.png", "png") + "</MediaFile>");
		View root = show(new Shown.Events(), props).getWindow().getDecorView();
		// There is no seeking here: the looper runs inside requested and carries playback on to
		// complete.
		assertTrue(requested("vast-start", "vast-midpoint", "vast-complete"));
		assertTrue(server.requests().contains("/a.png"));
		assertTrue(TestAds.await(() -> TestAds.find(root, WebView.class) != null, 5000));
	}

	/** Audio without click URLs playing past 30 s: not failed, still tracked; taps on its image and companion open nothing. */
	@Test
	public void longAudioWithoutClickUrls() throws Exception {
		String audio = server.url("long.mp3");
		// 60000 ms of audio, well past the 30 s mark the test checks.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Map<String, String> props = props("<MediaFile type=\"audio/mpeg\">" + audio + "</MediaFile>"
				+ "<MediaFile type=\"image/png\">" + TestAds.file("a.png", "png") + "</MediaFile>");
		// The regex removes both ClickThrough and CompanionClickThrough, while the ClickTracking
		// elements stay.
		props.put("VAST_BODY", props.get("VAST_BODY").replaceAll("<(Companion)?ClickThrough>[^<]*</(Companion)?ClickThrough>", ""));
		Shown.Events ev = new Shown.Events();
		View ad = show(ev, props).findViewById(ResourceIds.containerId);
		assertTrue(requested("vast-start"));
		// Tapping the image without a click-through must not end or break the ad.
		TestAds.find(ad, ImageView.class).performClick();
		// A real 31 s wait: no adDismissed may arrive while playback runs past 30 s.
		assertFalse(TestAds.await(() -> ev.has("adDismissed"), 31000));
		// Moving the looper clock a minute ahead brings playback to its end, so vast-complete
		// fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(requested("vast-complete"));
		assertTrue(TestAds.await(() -> TestAds.find(ad, WebView.class) != null, 5000));
		// A finger-up on the companion must start no activity.
		TestAds.find(ad, WebView.class).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** A video's image companion without a size is shown; a tap on it without a click URL opens nothing. */
	@Test
	public void imageCompanionWithoutSizeOrClickUrl() throws Exception {
		Map<String, String> props = props(video(server.url("")));
		// Dropping width and height leaves the static companion without a size. Only
		// CompanionClickThrough is removed, so the video's ClickThrough stays.
		props.put("VAST_BODY", props.get("VAST_BODY").replace(" width=\"300\" height=\"250\"", "")
				.replaceAll("<CompanionClickThrough>[^<]*</CompanionClickThrough>", ""));
		// With COMPANION_AD_IMAGE set, the test expects the companion as an ImageView.
		props.put("COMPANION_AD_IMAGE", "true");
		// The image now exists on the server, so it can be downloaded.
		TestAds.file("px/card.png", "png");
		View ad = show(new Shown.Events(), props).findViewById(ResourceIds.containerId);
		assertTrue(TestAds.await(() -> TestAds.find(ad, VideoPlayerView.class) != null && TestAds.find(ad, VideoPlayerView.class).isPlaying(), 10000));
		VideoPlayerView view = TestAds.find(ad, VideoPlayerView.class);
		shadowOf(view).setDuration(10000);
		// Seeking to the end completes the video and brings up the companion.
		view.seekTo(10000);
		assertTrue(TestAds.await(() -> TestAds.find(ad, ImageView.class) != null, 10000));
		TestAds.find(ad, ImageView.class).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** A tap on the video fires the click pixels and opens the click-through. */
	@Test
	public void vastClickOpensClickThrough() throws Exception {
		Shown.Events ev = new Shown.Events();
		Map<String, String> props = props(video(server.url("")));
		InterstitialActivity act = show(ev, props);
		View root = act.getWindow().getDecorView();
		assertTrue(TestAds.await(() -> TestAds.find(root, VideoPlayerView.class) != null && TestAds.find(root, VideoPlayerView.class).isPlaying(), 10000));
		// The tap is on the video itself, whose ClickThrough and ClickTracking are intact.
		TestAds.find(root, VideoPlayerView.class).performClick();
		// click comes from CLICK_TRACKERS, and vast-click from the VAST ClickTracking.
		assertTrue(requested("click", "vast-click"));
		assertTrue(ev.await("adClicked"));
		// A one-element array lets the lambda keep the intent it polls for, since captured locals
		// must be effectively final.
		Intent[] opened = new Intent[1];
		// The intent is recorded only after the click's posted work runs, so it is polled for
		// rather than read once.
		assertTrue(TestAds.await(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
		assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
		// The opened address is the VAST ClickThrough.
		assertEquals(server.url("px/landing"), opened[0].getDataString());
	}

	/** A VAST body without a media file is no fill. */
	@Test
	public void vastWithoutMediaIsNoFill() throws Exception {
		Shown.Events ev = new Shown.Events();
		// props("") leaves MediaFiles empty, so the VAST has no media at all.
		String schemaUrl = TestAds.file("schema.json", schema("vast", props("")));
		// Shown.load is used rather than interstitial, because interstitial asserts adLoaded.
		Shown.load(ev, new HashMap<String, String>(), com.welrenex.android.GDPR.DOES_NOT_APPLY,
				com.welrenex.android.GDPRConsent.DOES_NOT_CONSENT, "p",
				TestAds.group("s", "schema", 1, 1, 100, 100, 4, new int[0], "", schemaUrl));
		assertTrue(ev.await("adFailedToLoad"));
		// Failing must be the only outcome: adLoaded must never be reported.
		assertFalse(ev.seen.contains("adLoaded"));
	}

}
