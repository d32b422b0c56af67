/*
 * Loads ads for presenters and hands back the result. loadAd queues a task on a shared cached pool
 * of daemon threads; the task fetches the placement's JSON config, runs the waterfall with a
 * per-placement skip memory, and reports through finish. The pending map links each presenter to
 * its task, so cancel and finish compete to remove the entry and only the one that removes it
 * acts. A loaded ad then waits as ready in the presenter's AdData until presentIfLoaded or cancel
 * clears it.
 */
package com.welrenex.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.engine.loader.LoadedAd;

import welrenex.AdConfig;
import welrenex.AdConfigProvider;
import welrenex.AdData;
import welrenex.AdError;
import welrenex.AdGroupSource;
import welrenex.AdPresenter;
import welrenex.AdWaterfallLoader;
import welrenex.ContextHolder;
import welrenex.GroupDecider;
import welrenex.LogcatLogger;
import welrenex.LoggerFactory;
import welrenex.ProviderLoader;
import welrenex.SchemaCacheFactory;
import welrenex.SkippedAdResult;
import welrenex.UrlUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's engine (one per process): fetches a placement's config from the address in the app's
 * manifest meta-data, runs the waterfall on its own unbounded pool, and hands the result to the
 * presenter.
 */
public class AdEngine {

	private static final LogcatLogger log = LoggerFactory.getLogger(AdEngine.class);
	private static final String CONFIG_URL = "com.welrenex.CONFIG_URL";
	private static AdEngine instance;

	private final ContextHolder device;
	private final ExecutorService pool;
	private final ProviderLoader providers;
	/**
	 * An entry exists from loadAd until finish or cancel removes it; finish delivers a callback
	 * only if it finds the entry.
	 */
	private final Map<AdPresenter, Future<?>> pending = new HashMap<AdPresenter, Future<?>>();
	/**
	 * Holds one decider per placement id for the life of the process, so skip history carries over
	 * from one load to the next.
	 */
	private final Map<String, GroupDecider> deciders = new ConcurrentHashMap<String, GroupDecider>();

