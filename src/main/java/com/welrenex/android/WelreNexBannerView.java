/*
 * Shows banner ads in a RelativeLayout, keeping a queue of AdPresenter requests to AdEngine and
 * replacing the shown ad on a refresh timer. loadAd resets the view's state, advances refreshChain
 * and calls fillQueue; the first presenter to load calls scheduleRefresh, which shows the first
 * ready presenter through showNextBanner and reschedules itself every refreshSeconds while the
 * chain is unchanged. present swaps the new view in on the main handler and, with a queue size
 * set, requests replacements. Properties reported by the shown ad set expansion targets, the
 * refresh interval and the queue size. A tap or an expanding ad moves the view into a full-screen
 * container over the activity given to onAttached, and backPressed collapses it and reloads.
 */
package com.welrenex.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.welrenex.engine.AdEngine;
import com.welrenex.engine.loader.LoadedAd;

import welrenex.AdData;
import welrenex.AdError;
import welrenex.AdEventsDispatcher;
import welrenex.AdPresenter;
import welrenex.AdType;
import welrenex.ContextHolder;
import welrenex.GdprException;
import welrenex.RefreshedAd;
import welrenex.LogcatLogger;
import welrenex.LoggerFactory;
import welrenex.ObservableValue;
import welrenex.PropertyChangeListener;
import welrenex.ResultHolder;
import welrenex.SchedulerFactory;
import welrenex.TrackingExecutorService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("WeakerAccess")
public class WelreNexBannerView extends RelativeLayout {
	
	private static final LogcatLogger logger = LoggerFactory.getLogger(WelreNexBannerView.class);
	/**
	 * Passed to ContextHolder and to SchedulerFactory, and runs presentIfLoaded calls from
	 * showNextBanner.
	 */
	private final ExecutorService executor;
	
	private String placement;
	/**
	 * Kept with placement so backPressed can repeat the last load; loadAd also passes it to
	 * setRefreshProperty when refreshSeconds is 0.
	 */
	private int adType;
	
	@SuppressWarnings("FieldCanBeLocal")
	private final ContextHolder engine;
	
	/**
	 * Refresh tasks sleep on this scheduler's threads between shows.
	 */
	private final Executor scheduler; 

	/**
	 * Set when the shown ad reports CLICK_TO_ALLOW_EXPAND or ALLOW_EXPAND_ON_INTERACTION; expands
	 * on a tap or by itself once the user has touched the view.
	 */
	private RefreshedAd collapsibleAd;
	/**
	 * Set when the shown ad reports CLICK_TO_EXPAND; only a tap expands it. loadAd and onDetached
	 * clear it.
	 */
	private RefreshedAd expandedAd;
	/**
	 * Seconds between shows; 0 ends the refresh chain after the first show and makes loadAd set
	 * queueSize to 0.
	 */
	private int refreshSeconds;
	
	private View adView;
	private Activity activity;
	
	/**
	 * True while adView sits in expandContainer; only collapseBanner sets it back to false.
	 */
	private boolean expanded;
	
	/**
	 * Set by the first ACTION_UP and never reset in this class, so later
	 * ALLOW_EXPAND_ON_INTERACTION ads expand without a new touch.
	 */
	private boolean userTouched;
	
	/**
	 * Time in milliseconds when showNextBanner last picked a ready ad; 0 means nothing shown since
	 * the last loadAd or onDetached.
	 */
	private long lastShownTime = 0;
	/**
	 * Target count of pending presenters; 0 makes fillQueue request exactly one and stops present
	 * and showNextBanner from refilling.
	 */
	private int queueSize = 0;
	// Bumped by loadAd and onDetached: a refresh task or retry of an earlier load then stops, and
	// its ads are not shown.
	private volatile int refreshChain;
	
	/**
	 * Guarded by its own monitor; presenters enter before their load starts and leave when
	 * skipped, failed, shown, dropped as not ready, or cancelled.
	 */
	private final List<AdPresenter> queue = new ArrayList<AdPresenter>();

	/**
	 * The ad most recently presented; it gets onDismissed when the next one is presented and
	 * onDismiss(BANNER) on every collapseBanner call.
	 */
	private RefreshedAd lastRefreshedAd;
	
