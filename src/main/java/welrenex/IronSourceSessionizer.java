package welrenex;

import android.app.Activity;
import android.content.Context;

import com.welrenex.android.configuration.AdSpec;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Keeps the settings of one IronSource provider and makes a new IronSourceSession per request.
 */
public class IronSourceSessionizer {
	private final String instanceId;
	private final AdSpec spec;
	private IronSourceSession session;

	public IronSourceSessionizer(DeviceInfo deviceInfo, Context context, String appKey, String instanceId,
			Map<String, String> params, AdSpec spec, ExecutorService executor) {
		this.instanceId = instanceId;
		this.spec = spec;
	}

	/**
	 * The SDK loads without an activity (init had one); the shown ad gets its activity in showAd.
	 */
	public void setActivity(Activity a) {
	}

	/**
	 * Replaces the last session: a loaded ad keeps its own session, so each request starts afresh.
	 */
	public synchronized void createSession() {
		session = new IronSourceSession(instanceId, spec);
	}

	public synchronized void load() {
		session.load();
	}

	public synchronized IronSourceSession getSession() {
		return session;
	}
}
