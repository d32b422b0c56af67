/*
 * Forwards ad events to a listener held by weak reference, posting each delivery to the main
 * looper and catching anything the listener throws. Each event type is delivered at most once per
 * dispatcher. Loaded and failed exclude each other, so whichever arrives first wins. A dismissal
 * is forwarded only after an impression, and if a video had started it also sends a skipped
 * completion.
 */
package welrenex;

import android.os.Looper;

import com.welrenex.android.AdEventsListener;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class AdEventsDispatcher implements AdEventsListener {
	
	public static final LogcatLogger log = LoggerFactory.getLogger(AdEventsDispatcher.class);

	/**
	 * Weak, so the dispatcher never keeps the listener alive; once the listener is collected,
	 * events are still marked sent but are dropped.
	 */
	private final Reference<AdEventsListener> listenerRef;
	private final SafeHandler handler;
	
	private boolean adLoadedSent;
	private boolean impressionSent;
	private boolean failureSent;
	private boolean videoStartedSent;
	private boolean videoCompletedSent;
	boolean dismissed;
	boolean clicked;
	
	public AdEventsDispatcher(AdEventsListener listener) {
		
		this.listenerRef = new WeakReference<AdEventsListener>(listener);
		this.handler = new SafeHandler(Looper.getMainLooper());
		
	}		
	
	@Override
	public void adLoaded() {
		
		// The listener is resolved at call time, before the flag check. If it is already gone, the
		// event still counts as sent and nothing is delivered.
		final AdEventsListener listener = listenerRef.get();
		
		// For example, adFailedToLoad after adLoaded returns at its own check, and adLoaded after
		// a failure returns here.
		if (adLoadedSent || failureSent) {

			return;
			
		}
		
		log.debug("ad loaded ad event callback");
		
		adLoadedSent = true;

		handler.post(new Runnable() {

			@Override
			public void run() {

				log.debug("ad loaded ad event callback on post " + listener);
				
				try {

					if (listener != null) {
						
						log.debug("ad loaded ad event callback on post2");
						
						listener.adLoaded();

					}

				} catch (Throwable t) {
					
					log.error("ERROR", t);

				}

			}

		});
		
	}
	
	@Override
	public void adImpression() {
		
		final AdEventsListener listener = listenerRef.get();

		if (impressionSent) {

			return;
			
		}
				
		log.debug("ad impression ad event callback");
		
		impressionSent = true;
	
		handler.post(new Runnable() {
			
			@Override
			public void run() {

				try {

					if (listener != null) {

						listener.adImpression();

					}

				} catch (Throwable t) {
					
					log.error("ERROR", t);

				}

			}
			
		});
		
	}
	
	@Override
	public void adFailedToLoad() {
		
		final AdEventsListener listener = listenerRef.get();

		if (failureSent || adLoadedSent) {

			return;
			
		}
		
		log.debug("ad failed ad event callback");
		
		failureSent = true;
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {

				try {

					if (listener != null) {

						listener.adFailedToLoad();

					}

				} catch (Throwable t) {
					
					log.error("ERROR", t);

				}

			}
			
		});
		
	}
	
	
	@Override
	public void videoStarted() {
		
		final AdEventsListener listener = listenerRef.get();
		
		if (videoStartedSent) {
			
			return;
			
		}
		
		log.debug("ad started ad event callback");
		
		videoStartedSent = true;

		handler.post(new Runnable() {
			
			@Override
			public void run() {

				try {

					if (listener != null) {

						listener.videoStarted();

					}

				} catch (Throwable t) {
					
					log.error("ERROR", t);

				}

			}
			
		});
		
	}

	
	@Override
	public void videoCompleted(final boolean skipped) {
		
		final AdEventsListener listener = listenerRef.get();
		
		// Only the first value of skipped is delivered; later calls are dropped whatever their
		// argument.
		if (videoCompletedSent) {
			
			return;
			
		}
		
		log.debug("ad video comlete ad event callback " + skipped + " " + listener);
		
		videoCompletedSent = true;

		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				log.debug("posted ad video comlete ad event callback " + skipped + " " + listener);

				try {

					if (listener != null) {

						listener.videoCompleted(skipped);

					}

				} catch (Throwable t) {
					
					log.error("ERROR", t);

				}

			}
			
		});
		
	}
	
	@Override
	public void adDismissed() {
		
		log.debug("ad dismissed fired. ad event callback");

		// Logs the caller's full stack on every dismissal, whether or not the dismissal is
		// forwarded.
		for (StackTraceElement elem : Thread.currentThread().getStackTrace()) {
			
			log.debug("elem: " + elem);
			
		}
		
		final AdEventsListener listener = listenerRef.get();

		// Read before it is set, so only the first call can forward. A dismissal before any
		// impression marks the ad dismissed, and later calls stay silent even after an impression.
		final boolean wasDismissed = this.dismissed;
		
		this.dismissed = true;
		
		if (impressionSent && !wasDismissed) {
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {

					try {

						if (listener != null) {
							
							listener.adDismissed();
							
						}

					} catch (Throwable t) {
						
						log.error("ERROR", t);

					}

				}
				
			});
			
		}
		
		// The completion is posted after the dismissal and then posts its own delivery, so the
		// listener sees adDismissed first and then videoCompleted(true). If a completion was
		// already sent, this one does nothing.
		if (videoStartedSent && !wasDismissed) {

			handler.post(new Runnable() {

				@Override
				public void run() {
				
					videoCompleted(true);
				}

			});			

		}

	}

	@Override
	public void adClicked() {

		final AdEventsListener listener = listenerRef.get();

		// Only the first click is forwarded.
		if (clicked) {
			return;
		}

		clicked = true;

		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (listener != null) {
						listener.adClicked();
					}
				} catch (Throwable t) {
					log.error("ERROR", t);
				}

			}
		});


	}

}
