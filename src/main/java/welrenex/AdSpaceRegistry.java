/*
 * Two static maps share keys from one counter, and every access runs under the class lock.
 */
package welrenex;

import com.welrenex.android.AdEventsListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a presenter and its listener to the InterstitialActivity through an int key.
 */
public class AdSpaceRegistry {

	private static final Map<Integer, InterstitialAdPresenter> spaces = new HashMap<Integer, InterstitialAdPresenter>();
	private static final Map<Integer, AdEventsListener> listeners = new HashMap<Integer, AdEventsListener>();
	private static int lastKey;

	public static synchronized int register(InterstitialAdPresenter presenter, AdEventsListener listener) {
		// Keys count up from 1, so 0 never names an entry; an unknown key returns null from both
		// getters.
		int key = ++lastKey;
		spaces.put(key, presenter);
		listeners.put(key, listener);
		return key;
	}

	public static synchronized InterstitialAdPresenter getAdSpace(int key) {
		return spaces.get(key);
	}

	public static synchronized AdEventsListener getListener(int key) {
		return listeners.get(key);
	}

}
