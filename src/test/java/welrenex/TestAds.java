package welrenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexInterstitialAd;
import com.welrenex.engine.AdEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import welrenex.stub.StubAdServer;

/**
 * Shared test set-up: a stand-in ad server on a temp folder, the app's config-URL setting pointing
 * at it, placement configs written into it, an attached activity, and a bounded wait that runs the
 * (paused) main looper.
 */
public final class TestAds {

	public static final String CONFIG_URL = "com.welrenex.CONFIG_URL";
	private static StubAdServer server;

	/**
	 * Starts a fresh stand-in server (stopping the last), points the setting at
	 * placements/{placementId}.json on it, and drops the engine an earlier test made.
	 */
	public static StubAdServer start() {
		try {
			stop();
			server = new StubAdServer(Files.createTempDirectory("welrenex-ads").toFile());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		setConfigUrl(server.url("placements/{placementId}.json"));
		resetEngine();
		return server;
	}

	public static StubAdServer server() {
		return server;
	}

	public static void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Sets (or with null removes) the app's manifest meta-data for the config address. */
	public static void setConfigUrl(String template) {
		Bundle md = RuntimeEnvironment.getApplication().getApplicationInfo().metaData;
		if (md == null) {
			md = new Bundle();
			RuntimeEnvironment.getApplication().getApplicationInfo().metaData = md;
		}
		md.putString(CONFIG_URL, template);
	}

	/** Writes a file (path relative to the served folder) and returns its http address. */
	public static String file(String path, String content) {
		try {
			File f = new File(server.getRoot(), path);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return server.url(path);
	}

	/** Writes placement id's config with the given groups (JSON texts from group(..)). */
	public static void placement(String id, String... groups) {
		StringBuilder sb = new StringBuilder("{\"id\":" + JSONObject.quote(id) + ",\"groups\":[");
		for (int i = 0; i < groups.length; i++) {
			sb.append(i > 0 ? "," : "").append(groups[i]);
		}
		file("placements/" + id + ".json", sb.append("]}").toString());
	}

	/** One ad source, chances 100/100, no fallback specs, no schema. */
	public static String group(String name, String network, int priority, int weight, int spec, String params) {
		return group(name, network, priority, weight, 100, 100, spec, new int[0], params, null);
	}

	public static String group(String name, String network, int priority, int weight, int firstChance, int secondChance,
			int spec, int[] fallbackSpecs, String params, String schemaUrl) {
		try {
			JSONArray fallbacks = new JSONArray();
			for (int s : fallbackSpecs) {
				fallbacks.put(s);
			}
			JSONObject o = new JSONObject().put("name", name).put("network", network).put("priority", priority)
					.put("weight", weight).put("firstChance", firstChance).put("secondChance", secondChance)
					.put("spec", spec).put("fallbackSpecs", fallbacks).put("params", params);
			if (schemaUrl != null) {
				o.put("schemaUrl", schemaUrl);
			}
			return o.toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** A started activity, handed to the networks' activity hooks (as the host app's onAttached does). */
	public static Activity attach() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		WelreNexInterstitialAd.attach(a);
		return a;
	}

	/**
	 * Runs the main looper until cond holds or ms pass (its clock moves on as real time does, so
	 * delayed posts run); returns cond's last value.
	 */
	public static boolean await(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** The first view of the given type in view's tree (view itself included), or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Records the app-facing events it hears, in order (videoCompleted as "videoCompleted:" + skipped). */
	public static class Events implements AdEventsListener {
		public final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

		public boolean has(String event) {
			return seen.contains(event);
		}

		@Override
		public void adLoaded() {
			seen.add("adLoaded");
		}

		@Override
		public void adFailedToLoad() {
			seen.add("adFailedToLoad");
		}

		@Override
		public void adImpression() {
			seen.add("adImpression");
		}

		@Override
		public void adClicked() {
			seen.add("adClicked");
		}

		@Override
		public void adDismissed() {
			seen.add("adDismissed");
		}

		@Override
		public void videoStarted() {
			seen.add("videoStarted");
		}

		@Override
		public void videoCompleted(boolean skipped) {
			seen.add("videoCompleted:" + skipped);
		}
	}

	/** The engine is a process-wide singleton: each test starts without the last test's one. */
	static void resetEngine() {
		try {
			Field f = AdEngine.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private TestAds() {
	}

}