	private AdEngine(ContextHolder holder) {
		// Threads are created on demand and idle ones are reused; they are daemon threads so they
		// never keep the process's JVM from exiting.
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "welrenex-engine");
				t.setDaemon(true);
				return t;
			}
		});
		// Only the context is taken from the given holder; the engine's own holder shares this
		// pool with the provider loader.
		device = new ContextHolder(holder.getContext(), pool);
		providers = new ProviderLoader(device, pool, SchemaCacheFactory.createSchemaCache(device));
	}

	/**
	 * The engine, made from the first non-null holder; with null, the engine or null.
	 */
	public static synchronized AdEngine getInstance(ContextHolder holder) {
		if (instance == null && holder != null) {
			instance = new AdEngine(holder);
		}
		return instance;
	}

	/**
	 * Starts loading the presenter's placement; the presenter hears onAdLoaded, onAdSkipped or
	 * onLoadFailed on the loading thread, unless cancelled first.
	 */
	public void loadAd(final AdPresenter presenter) {
		// Each load gets a fresh AdData, set on the presenter before the task is queued, so
		// isAdLoaded reads false until this load finishes.
		final AdData data = new AdData();
		presenter.setAdData(data);
		FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				finish(presenter, data, load(presenter));
			}
		}, null);
		// The entry is registered before execute because finish may run at once on a pool thread;
		// in the other order it could find no entry, send no callback and leave a stale entry
		// behind.
		synchronized (pending) {
			pending.put(presenter, task);
		}
		pool.execute(task);
	}

	private AdError load(AdPresenter presenter) {
		try {
			final String id = presenter.getPlacementId();
			final List<AdConfig> groups = fetch(id);
			Placement placement = new Placement(id, groups);
			// Placement serves as both the group source and the config provider.
			return new AdWaterfallLoader(device, placement, placement, decider(id), providers, presenter.getExtras(), pool,
					presenter.getGdpr() == GDPR.APPLIES, presenter.getGdprConsent() == GDPRConsent.CONSENTED).loadAd();
		} catch (Throwable t) {
			// Any failure, from missing meta-data to bad JSON, is logged and turned into null,
			// which finish reports as onLoadFailed.
			log.error("ERROR: no ad for placement " + presenter.getPlacementId(), t);
			return null;
		}
	}

	private void finish(AdPresenter presenter, AdData data, AdError result) {
		synchronized (pending) {
			// A null here means cancel removed the entry first, so no callback is sent.
			if (pending.remove(presenter) == null) {
				return;
			}
			data.setResult(result);
			// For example, a LoadedAd marks the data ready and triggers onAdLoaded, and a
			// SkippedAdResult goes to onAdSkipped without ready. Null or any other AdError gives
			// onLoadFailed. These callbacks run on the pool thread under the pending lock, so a
			// cancel from another thread waits for them.
			if (result instanceof LoadedAd) {
				data.setReady(true);
				presenter.onAdLoaded();
			} else if (result instanceof SkippedAdResult) {
				presenter.onAdSkipped(result);
			} else {
				presenter.onLoadFailed();
			}
		}
	}

	public boolean isAdLoaded(AdPresenter presenter) {
		AdData data = presenter.getAdData();
		return data != null && data.isReady();
	}

	/**
	 * Presents a loaded ad once, on the caller's thread; the result stays in the presenter's AdData.
	 */
	public void presentIfLoaded(AdPresenter presenter) {
		AdData data = presenter.getAdData();
		if (data == null) {
			return;
		}
		// Checking and clearing ready under the data's lock means concurrent callers present at
		// most once; present itself runs outside the lock.
		synchronized (data) {
			if (!data.isReady()) {
				return;
			}
			data.setReady(false);
		}
		// The cast holds because finish sets ready only for a LoadedAd.
		presenter.present((LoadedAd) data.getResult());
	}

	/**
	 * Stops a pending load (no callback follows) and drops a loaded ad not yet presented.
	 */
	public void cancel(AdPresenter presenter) {
		Future<?> task;
		synchronized (pending) {
			task = pending.remove(presenter);
		}
		if (task != null) {
			// cancel(true) interrupts the pool thread; a load that ignores the interrupt still
			// reaches finish, which then finds no entry.
			task.cancel(true);
		}
		AdData data = presenter.getAdData();
		if (data != null) {
			// Clearing ready also stops the presentation of a load that has already finished.
			synchronized (data) {
				data.setReady(false);
			}
		}
	}

	public void attached() {
		log.debug("activity attached");
	}

	public void detached() {
		log.debug("activity detached");
	}

	private GroupDecider decider(String placementId) {
		synchronized (deciders) {
			// The get and put run under one lock so that two threads cannot install different
			// deciders for the same id.
			GroupDecider decider = deciders.get(placementId);
			if (decider == null) {
				decider = new SkipMemory();
				deciders.put(placementId, decider);
			}
			return decider;
		}
	}

	private List<AdConfig> fetch(String placementId) throws Exception {
		String template = configUrl();
		if (template == null) {
			throw new IOException("no " + CONFIG_URL + " meta-data in the app's manifest");
		}
		// For example, the template ".../placements/{placementId}.json" with id "example-banner"
		// gives ".../placements/example-banner.json". The id is form-encoded first, so a space
		// becomes "+".
		URL url = new URL(template.replace("{placementId}", URLEncoder.encode(placementId, "UTF-8")));
		byte[] body = UrlUtils.readBytes(UrlUtils.openStream(url, Collections.<String, String>emptyMap()));
		return AdConfig.parseGroups(new String(body, StandardCharsets.UTF_8));
	}

	private String configUrl() throws PackageManager.NameNotFoundException {
		Context context = device.getContext();
		// The manifest meta-data is read again on each fetch; a missing bundle or key returns
		// null, which fetch turns into an IOException.
		Bundle md = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		return md != null ? md.getString(CONFIG_URL) : null;
	}

	/** A fetched placement: its id and ad sources. */
	private static class Placement implements AdGroupSource, AdConfigProvider {
		private final String id;
		private final List<AdConfig> groups;

		Placement(String id, List<AdConfig> groups) {
			this.id = id;
			this.groups = groups;
		}

		@Override
		public List<AdConfig> getGroups() {
			return groups;
		}

		@Override
		public String getId() {
			return id;
		}
	}

	/** Per placement: sources that lost a chance roll roll their second chance from then on. */
	private static class SkipMemory implements GroupDecider {
		/**
		 * A synchronized set, because concurrent loads of one placement share this decider on
		 * different pool threads.
		 */
		private final Set<String> skipped = Collections.synchronizedSet(new HashSet<String>());

		@Override
		public Mode getMode(AdConfig config) {
			// State is keyed by config name, so two configs with the same name share one skip
			// state.
			return skipped.contains(config.getName()) ? Mode.SECOND_POSSIBILITY : Mode.FIRST_POSSIBILITY;
		}

		@Override
		public void markSkipped(AdConfig config) {
			skipped.add(config.getName());
		}
	}

}