	/**
	 * Created on first expansion and added to the activity's content; later expansions reuse it.
	 */
	private ViewGroup expandContainer;
	
	/**
	 * Set to DOES_NOT_APPLY and CONSENTED by every constructor and read by presenters each time
	 * the engine asks.
	 */
	private final ObservableValue<GDPR> gdprApplies;
	private final ObservableValue<GDPRConsent> gdprConsent;
	
	private AdEventsListener listener;
	
	/**
	 * Used by backPressed to reload with the same listener; get() returns null once the listener
	 * has been collected.
	 */
	private WeakReference<AdEventsListener> listenerRef;

    /**
     * Last arguments given to fillQueue, reused when showNextBanner refills the queue.
     */
    private AdEventsDispatcher dispatcher;
    private String placementId;
    private Map<String, String> requestParams;


	public WelreNexBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        // Each instance gets its own pool, whose threads end after a minute without work. All three
        // constructors perform the same setup.
        executor = new TrackingExecutorService(Executors.newCachedThreadPool());
		engine = new ContextHolder(context, executor);
        // The returned engine is not kept; later calls fetch it again through getInstance(engine).
        AdEngine.getInstance(engine);
		scheduler = SchedulerFactory.create(executor, executor, 1);
        gdprApplies = new ResultHolder<GDPR>();
		gdprConsent = new ResultHolder<GDPRConsent>();
		try {
			// A GdprException from either set is only logged, leaving whatever the holder then
			// contains.
			gdprApplies.set(GDPR.DOES_NOT_APPLY);
			gdprConsent.set(GDPRConsent.CONSENTED);
		} catch (GdprException e) {
			logger.error("ERROR", e);
		}
	}

	public WelreNexBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
        executor = new TrackingExecutorService(Executors.newCachedThreadPool());

        engine = new ContextHolder(context, executor);
        AdEngine.getInstance(engine);
		scheduler = SchedulerFactory.create(executor, executor, 1);
        gdprApplies = new ResultHolder<GDPR>();
		gdprConsent = new ResultHolder<GDPRConsent>();
		try {
			gdprApplies.set(GDPR.DOES_NOT_APPLY);
			gdprConsent.set(GDPRConsent.CONSENTED);
		} catch (GdprException e) {
			logger.error("ERROR", e);
		}
	}

	public WelreNexBannerView(Context context) {
		super(context);
        executor = new TrackingExecutorService(Executors.newCachedThreadPool());

        engine = new ContextHolder(context, executor);
        AdEngine.getInstance(engine);
		scheduler = SchedulerFactory.create(executor, executor, 1);
        gdprApplies = new ResultHolder<GDPR>();
		gdprConsent = new ResultHolder<GDPRConsent>();
		try {
			gdprApplies.set(GDPR.DOES_NOT_APPLY);
			gdprConsent.set(GDPRConsent.CONSENTED);
		} catch (GdprException e) {
			logger.error("ERROR", e);
		}
	}
	
	public void setQueueSize(final int value) {
		// loadAd changes this value: 0 becomes 1 when refreshing, and any value becomes 0 when
		// refreshSeconds is 0.
		queueSize = value;
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// Only ACTION_UP marks the touch and tries a tap expansion, posted to the main handler;
		// every event still reaches the children unchanged.
		if(ev.getAction() == MotionEvent.ACTION_UP) {
			engine.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					userTouched = true;
					try {
						expandBanner(true);
					} catch (Throwable t) {
						logger.error("ERROR:", t);
					}
				}
			});
		}
		logger.debug("banner dispatch touch event " + ev.getAction());
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		logger.debug("banner intercept touch event");
		return super.onInterceptTouchEvent(ev);
	}

	public void onAttached(final Activity activity) {
		WelreNexInterstitialAd.attach(activity);
		// Expansion needs this activity; without it expandBanner does nothing.
		this.activity = activity;
	}

	/**
	 * Ends the refresh chain and pending retries; nothing is requested or shown until the next
	 * loadAd. A refresh of 0 makes the next loadAd take its interval from setRefreshProperty(adType).
	 */
	public void onDetached() {
		refreshChain++;
		if(listener != null)
			listener.adDismissed();
		// The shown view is removed before collapse, so a collapse here leaves the banner empty.
		this.removeAllViews();
		WelreNexInterstitialAd.detach();
		try {
			collapseBanner();
			activity = null;
			expandedAd = null;
			setRefreshProperty(0);
			cancelQueuedAds();
			lastShownTime = 0;
		} catch (Throwable t) {
			logger.error("ERROR:", t);
		}
	}

	private void expandBanner(final boolean userTapped) {
		// Precedence groups this as (userTapped && expandedAd != null) || (collapsibleAd != null
		// && userTouched); a tap with only collapsibleAd set also passes, since dispatchTouchEvent
		// sets userTouched first.
		if (!expanded && (userTapped && expandedAd != null || collapsibleAd != null && userTouched) && adView != null && activity != null) {
			expanded = true;

			// A view can have only one parent, so it leaves the banner before joining the
			// container.
			this.removeView(adView);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			adView.setLayoutParams(lp);
			if (expandContainer == null) {
				expandContainer = new RelativeLayout(getContext());
				RelativeLayout.LayoutParams containerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				expandContainer.setBackgroundColor(Color.BLACK);
				// addContentView lays the black container over the activity's existing content.
				activity.addContentView(expandContainer, containerLp);
			} else {
				// Re-adding moves the container to the top of its parent
				ViewParent parent = expandContainer.getParent();
				if (parent != null) {
					((ViewGroup)parent).removeView(expandContainer);
					((ViewGroup)parent).addView(expandContainer);
				}
			}
			expandContainer.setVisibility(VISIBLE);
			// The ad chosen the same way as in the condition then gets onShown.
			expandContainer.addView(adView, lp);

			(userTapped && expandedAd != null ? expandedAd : collapsibleAd).getListener().onShown();
		}
	}

	private boolean collapseBanner() {
		if (expanded) {
			expanded = false;
			// Each call posts onDismiss(BANNER) for the last presented ad, expanded or not, so
			// loadAd, onDetached and backPressed all send it.
			final RefreshedAd previous = lastRefreshedAd;
			if(previous != null) {
				engine.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						previous.getLoadedParams().getCallbacks().onDismiss(AdType.BANNER);
					}
				});
			}
			// The container is emptied and hidden rather than removed, so the next expansion
			// reuses it.
			if (activity != null && expandContainer != null) {
				expandContainer.removeAllViews();
				expandContainer.setVisibility(GONE);
			}
			// True only when an expansion was undone; backPressed reloads only then.
			return true;
		}
		final RefreshedAd last = lastRefreshedAd;
		if(last != null) {
			engine.getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					last.getLoadedParams().getCallbacks().onDismiss(AdType.BANNER);
				}
				
			});
		}
		return false;
	}

	public void loadAd(final String placement, final int adType) {
		try {
			loadAd(placement, adType, null);
		} catch (Throwable t) {
			logger.error("ERROR:", t);
		}
	}

	/**
	 * Shares the view's monitor with the four-argument form, which it calls re-entrantly.
	 */
	public synchronized void loadAd(final String placement, final int adType, final AdEventsListener eventsListener) {
		loadAd(placement, adType, eventsListener, new HashMap<String, String>());
	}

    private void cancelQueuedAds() {
        List<AdPresenter> copy;

        // Copied and cleared under the lock, then cancelled after it, so AdEngine.cancel never
        // runs while the queue lock is held.
        synchronized (queue) {
            copy = new ArrayList<AdPresenter>(queue);
            queue.clear();
        }

        for (AdPresenter adPresenter : copy) {
            AdEngine.getInstance(engine).cancel(adPresenter);
        }
    }

    public synchronized void loadAd(final String placement, final int adType, final AdEventsListener listener, Map<String, String> payload) {
		try {
			// Collapsing first sends the old ad's dismiss before any state is replaced.
			collapseBanner();
			this.listener = listener;
			final AdEventsDispatcher dispatcher = new AdEventsDispatcher(listener);
			this.placement = placement;
			this.adType = adType;
			this.listenerRef = new WeakReference<AdEventsListener>(listener);
			// For example, with refreshSeconds 0 and adType 30 the interval becomes 30 seconds,
			// and queueSize 0 then becomes 1 below.
			if (refreshSeconds == 0) {
				setRefreshProperty(adType);
			}

			if(refreshSeconds > 0 && queueSize == 0){
				queueSize = 1;
			} else if(refreshSeconds == 0){
				queueSize = 0;
			}

			// A new load's ads must report their expansion properties afresh.
			expandedAd = null;
			collapsibleAd = null;
			// The first ad of this load is shown at once, on a refresh chain of its own.
			lastShownTime = 0;
			refreshChain++;
            // refreshChain has already moved on, so presenters made below carry the new chain and
            // any old ones still loading are stale.
            cancelQueuedAds();

            fillQueue(dispatcher, placement, payload);
		} catch (Throwable t) {
			logger.error("ERROR:", t);
		}
	}

	// Requests enough ads to bring the queue up to its configured size
	private void fillQueue(final AdEventsDispatcher dispatcher, final String placementId, final Map<String, String> requestParams) {

		// Kept so showNextBanner and failed-load retries can refill with the same request.
		this.dispatcher = dispatcher;
		this.placementId = placementId;
		this.requestParams = requestParams;


		int size;
        synchronized (queue) {
            size = queue.size();
        }
        // With queueSize 3 and one pending, two requests are made; at or above the size none are;
        // with queueSize 0 exactly one is made whatever the queue holds.
        int fill = queueSize == 0 ? 1 : queueSize - size;

        for(int i = 0; i < fill; i++){
            final AdPresenter presenter= new AdPresenter() {
                public AdData adData;
                // The load's refresh chain: once loadAd or onDetached moves it on, this ad is not shown.
                final int chain = refreshChain;

                @Override
                public void present(final LoadedAd ad) {
                    // A stale ad returns before touching lastRefreshedAd or adView.
                    if (chain != refreshChain) {
                        return;
                    }
                    logger.debug("Presenting banner ad");
                    // Each presentation tops the queue back up; with queueSize 0 only a new loadAd
                    // or a failed-load retry requests again.
                    if (queueSize > 0) {
                        fillQueue(dispatcher, placementId, requestParams);
                    }

                    final RefreshedAd refreshedAd = ad.getRefreshedAd();
                    // The outgoing ad's dismissal is posted before the new ad replaces it in
                    // lastRefreshedAd.
                    if(lastRefreshedAd != null) {
                        final RefreshedAd previous = lastRefreshedAd;
                        engine.getMainHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                previous.getListener().onDismissed();
                            }

                        });
                    }
                    lastRefreshedAd = refreshedAd;
                    engine.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // onDisplay is posted at presentation; onImpression follows once the
                            // view is actually added.
                            refreshedAd.getLoadedParams().getCallbacks().onDisplay(getAdType());
                        }
                    });

                    final View view = (View) refreshedAd.adView().getView();
                    // adView points at the new view before the main-thread swap below adds it.
                    adView = view;
                    logger.debug("adding presented 3");
                    refreshedAd.getPropertyStates().addListener(new PropertyChangeListener() {
                        @Override
                        public void onPropertyChanged(String key, String newValue, String oldValue) {
                            try {
                                // Flag keys act only on exactly "true"; BANNER_REFRESH and
                                // BANNER_QUEUE_SIZE parse any value as an int, and a non-numeric
                                // value is logged and the old setting kept.
                                if ("CLICK_TO_EXPAND".equals(key) && "true".equals(newValue)) {
                                    expandedAd = refreshedAd;
                                } else if ("CLICK_TO_ALLOW_EXPAND".equals(key) && "true".equals(newValue)) {
                                    collapsibleAd = refreshedAd;
                                } else if ("ALLOW_EXPAND_ON_INTERACTION".equals(key) && "true".equals(newValue)) {
                                    collapsibleAd = refreshedAd;
                                    // Expands on the main thread once the view is in place: posted twice, as
                                    // this runs first while the listener is registered, before the view swap
                                    // below is posted.
                                    engine.getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            engine.getMainHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    expandBanner(false);
                                                }
                                            });
                                        }
                                    });
                                } else if ("ON_DISMISSED".equals(key) && "true".equals(newValue)) {
                                    dispatcher.adDismissed();
                                } else if ("BANNER_REFRESH".equals(key)) {
                                    try {
                                        // A refresh task reads the interval when it starts
                                        // sleeping, so "15" takes effect from the next sleep; 0
                                        // makes scheduleRefresh stop rescheduling.
                                        setRefreshProperty(Integer.parseInt(newValue));
                                    } catch (Throwable t) {
                                        logger.error("ERROR", t);
                                    }
                                } else if ("AD_CLICKED".equals(key) && "true".equals(newValue)) {
                                    logger.debug("AD_CLICKED event ");
                                    engine.getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dispatcher.adClicked();
                                        }
                                    });
                                } else if ("BANNER_QUEUE_SIZE".equals(key)) {
                                    try {
                                        // Takes effect at the next fillQueue.
                                        queueSize = Integer.parseInt(newValue);
                                    } catch (Throwable t) {
                                        logger.error("ERROR", t);
                                    }
                                }
                            } catch(Throwable t) {
                                logger.error("ERROR:", t);
                            }
                        }
                    });
                    logger.debug("adding presented 2");
                    engine.getMainHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            // loadAd or onDetached may have run since present, so the chain is
                            // checked again before the swap.
                            if (chain != refreshChain) {
                                return;
                            }
                            try {
                                if (dispatcher != null) {
                                    // adDismissed is reported on every swap, including the first
                                    // view of a load.
                                    dispatcher.adDismissed();
                                }
                                removeAllViews();
                                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                logger.debug("adding presented");
                                addView(view, lp);
                                // onImpression is sent only after addView succeeds; a failure here
                                // is logged and skips both impression calls.
                                ad.getRefreshedAd().getLoadedParams().getCallbacks().onImpression(getAdType());
                                engine.getMainHandler().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if(dispatcher != null) {
                                            // Posted again, so adImpression follows the
                                            // onImpression callback.
                                            dispatcher.adImpression();
                                        }
                                    }

                                });
                            } catch (Throwable t) {
                                logger.error("ERROR:", t);
                            }
                        }

                    });
                }

                @Override
                public void onAdLoaded() {
                    logger.debug("ad loaded banner");

                    // The first ad of a load is shown through scheduleRefresh, which starts the
                    // load's refresh chain; later ones wait for that chain.
                    if (lastShownTime == 0 && chain == refreshChain) {
                        scheduleRefresh();
                    }

                    // adLoaded is reported for every presenter that loads, shown or not.
                    engine.getMainHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            if (dispatcher != null) {
                                dispatcher.adLoaded();
                            }
                        }

                    });
                }

                @Override
                public String getPlacementId() {
                    return placementId;
                }

                @Override
                public AdType getAdType() {
                    return AdType.BANNER;
                }

                @Override
                public void onAdSkipped(AdError error) {
                    synchronized (queue) {
                        // Unlike onLoadFailed, a skipped ad is not retried.
                        queue.remove(this);
                    }

                    engine.getMainHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            if (dispatcher != null) {
                                dispatcher.adFailedToLoad();
                            }
                        }
                    });

                }

                @Override
                public void setAdData(AdData adData) {
                    this.adData = adData;
                }

                @Override
                public AdData getAdData() {
                    return adData;
                }

                @Override
                public void onLoadFailed() {
                    synchronized (queue) {
                        queue.remove(this);
                    }

                    // With refreshSeconds 30 the retry fires after 30000 ms and only if the chain
                    // is unchanged; with 0 there is no retry.
                    final int time = refreshSeconds;
                    if (time > 0) {
                        engine.getMainHandler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (chain == refreshChain) {
                                    fillQueue(dispatcher, placementId, requestParams);
                                }
                            }

                        },time*1000);
                    }
                    if (dispatcher != null) {
                        engine.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                dispatcher.adFailedToLoad();
                            }
                        });
                    }
                }

                @Override
                public GDPR getGdpr() {
                    try {
                        return gdprApplies.get();
                    } catch (GdprException e) {
                        logger.error("ERROR", e);
                        // Falls back to DOES_NOT_APPLY when the holder throws; consent below falls
                        // back to DOES_NOT_CONSENT.
                        return GDPR.DOES_NOT_APPLY;
                    }
                }

                @Override
                public GDPRConsent getGdprConsent() {
                    try {
                        return gdprConsent.get();
                    } catch (GdprException e) {
                        logger.error("ERROR", e);
                        return GDPRConsent.DOES_NOT_CONSENT;
                    }
                }

                @Override
                public Map<String, String> getExtras() {
                    // A fresh copy each call, so a caller changing it leaves requestParams as is.
                    return new HashMap<String, String>(requestParams);
                }
            };
            synchronized (queue) {
                // Queued before the load starts, so a skip or failure reported during loadAd still
                // finds it to remove.
                queue.add(presenter);
            }
            AdEngine.getInstance(engine).loadAd(presenter);
        }
	}

	public void setGDPRApplies(GDPR applies, GDPRConsent consent) {
		try {
			// Presenters read these on each request, so the change reaches later loads.
			gdprApplies.set(applies);
			gdprConsent.set(consent);
		} catch (GdprException e) {
			logger.error("ERROR", e);
		}
	}

    private List<AdPresenter> getQueue() {
	    synchronized (queue) {
            // A snapshot, so showNextBanner can remove entries while walking it.
            return new ArrayList<AdPresenter>(queue);
        }
    }

	// Presents the first ready ad in the queue, dropping the ones that are not ready
	private void showNextBanner() {
		logger.debug("showing banner");

		AdPresenter toShow = null;

		// With queue [A not ready, B ready, C], A is dropped, B is shown and C stays queued.
		for (AdPresenter presenter : getQueue()) {
			if(presenter.getAdData() != null && presenter.getAdData().isReady()){
				toShow = presenter;
				break;
			} else {
				removeFromQueue(presenter);
			}
		}

		// With nothing ready, nothing is shown this round, and with a queue size the queue is refilled.
		if (toShow == null) {
			// placementId is null before the first loadAd, so no refill happens then.
			if(queueSize > 0 && placementId != null) {
				fillQueue(dispatcher, placementId, requestParams);
			}
			return;
		}

		// lastShownTime is set here, before presentIfLoaded runs on the executor.
		removeFromQueue(toShow);
		lastShownTime = System.currentTimeMillis();
		final AdPresenter shown = toShow;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				AdEngine.getInstance(engine).presentIfLoaded(shown);
			}
		});
	}

	// Shows the next banner once the refresh interval has passed and reschedules itself
	private void scheduleRefresh() {
		// Captured at entry; a task waking from its sleep ends the chain if loadAd or onDetached
		// has moved it on.
		final int chain = refreshChain;
		final long currentRefreshTime = System.currentTimeMillis() - lastShownTime;
		// A lastShownTime of 0 means nothing of this load has been shown yet, so show without waiting.
		if (lastShownTime == 0) {
			showNextBanner();
            // With refreshSeconds 0 a load shows one banner and the chain stops.
            if (refreshSeconds > 0) {
                scheduler.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(refreshSeconds * 1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                        if (chain == refreshChain) {
                            scheduleRefresh();
                        }
                    }
                });
            }
		} else {
            // With refreshSeconds 30: last shown 40 s ago shows now and sleeps 30000 ms; shown 10
            // s ago sleeps 20000 ms and checks again without showing.
            if (refreshSeconds > 0 && currentRefreshTime > refreshSeconds * 1000) {
                showNextBanner();
                scheduler.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(refreshSeconds * 1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                        if (chain == refreshChain) {
                            scheduleRefresh();
                        }
                    }
                });
            } else if (refreshSeconds > 0) {
                // Interval not yet reached, so it only waits out the remainder; with
                // refreshSeconds 0 neither branch runs and the chain ends.
                scheduler.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(refreshSeconds * 1000 - currentRefreshTime);
                        } catch (InterruptedException e) {
                            return;
                        }
                        if (chain == refreshChain) {
                            scheduleRefresh();
                        }
                    }
                });
            }
        }
	}
	
	private void removeFromQueue(AdPresenter presenter) {
		synchronized (queue) {
			queue.remove(presenter);
		}
	}

	public boolean backPressed() {
		boolean ret = collapseBanner();
		if(ret) {
			if(placement != null) {
				// Reloads the same placement and adType; the listener is null if it has been
				// collected.
				loadAd(placement, adType, listenerRef.get());
			}
		}
		return ret;
	}

	public void setRefreshProperty(int refresh) {
		// Read by loadAd, scheduleRefresh and onLoadFailed; a running sleep keeps the value it
		// started with.
		refreshSeconds = refresh;
	}

}
