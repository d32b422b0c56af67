/*
 * Plays a VAST ad on Android: the constructor cleans up and parses the VAST XML from config, keeps
 * either a video URL or audio and image URLs, and decides whether the OM SDK stays on. load builds
 * one root layout, sets up the OM session, hands root to the listener with show and dismiss hooks,
 * and then starts the video path or the audio path. Both paths do network and file work on a
 * serial background lane, build views on the main thread, and queue their start, tracking and
 * playback steps on primaryRunner, which adViewShown drains. A 100 ms polling loop drives
 * VideoTracker until completion, after which a companion image or WebView replaces the player.
 * Clicks fire tracking pixels, cover root with a spinner and open the click URL 100 ms later.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.SneakyThrows;

/**
 * Most behaviour is switched by string flags read through getConfig() and compared to "true":
 * SHOW_LOGS, TRIM_BODY, REPLACE_NEWLINES, REMOVE_FORWARDSLASHES and CLICK_AFTER_COMPLETE must
 * match in exact case, and the other flags match in any case.
 */
public class VastAdPlayer extends AbstractRenderEngine {

  static final LogcatLogger log = LoggerFactory.getLogger(VastAdPlayer.class);
  final Context context;
  /**
   * The DeviceInfo held here supplies getMainHandler() for the polling loops and the partner
   * passed to OmSessionContext.create, and ContextHolder.of uses it for the OM partner.
   */
  final DeviceInfo scheduler;
  /**
   * Receives onClicked when a tap on the audio image, the video or a video-path companion opens a
   * link.
   */
  final ClickCallback callback;
  /**
   * Never null once construction ends, because a null parse result throws.
   */
  final VastAd adData;
  final VastParser parser;
  /**
   * Serial lane over the pool passed in: it runs audio preparation, the video download and
   * companion image fetches one at a time, and the audio VideoTracker receives it.
   */
  final Executor backgroundExecutor;
  /**
   * One thread shared by every instance of this class; only the VideoTracker built in startVideo
   * gets it.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Close, start, complete, click and impression URL lists, built from the config map in the
   * constructor.
   */
  TrackingUrls trackingEvents;
  /**
   * audioUrl and audioImageUrl are set only when the parsed ad has no media URL; audioImageUrl
   * alone passes the constructor check, but startAudioAd needs audioUrl.
   */
  String audioUrl;
  String audioImageUrl;
  /**
   * Set only when the parsed ad gave a media URL; load treats a non-null value as a video ad.
   */
  private String videoUrl;
  /**
   * Downloaded copy of the video. It stays null with ALWAYS_STREAM, for audio ads and until the
   * download ends, and is deleted both on dismissal and in finalize.
   */
  private File cachedVideoFile;
  /**
   * Shared by every VideoClickHandler of this instance, so at most one video click per
   * VastAdPlayer fires trackers and opens the link.
   */
  private boolean clickHandled = false;
  /**
   * Set by every startVideo call, whether it plays a stream or the cached file; startVideoAd reads
   * it after the download.
   */
  private boolean streamingStarted = false;
  /**
   * Raw pool given to each VideoPlayer; both serial executors also wrap it.
   */
  private final ExecutorService threadPool;
  /**
   * A second SerialExecutor over the same pool, separate from backgroundExecutor; both
   * DeferredExecutors sit on top of it.
   */
  private final SerialExecutor pool;
  /**
   * Queue that the start paths fill with start, tracking, overlay and playback steps; adViewShown
   * drains it, and startVideoAd reads isReady() after the download.
   */
  DeferredExecutor primaryRunner;
  private DeferredExecutor secondaryRunner;
  
  /**
   * Created in load when OM is on and no session exists yet; finished and set to null 500 ms after
   * dismissal.
   */
  private OmSession adSession;
  /**
   * The constructor overwrites this from OMSDK_ENABLED and then clears it again when no partner or
   * no verifications exist.
   */
  private boolean omSdkEnabled = true;
  /**
   * Only fireEvents uses it, to record the OM impression.
   */
  private OmEvents adEvents;
  /**
   * Receives ready, start and skipped, and is passed to each VideoTracker; it is created only in
   * load's OM session set-up.
   */
  MediaEvents mediaEvents;
  private String omSdkPartner;
  /**
   * Stays empty unless OM stays on; VAST verifications come first, then those from
   * AD_VERIFICATIONS.
   */
  private List<AdVerification> adVerifications = new ArrayList<AdVerification>();
  private String adVerificationsJson;
  /**
   * Replaced by each audio set-up and each startVideo call; the polling loops, VideoClickHandler
   * and onDismissed read the current value.
   */
  VideoTracker videoTracker;

  /**
   * Throws AdException when the VAST body is blank, when parsing returns null, or when the ad has
   * neither a media URL nor an audio or image URL.
   */
  public VastAdPlayer(final Context context, final DeviceInfo scheduler, Map<String, String> config, final ClickCallback callback,
      ExecutorService pool) throws AdException {
    super(config);
    // backgroundExecutor and this.pool are two separate SerialExecutor instances over the same
    // pool: one for background work, one behind both DeferredExecutors.
    this.backgroundExecutor = new SerialExecutor(new ExecutorAdapter(pool));
    this.threadPool = pool;
    this.pool = new SerialExecutor(new ExecutorAdapter(pool));
    this.primaryRunner = new DeferredExecutor(this.pool);
    this.secondaryRunner = new DeferredExecutor(this.pool);
    this.scheduler = scheduler;
    this.context = context;
    this.callback = callback;
    trackingEvents = new TrackingUrls(config);

    // The raw XML comes from the VAST_BODY entry; a body that is only whitespace counts as empty.
    String xml = getConfig().get("VAST_BODY");

    if (xml == null || xml.trim().isEmpty()) {
      log.info("Empty vast body");
      throw new AdException("ERROR getting vast body");
    }
    
    // Logs the body in slices of 2048 characters with a shorter last slice; a 5000-character body
    // gives 0 to 2048, 2048 to 4096 and 4096 to 5000, and the loop stops at i = 3 because 6144 is
    // not below 5000.
    if ("true".equals(getConfig().get("SHOW_LOGS"))) {
      int maxLogSize = 2048;
      log.info("CONTENTLOGZ ORIGINALCONTENTVAST:");
      for(int i = 0; i * maxLogSize < xml.length(); i++) {
          int start = i * maxLogSize;
          int end = (i+1) * maxLogSize;
          end = end > xml.length() ? xml.length() : end;
          log.info(xml.substring(start, end));
      }
    }
    
    // The cleanup flags apply in this fixed order: trim, then newline replacement, then backslash
    // removal.
    if ("true".equals(getConfig().get("TRIM_BODY"))) {
    	xml = xml.trim();
    }
    
    // The regex matches a literal backslash followed by n, and each such two-character pair
    // becomes a real newline character.
    if ("true".equals(getConfig().get("REPLACE_NEWLINES"))) {
    	xml = xml.replaceAll( "\\\\n", "\n" );
    }
    
    // Removes every backslash left in the body. Because this runs after the newline step, escaped
    // newlines are already converted when both flags are on; with only this flag on, a backslash-n
    // pair becomes a bare n.
    if ("true".equals(getConfig().get("REMOVE_FORWARDSLASHES"))) {
    	xml = xml.replaceAll( "\\\\", "" );
    }
    
    // Logs the body again after cleanup with the same slicing, so both versions can be compared in
    // the log.
    if ("true".equals(getConfig().get("SHOW_LOGS"))) {
      int maxLogSize = 2048;
      log.info("CONTENTLOGZ VASTFINALBASE:");
      for(int i = 0; i * maxLogSize < xml.length(); i++) {
          int start = i * maxLogSize;
          int end = (i+1) * maxLogSize;
          end = end > xml.length() ? xml.length() : end;
          log.info(xml.substring(start, end));
      }
    }
    
    parser = new VastParser(context, getConfig());
    
    // The parser sees only the cleaned body; a null result leads to the AdException in the else
    // branch at the end.
    adData = parser.parse(xml);

    if (adData != null) {
      
      // Video wins: the audio fields are read only when the media URL is null.
      String videoUrl = adData.getMediaUrl();
      if (videoUrl == null) {

        audioUrl = adData.getAudioUrl();
        audioImageUrl = adData.getAudioImageUrl();
        // An ad with only an image URL passes here, but startAudioAd later rejects it because
        // audioUrl is null.
        if (audioUrl == null && audioImageUrl == null) {
          log.info("Vast url was null");
          throw new AdException("Failed to get ad URL");
        }
      } else {
        log.info("extracted URL" + videoUrl);
        this.videoUrl = videoUrl;
      }
      
      try {
        // Boolean.parseBoolean gives true only for "true" in any case, so a missing entry or any
        // other text turns OM off.
        this.omSdkEnabled = Boolean.parseBoolean(getConfig().get("OMSDK_ENABLED"));
      } catch (Exception ex) {
        log.info("Unable to parse OMSDK_ENABLED: " + ex);
      }
      
      if (omSdkEnabled) {
        
        // The partner comes from ContextHolder for this DeviceInfo; without one, OM is turned off.
        this.omSdkPartner = ContextHolder.of(scheduler).getPartner();
        
        if (this.omSdkPartner == null)
          omSdkEnabled = false;
        else {
          adVerificationsJson = getConfig().get("AD_VERIFICATIONS");
          
          // OM stays on only if verifications exist in the VAST data or in the AD_VERIFICATIONS
          // config entry.
          if ((adVerificationsJson != null && !adVerificationsJson.trim().isEmpty()) || (adData.getVerifications() != null && !adData.getVerifications().isEmpty())) {
            
            // VAST verifications are parsed first and the config ones appended, so the list keeps
            // that order and can hold the same vendor twice.
            this.adVerifications = VerificationUtils.toList(VerificationUtils.parseVerifications(adData.getVerifications()));
            
            if (adVerificationsJson != null && !adVerificationsJson.trim().isEmpty()) {
              this.adVerifications.addAll(VerificationUtils.toList(VerificationUtils.parseVerifications(adVerificationsJson)));
            }
            
            log.info("omSDKAdVerifications: ");
            for (AdVerification ver:adVerifications) {
              log.info("omSDKAdVerification: " + ver.getVendor());
            }
            
          } else {
            omSdkEnabled = false;
            log.info("omSDKAdVerifications: NONE");
          }
        }
        
        // Reached only when OMSDK_ENABLED was true and OM was then dropped for a missing partner
        // or missing verifications; when OMSDK_ENABLED is false, the enclosing block is skipped
        // and no not-executed trackers fire.
        if (!omSdkEnabled) {
          // Fire AdVerificationsNotExecuted tracker
          try {
            // Start with general tracker
            Collection<String> trackers = VerificationUtils.collectTrackers(config);
            
            // Only add vast tracker if setting allows
            String forceNotGeneralTracker = getConfig().get("DONT_USE_VAST_VERIFICATIONNOTEXECUTED_TRACKERS");
      
            // Any value other than "true" in any case, including a missing entry, adds the VAST
            // not-executed trackers.
            if (!("true".equalsIgnoreCase(forceNotGeneralTracker))) {
      
              List<String> vastTrackers = adData.getNotExecutedTrackers();
              
              for (int i = 0; i < vastTrackers.size(); i++) {
                log.info("adVerificationNotExecutedTrackers: " + vastTrackers.get(i));
                String url = vastTrackers.get(i);
                // The [REASON] placeholder gets the fixed value 3 before the URL joins the list.
                if (url.contains("[REASON]")) {
                  url = url.replace("[REASON]", "3");
                }
                trackers.add(url);
              }
      
            }
            
            // Failures while collecting or firing these trackers are logged and ignored, so
            // construction still succeeds.
            AdTracker.track(new TrackingPixelRequest(context), trackers);
            
          } catch (Exception e) {
            log.info("Failed firing AdVerificationsNotExecutedTracker.");
          }

        }
        
      }

    } else {
      log.info("Couldn't extract configuration");
      throw new AdException("ERROR parsing vast ad");
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // This is a fallback cleanup. It may run after onDismissed already deleted the file, or with a
    // null file when nothing was cached or streaming was used.
    VideoCache.delete(cachedVideoFile);
    super.finalize();
  }

  @Override
  @SneakyThrows
  public void load(final AdEventListener listener) {
    // root is the single container for all ad content: it is registered with the OM session,
    // wrapped in ViewAdHolder and filled later on the main thread by the video or audio path.
    final RelativeLayout root = new RelativeLayout(context);
    
    // A session is created only once per instance. The dismissal path sets adSession back to null
    // after its delay, so a later load builds a new one.
    if (omSdkEnabled && adSession == null) {

      // NATIVE is passed both as impression owner and as media event owner.
      OmOwner owner = OmOwner.NATIVE;
      
      final String customReferenceData = "";
      
      try {
        OmSessionContext sessionContext = OmSessionContext.create(this.scheduler.getPartner(), this.omSdkPartner, this.adVerifications, customReferenceData);
        OmSessionConfig config = OmSessionConfig.create(owner, owner, false);
        adSession = OmSession.create(config, sessionContext);
        // The session measures root, the same view that is handed to the listener below.
        adSession.registerView(root);
        
        try {
	      
	        // The close button is looked up from root's root view and marked as an obstruction
	        // only when ViewUtils.hasParent reports a parent; any failure here is logged and
	        // set-up goes on.
	        ViewGroup vg = (ViewGroup) root.getRootView();
	        boolean hasParent = ViewUtils.hasParent(vg);

	        if (hasParent) {
	          View closeButton = root.getRootView().findViewById(ResourceIds.closeButtonId);
	          adSession.addObstruction(closeButton);
	        }
        } catch (Exception ex) {
        	log.info("vast couldn't get close button for omsdk");
        }
          
        adEvents = OmEvents.create(adSession);
        mediaEvents = MediaEvents.create(adSession);

        // OmEvents and MediaEvents are created before start(), and ready() is sent only after it.
        adSession.start();
        
        // Stays 0 when HIDE_VIDEO_CLOSE is missing or not a number, because Double.valueOf then
        // throws and the catch keeps 0; "5" becomes 5.0 here and 5f for VastProperties.
        double hideInSeconds = 0;
        
        try {
	        hideInSeconds = Double.valueOf(getConfig().get("HIDE_VIDEO_CLOSE"));
	        boolean showInSeconds = "true".equalsIgnoreCase(getConfig().get("HIDE_VIDEO_CLOSE_IN_SECONDS"));
        } catch (Exception ex) {
        	log.info("vast couldn't get skip offset");
        }
        
        // hideInSeconds goes in as the first argument to VastProperties.create, together with true
        // and STANDALONE.
        VastProperties vastProperties = VastProperties.create((float) hideInSeconds, true, Position.STANDALONE); 
        mediaEvents.ready(vastProperties);

      } catch (Exception e) {
        // Any failure in session set-up is printed and load carries on; if adSession was already
        // assigned, a later load skips creating a session.
        e.printStackTrace();
      }
    
    }

    // onAdReady is called before either start path runs, so the listener receives the holder while
    // root has no children yet.
    listener.onAdReady(new ViewAdHolder(scheduler, root), new AdListener() {

          @Override
          public void onShown() {
            // HtmlAdView.fillParent is applied to root once the ad is shown.
            HtmlAdView.fillParent(root);
          }

          @Override
          public void onDismissed() {
        	  
            // Found by id inside root; it is null for audio ads or when no video was set up, and
            // release is then skipped.
            final VideoPlayerView videoView = (VideoPlayerView) root.findViewById(ResourceIds.videoViewId);
            if (videoView != null) {
              videoView.release();
            }
            
            final MediaEvents mediaEvents = VastAdPlayer.this.mediaEvents;
            
          if (omSdkEnabled) {
            
          	log.info("OMSDK DEBUG videoStuff = " + videoTracker);
          	
          	if (videoTracker != null) {
           		log.info("OMSDK DEBUG videoStuff.getFiredCompleted() = " + videoTracker.isCompleted());          		
          	}
          	
            // OM gets skipped() whenever the tracker has not reported completion, including audio
            // stopped early and the case where no tracker exists yet.
            if (videoTracker != null && videoTracker.isCompleted()) {
            	log.info("OMSDK DEBUG videoStuff.getFiredCompleted() = true onDismiss");
            } else {
              try {
                mediaEvents.skipped(); // Skipping Event
              } catch(IllegalStateException ex) {
                ex.printStackTrace();  
              }

            }
          }
          
          // Close pixels, the mute change and the session finish run 500 ms later on the main
          // looper, after the skipped event above.
          Handler handler = new SafeHandler(Looper.getMainLooper());

            handler.postDelayed(new Runnable() {

              @Override
              public void run() {
                AdTracker.track(new TrackingPixelRequest(context),
                    trackingEvents.closeUrls());
                listener.onAdMuteChanged(true);
                
                if (omSdkEnabled) {
                  log.info("OMSDK DEBUG adSession.finish onDismiss");
                  // Clean up the session.
                  adSession.finish();
                  adSession = null;
                }

              }
              
            }, 500);
            
            // The cached file is deleted at once, not after the 500 ms delay; finalize calls the
            // same delete again later.
            VideoCache.delete(cachedVideoFile);

          }
        });

    // Video is preferred over audio. @SneakyThrows lets the checked AdException escape even though
    // load does not declare it.
    if (videoUrl != null) {
        startVideoAd(listener, root);

    } else if (audioUrl != null || audioImageUrl != null) {
      startAudioAd(listener, root);
    } else {
      throw new AdException("Invalid ad type");
    }

  }

  /**
   * Audio path: prepares a MediaPlayer and fetches the image off the main thread, builds the image
   * view on the main thread, then queues the polling loop and playback on primaryRunner.
   */
  private void startAudioAd(final AdEventListener listener,
      final RelativeLayout root) throws AdException {
    // Only audioUrl is required here; an image-only ad throws "failed" synchronously from load
    // before any background work starts.
    if (audioUrl == null) {
      throw new AdException("failed");
    }
    // Everything below runs on the serial background lane; MediaPlayer.prepare() blocks until the
    // source is ready to play.
    backgroundExecutor.execute(new Runnable() {

      @Override
      public void run() {
        try {
          String audioUrl = VastAdPlayer.this.audioUrl;
          final MediaPlayer player = new MediaPlayer();
          // STREAM_MUSIC is also the stream whose volume startPlayback adjusts.
          player.setAudioStreamType(AudioManager.STREAM_MUSIC);
          player.setDataSource(audioUrl);
          player.prepare();

          Bitmap bitmap = null;
          String imgUrl;
          
          // Image choice: audioImageUrl first, else the companion resource URL, else none, and the
          // view then stays empty.
          if (audioImageUrl != null) {
            imgUrl = audioImageUrl;
          } else if (adData.getCompanion() != null &&
            adData.getCompanion().getResourceUrl() != null) {
            imgUrl = adData.getCompanion().getResourceUrl();
          } else {
            imgUrl = null;
          }

          // Fetch errors are logged and leave bitmap null; decodeByteArray also returns null for
          // bytes it cannot decode, and the ImageView then shows nothing.
          if (imgUrl != null) {
            try {
              byte[] data = UrlUtils.fetchBytes(new URL(imgUrl),
                  new HashMap<String, String>());
              bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (MalformedURLException ex) {
              log.error("ERROR", ex);
            } catch (IOException ex) {
              log.error("ERROR", ex);
            } catch (HttpException ex) {
              log.error("ERROR", ex);
            }
          }

          final Bitmap audioImage = bitmap;

          final Handler handler = new SafeHandler(Looper.getMainLooper());
          
          // Click target: the VAST click-through first, else the companion click URL; when both
          // are null, taps on the image do nothing.
          String clickThrough;
          if (adData.getClickThroughUrl() != null) {
            clickThrough = adData.getClickThroughUrl();
          } else if (adData.getCompanion() != null &&
              adData.getCompanion().getClickUrl() != null) {
            clickThrough = adData.getCompanion().getClickUrl();
          } else {
            clickThrough = null;
          }
          
          final String clickUrl = clickThrough;
          
          // View work moves to the main thread, with player, bitmap and click URL captured as
          // finals.
          handler.post(new Runnable() {

            @Override
            public void run() {
              RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                  ViewGroup.LayoutParams.WRAP_CONTENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT);
              params.addRule(RelativeLayout.CENTER_IN_PARENT);

              // layout is centered with wrap-content params in root; the companion steps below
              // reuse both layout and params.
              RelativeLayout layout = new RelativeLayout(context);
              layout.setLayoutParams(params);

              final ImageView image = new ImageView(context);
              image.setOnClickListener(new View.OnClickListener() {
                // This flag is held per listener, so only the first tap tracks, stops playback and
                // opens the link. Without a click URL a tap does nothing.
                boolean clicked = false;

                @Override
                public void onClick(View view) {
                  if (!clicked && clickUrl != null) {
                    // With FIRE_COMPLETES_ON_CLICK, complete pixels fire before the click pixels.
                    if ("true".equalsIgnoreCase(getConfig().get("FIRE_COMPLETES_ON_CLICK"))) {
                      AdTracker.track(new TrackingPixelRequest(context), trackingEvents.completeUrls());
                    }
                    listener.onAdMuteChanged(false);
                    callback.onClicked();
                    AdTracker.track(new TrackingPixelRequest(context),
                        trackingEvents.clickUrls());
                    AdTracker.track(new TrackingPixelRequest(context),
                        adData.getVideoClickTrackers());
                    // Stopping the player makes isPlaying false, so a running poll ends its loop
                    // and schedules the completion check.
                    if (player != null) {
                      player.stop();
                    }
                    clicked = true;
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    // FLAG_ACTIVITY_NEW_TASK is set here for every context, which lets a
                    // non-Activity context start the viewer.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(clickUrl));
                    context.startActivity(intent);
                  }
                }
              });
              if (audioImage != null) {
                image.setImageBitmap(audioImage);
              }

              RelativeLayout.LayoutParams fill = new RelativeLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.MATCH_PARENT);
              fill.addRule(RelativeLayout.CENTER_IN_PARENT);
              layout.addView(image, fill);
              layout.setBackgroundColor(Color.BLACK);
              root.addView(layout);

              // The audio tracker gets a null view plus the MediaPlayer, while the video tracker
              // in startVideo gets the view and no player.
              videoTracker = new VideoTracker(null, player, adData, context, backgroundExecutor, VastAdPlayer.this.mediaEvents);
                
              log.info("player.mute and player.start AUDIO");
              // watch measures how long playback takes to start; the ad fails once 30000 ms pass
              // without it.
              final EventTracker watch = new EventTracker();
              watch.start();

              // The poll and the actual start are queued together, so neither begins before
              // primaryRunner runs this task.
              primaryRunner.enqueue(new Runnable() {

                @Override
                public void run() {

                  Runnable task = new Runnable() {

                    // started belongs to this task object, so the flag survives across reposts of
                    // the same runnable.
                    boolean started = false;

                    @Override
                    public void run() {
                      log.info("progressCheck fired AUDIO");
                      
                      // Waiting phase: repost every 100 ms until the player plays or 30000 ms
                      // pass; playback that begins at 350 ms is first seen by the poll near 400
                      // ms.
                      if (!started && !player.isPlaying() && watch.elapsed() < 30000) {
                        handler.postDelayed(this, 100);
                        return;
                      }
                      // Failure is reported once and the loop stops with started still false.
                      if (!started && watch.elapsed() > 30000) {
                        listener.onAdFailed(new AdException("failed to start"));
                        return;
                      }
                      started = true;
                      
                      log.info("progressCheck fired AUDIO. Running videoStuff.check()");
                      // While playing, each 100 ms tick lets the tracker check progress.
                      videoTracker.check();
                      
                      // The loop ends when the tracker is complete or the player stops, including
                      // a stop from a click; one completion check then runs 500 ms later.
                      if (!videoTracker.isCompleted() && player.isPlaying()) {
                        scheduler.getMainHandler().postDelayed(this, 100);
                      } else {

                        Runnable completeTask = new Runnable() {
                          @Override
                          public void run() {
                            // A companion is shown only if the tracker reached completion; an
                            // early stop only logs.
                            if (videoTracker.isCompleted()) {
                                
                                AdCompanion companion = adData.getCompanion();
                                
                                if (companion!=null) {
                                  
                                  final String vastCompanionAdUrl = companion.getResourceUrl();
                                  
                                  log.info("vastCompanionAdUrl = " + vastCompanionAdUrl);

                                  // compClickListener is attached only in the image branch; the
                                  // WebView branch below has its own touch handler with the same
                                  // steps.
                                  final View.OnClickListener compClickListener = new View.OnClickListener() {
                                    public void onClick(View view) {
                                      if (companion.getClickUrl() == null) {
                                        return;
                                      }
                                      log.info("derpderp clicked vast");
                                      // A black layout and a spinner are added on top of root to
                                      // cover the ad while the link opens.
                                      RelativeLayout fullscreenClickblocker = (RelativeLayout) new LoadingSpinner(
                                          context).getView();
                                      RelativeLayout imageLayout = new RelativeLayout(context);
                                      imageLayout.setBackgroundColor(Color.BLACK);
                                
                                      root.addView(imageLayout);
                                      root.addView(fullscreenClickblocker);
                                
                                      AdTracker.track(
                                          new TrackingPixelRequest(context), companion
                                              .getClickTrackers());
                                
                                      final Intent intent = new Intent(Intent.ACTION_VIEW,
                                          Uri.parse(companion.getClickUrl()));
                                
                                      // Starting an activity from a non-Activity context needs
                                      // FLAG_ACTIVITY_NEW_TASK; the other two flags keep the
                                      // viewer out of recents and history.
                                      if (!(context instanceof Activity)) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                      }
                                      
                                      // The intent starts 100 ms after the cover views are added.
                                      Handler runner = new SafeHandler();
                                      
                                      runner.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                          context.startActivity(intent);
                                        }
                                      }, 100);
                                    }
                                  };
                                
                                  String isCompImage = getConfig().get("COMPANION_AD_IMAGE");
                                
                                  log.info( "vastCompanionAd COMPANION_AD_IMAGE = "
                                      + isCompImage);
                                  // "true" in any case downloads the resource as a bitmap; any
                                  // other value loads the URL in a WebView.
                                  if ("true".equalsIgnoreCase(isCompImage)) {
                                
                                    // The download runs on the serial background lane and the view
                                    // swap is posted back to the main thread; any failure, such as
                                    // a bad URL or a network error, is printed and no companion
                                    // appears.
                                    backgroundExecutor.execute(new Runnable() {
                                      @Override
                                      public void run() {
                                        try {
                                          InputStream is = new URL(vastCompanionAdUrl).openConnection()
                                              .getInputStream();
                                          // decodeStream returns null for data it cannot decode,
                                          // and the ImageView then shows only its black
                                          // background.
                                          final Bitmap bitmap = BitmapFactory.decodeStream(is);
                                          is.close();
                                          handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                              log.info("vastCompanionAd COMPANION_AD_IMAGE = true 2" );
                                              ImageView thisImage = new ImageView(context);
                                              thisImage.setImageBitmap(bitmap);
                                              thisImage.setBackgroundColor(Color.BLACK);
                                              
                                              thisImage.setAdjustViewBounds(true);
                                              thisImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                              thisImage.setOnClickListener(compClickListener);

                                              // A missing companion width or height becomes 0 and
                                              // goes to dpToPx as is.
                                              final int width = companion
                                                  .getWidth() != null ? companion.getWidth() : 0;
                                              final int height = companion
                                                  .getHeight() != null ? companion.getHeight() : 0;

                                              LayoutParams imgparams;
                                              
                                              String fixedAspectRatio = getConfig().get("COMPANION_AD_SCALE");
                                              
                                              // Sizing order: COMPANION_AD_SCALE gives full width
                                              // with wrapped height. Configured sizes are used as
                                              // raw pixels. Otherwise the companion's own size is
                                              // converted with DisplayUtils.
                                              if ("true".equalsIgnoreCase(fixedAspectRatio)) {
                                                imgparams = new LayoutParams(
                                                  LayoutParams.MATCH_PARENT,
                                                  LayoutParams.WRAP_CONTENT);
                                              } else if (null != getConfig().get("COMPANION_AD_SIZE_WIDTH")) {
                                                try {
                                                  
                                                  // Both entries must parse: WIDTH 300 and HEIGHT 250
                                                  // give a 300 by 250 pixel view, while a missing
                                                  // HEIGHT makes parseInt throw, which falls back to
                                                  // the companion size converted by dpToPx.
                                                  int compAdWidth = Integer.parseInt(getConfig().get("COMPANION_AD_SIZE_WIDTH"));
                                                  int compAdHeight = Integer.parseInt(getConfig().get("COMPANION_AD_SIZE_HEIGHT"));
                                                  
                                                  imgparams = new LayoutParams(
                                                    compAdWidth,
                                                    compAdHeight);
                                                } catch (Exception ex) {
                                                  imgparams = new LayoutParams(
                                                      DisplayUtils.dpToPx(
                                                          context.getResources(),
                                                          width),
                                                          DisplayUtils.dpToPx(
                                                              context.getResources(),
                                                              height));
                                                }
                                              } else {
                                                imgparams = new LayoutParams(
                                                    DisplayUtils.dpToPx(
                                                        context.getResources(),
                                                        width),
                                                    DisplayUtils.dpToPx(
                                                        context.getResources(),
                                                        height));
                                              }
                                              
                                              thisImage.setLayoutParams(imgparams);

                                              RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                                                  ViewGroup.LayoutParams.MATCH_PARENT,
                                                  ViewGroup.LayoutParams.MATCH_PARENT);

                                              // root is cleared, which also drops the cover views;
                                              // the reused layout, still holding the audio image,
                                              // is put back with the companion added, and
                                              // bringToFront keeps the companion above that image.
                                              root.removeAllViews();
                                              layout.addView(thisImage,
                                                  imageLayoutParams);
                                              root.addView(layout);
                                              // updateViewLayout reapplies the centered
                                              // wrap-content params once layout is back in root.
                                              root.updateViewLayout(layout,
                                                  params);
                                              
                                              thisImage.bringToFront();
                                            }
                                          });
                                        } catch (Exception e) {
                                          e.printStackTrace();
                                        }
                                      }
                                    });
                                
                                  } else {
                                    // The URL is loaded before the client is set; with a plain
                                    // WebViewClient, links navigate inside this WebView.
                                    WebView companionView = new WebView(context);
                                    companionView.loadUrl(vastCompanionAdUrl);
                                    companionView.setWebViewClient(new WebViewClient());
                                    log.info("vastCompanionAdUrl using webview = " + vastCompanionAdUrl);
                                    companionView.setBackgroundColor(Color.BLACK);
                                
                                    companionView.setOnTouchListener(new View.OnTouchListener() {
                                
                                      public boolean onTouch(View view, MotionEvent event) {
                                        // Only ACTION_UP counts as a click and is consumed, and only
                                        // with a click URL. Other events return false and reach the
                                        // WebView.
                                        if (event.getAction() == MotionEvent.ACTION_UP && companion.getClickUrl() != null) {
                                          log.info("derpderp clicked vast");
                                          RelativeLayout fullscreenClickblocker = (RelativeLayout) new LoadingSpinner(
                                              context).getView();
                                          RelativeLayout imageLayout = new RelativeLayout(context);
                                          imageLayout.setBackgroundColor(Color.BLACK);
                                
                                          root.addView(imageLayout);
                                          root.addView(fullscreenClickblocker);
                                
                                          AdTracker.track(
                                              new TrackingPixelRequest(context), companion
                                                  .getClickTrackers());
                                
                                          final Intent intent = new Intent(
                                              Intent.ACTION_VIEW, Uri.parse(companion
                                                  .getClickUrl()));
                                          if (!(context instanceof Activity)) {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                          }
                                          
                                          Handler runner = new SafeHandler();
                                          
                                          runner.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                              context.startActivity(intent);
                                            }
                                          }, 100);
                                          
                                          return true;
                                        } else {
                                          return false;
                                        }
                                      }
                                    });
                                
                                    RelativeLayout.LayoutParams wlayout = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // The companion size is used only when both width and height
                                    // are known; otherwise the WebView wraps its content.
                                    if (companion.getWidth() != null
                                        && companion.getHeight() != null) {
                                      int width = companion.getWidth();
                                      int height = companion.getHeight();
                                      wlayout = new RelativeLayout.LayoutParams(
                                          DisplayUtils.dpToPx(
                                              context.getResources(), width),
                                          DisplayUtils.dpToPx(
                                              context.getResources(), height));
                                    }
                                    wlayout.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    // Same swap as the image branch: clear root, add the WebView
                                    // to the reused layout, then re-add and center it.
                                    root.removeAllViews();
                                    layout.addView(companionView, wlayout);
                                    root.addView(layout);
                                    root.updateViewLayout(layout, params);
                                    
                                    companionView.bringToFront();
                                  }
                                }


                            } else {
                              log.info("Done but not completed");
                            }
                          }
                        };

                        // Completion is checked once, 500 ms after the loop ends, with no retry.
                        handler.postDelayed(completeTask, 500);

                      }
                    }
                  };

                  // The first poll goes to the device main handler; waiting reposts go through
                  // handler on the main looper, and later ticks go back to the device main
                  // handler.
                  scheduler.getMainHandler().post(task);

                  // startPlayback receives the MediaPlayer and no view, so it sets the volume,
                  // starts the player and records the OM start.
                  startPlayback(videoTracker, null, listener, player, root);
                }
              });
            }
          });

        } catch (FileNotFoundException ex) {
          log.error("ERROR:", ex);
          // FileNotFoundException and MalformedURLException are subclasses of IOException and are
          // caught first for distinct messages; each reports onAdFailed from the background
          // thread.
          listener.onAdFailed(new AdException("FILE NOT FOUND", ex));
        } catch (MalformedURLException ex) {
          log.error("ERROR:", ex);
          listener.onAdFailed(new AdException("MalformedURLException", ex));
        } catch (IOException ex) {
          log.error("ERROR:", ex);
          listener.onAdFailed(new AdException("IOException", ex));
        }
      }
    });
  }

  /**
   * Video path: fires impressions, queues start tracking and the overlay on primaryRunner, then
   * downloads the video unless ALWAYS_STREAM is set, and plays or deletes the downloaded file.
   */
  private void startVideoAd(final AdEventListener listener,
      final RelativeLayout root) {
    backgroundExecutor.execute(new Runnable() {

      @Override
      public void run() {
        try {

          // With IMPRESSIONS_ON_LOAD, impressions fire now on the background lane; otherwise they
          // fire in the queued start task, so each run fires them exactly once.
          if ("true".equalsIgnoreCase(getConfig().get("IMPRESSIONS_ON_LOAD"))) {
            fireEvents(adData);
          } 
          
          primaryRunner.enqueue(new Runnable() {

            @Override
            public void run() {
              // When impressions are deferred, start pixels and onAdStarted come before them.
              AdTracker.track(new TrackingPixelRequest(context),
                  trackingEvents.startUrls());

              listener.onAdStarted();

              if (!"true".equalsIgnoreCase(getConfig().get("IMPRESSIONS_ON_LOAD"))) {
                fireEvents(adData);
              }
              
              // STREAM_BEFORE_LOAD streams only if the download has not set cachedVideoFile when
              // this task runs.
              if (cachedVideoFile == null && "true".equalsIgnoreCase(getConfig().get("STREAM_BEFORE_LOAD"))) {
                startVideo(Uri.parse(videoUrl), listener, root);
              }
              
              // The return ends only this task; the outer method also returns before the download
              // when this flag is set.
              if ("true".equalsIgnoreCase(getConfig().get("ALWAYS_STREAM"))) {
                startVideo(Uri.parse(videoUrl), listener, root);
                return;
              }
              
            }
          });

          // The overlay step is queued after the start step and posts its work to the main thread.
          primaryRunner.enqueue(new Runnable() {

            @Override
            public void run() {
              Handler handler = new SafeHandler(Looper.getMainLooper());
              handler.post(new Runnable() {

                @Override
                public void run() {
                  LayoutUtils.applyOverlay(root, getConfig());
                }
              });
            }
          });

          if ("true".equalsIgnoreCase(getConfig().get("ALWAYS_STREAM"))) {
            return;
          }
          
          // MAX_VIDS defaults to 5 and is passed to VideoCache.download as an integer.
          String maxVids = getConfig().get("MAX_VIDS");
          if (maxVids == null) {
            maxVids = "5";
          }
          
          cachedVideoFile = VideoCache.download(context, videoUrl, Integer.valueOf(maxVids));
          // If primaryRunner is ready and a startVideo call has already happened, the download is
          // deleted unused; otherwise the file plays. For example, without either streaming flag
          // streamingStarted is still false here, so the file plays.
          if (primaryRunner.isReady() && streamingStarted) {
            VideoCache.delete(cachedVideoFile);
          } else {
            startVideo(Uri.fromFile(cachedVideoFile), listener, root);
          }
        } catch (FileNotFoundException ex) {
          log.error("ERROR:", ex);
          listener.onAdFailed(new AdException("FILE NOT FOUND", ex));
        } catch (MalformedURLException ex) {
          log.error("ERROR:", ex);
          listener.onAdFailed(new AdException("MalformedURLException", ex));
        } catch (IOException ex) {
          log.error("ERROR:", ex);
          listener.onAdFailed(new AdException("IOException", ex));
        }
      }
    });
  }

  /**
   * Marks streaming as started, then on the main thread builds the VideoPlayer inside root, wires
   * the click handler, and queues mute, start and the polling loop on primaryRunner.
   */
  public void startVideo(final Uri videoUrl, final AdEventListener listener,
      final RelativeLayout root) {
    // Set before anything is posted, so a download that finishes later in startVideoAd sees it.
    this.streamingStarted = true;

    Handler handler = new SafeHandler(Looper.getMainLooper());
    // Only the VAST click-through is used here; the audio path also falls back to the companion
    // click URL.
    final String clickUrl = adData.getClickThroughUrl();
    
    handler.post(new Runnable() {
      @Override
      public void run() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(params);

          // The player gets root, the main-looper handler and the shared pool; its callback
          // argument does nothing and returns null.
          final VideoPlayer player = new VideoPlayer(
              context,
              scheduler,
              videoUrl,
              new AdCallback<Void, Void>() {
                @Override
                public Void call(Void thing) {
                  return null;
                }
              }, root, handler, threadPool, null, 0, false);

          // Looked up by id right after the player is built; findViewById returns null if no such
          // child is in root at that point.
          final VideoPlayerView videoSurface = (VideoPlayerView) root.findViewById(ResourceIds.videoViewId);

          // This tracker runs on the class-wide single-thread executor, not on backgroundExecutor.
          videoTracker = new VideoTracker(videoSurface, null, adData, context, executor, mediaEvents);
          
          VideoClickHandler ch = new VideoClickHandler(clickUrl, videoTracker, root, listener, player);
          
          player.setClickListener(ch);
          

          // Mute, start and the poll wait in primaryRunner, as in the audio path.
          primaryRunner.enqueue(new Runnable() {

            @Override
            public void run() {

              log.info("player.mute and player.start VIDEO");
              // The video always starts muted.
              player.mute();
              player.start();
              final EventTracker watch = new EventTracker();
              watch.start();

              Runnable task = new Runnable() {

                boolean started = false;

                @Override
                public void run() {

                  log.info( "progressCheck fired VIDEO");
                  log.info( "progressCheck fired VIDEO videoView.isPlaying() = " + videoSurface.isPlaying());
                  log.info( "progressCheck fired VIDEO watch.getTime() = " + watch.elapsed());
                  
                  // The OM start is recorded once, at the first poll that sees the surface
                  // playing, using the surface duration.
                  if (videoSurface.isPlaying() && started == false) {
                    started = true;
                    if (omSdkEnabled) {
                      try {
                          mediaEvents.start(videoSurface.getDuration(), 0);
                      } catch(IllegalStateException ex) {
                        ex.printStackTrace();  
                      }
                    }
                  }

                  // Same wait rule as the audio loop: repost every 100 ms until the surface plays
                  // or 30000 ms pass, then fail.
                  if (!this.started && watch.elapsed() < 30000) {
                    handler.postDelayed(this, 100);
                    return;
                  }
                  if (!this.started && watch.elapsed() > 30000) {
                    listener.onAdFailed(new AdException("failed to start"));
                    return;
                  }
                  
                  log.info( "progressCheck fired VIDEO. Running videoStuff.check()");
                  videoTracker.check();
                  
                  // The loop ends once the tracker is complete or the surface stops playing, for
                  // example after a click releases it.
                  if (!videoTracker.isCompleted() && videoSurface.isPlaying()) {
                    scheduler.getMainHandler().postDelayed(this, 100);
                  } else {

                    Runnable completeTask = new Runnable() {
                      @Override
                      public void run() {
                        if (videoTracker.isCompleted()) {
                            // On completion the video path fires complete pixels and reports
                            // onAdMuteChanged(false) before showing the companion; the audio
                            // completion task does neither.
                            AdTracker.track(new TrackingPixelRequest(context), trackingEvents.completeUrls());
                            listener.onAdMuteChanged(false);
                            
                            
                            AdCompanion companion = adData.getCompanion();
                            
                            if (companion!=null) {
                              
                              final String vastCompanionAdUrl = companion.getResourceUrl();
                              
                              log.info("vastCompanionAdUrl = " + vastCompanionAdUrl);

                              final View.OnClickListener compClickListener = new View.OnClickListener() {
                                public void onClick(View view) {
                                  if (companion.getClickUrl() == null) {
                                    return;
                                  }
                                  log.info("derpderp clicked vast");
                                  RelativeLayout fullscreenClickblocker = (RelativeLayout) new LoadingSpinner(
                                      context).getView();
                                  RelativeLayout imageLayout = new RelativeLayout(context);
                                  imageLayout.setBackgroundColor(Color.BLACK);
                            
                                  root.addView(imageLayout);
                                  root.addView(fullscreenClickblocker);
                            
                                  // This companion click also reports callback.onClicked, which
                                  // the audio companion click does not.
                                  callback.onClicked();
                                  
                                  AdTracker.track(
                                      new TrackingPixelRequest(context), companion
                                          .getClickTrackers());
                            
                                  final Intent intent = new Intent(Intent.ACTION_VIEW,
                                      Uri.parse(companion.getClickUrl()));
                            
                                  if (!(context instanceof Activity)) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                  }
                                  
                                  Handler runner = new SafeHandler();
                                  
                                  runner.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                      context.startActivity(intent);
                                    }
                                  }, 100);
                                }
                              };
                            
                              String isCompImage = getConfig().get("COMPANION_AD_IMAGE");
                            
                              log.info("vastCompanionAd COMPANION_AD_IMAGE = "
                                  + isCompImage);
                              // Same COMPANION_AD_IMAGE choice and sizing rules as in the audio
                              // path.
                              if ("true".equalsIgnoreCase(isCompImage)) {
                            
                                backgroundExecutor.execute(new Runnable() {
                                  @Override
                                  public void run() {
                                    try {
                                      InputStream is = new URL(vastCompanionAdUrl).openConnection()
                                          .getInputStream();
                                      final Bitmap bitmap = BitmapFactory.decodeStream(is);
                                      is.close();
                                      handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                          log.info("vastCompanionAd COMPANION_AD_IMAGE = true 2" );
                                          ImageView thisImage = new ImageView(context);
                                          thisImage.setImageBitmap(bitmap);
                                          thisImage.setBackgroundColor(Color.BLACK);
                                          
                                          thisImage.setAdjustViewBounds(true);
                                          thisImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                          thisImage.setOnClickListener(compClickListener);

                                          final int width = companion
                                              .getWidth() != null ? companion.getWidth() : 0;
                                          final int height = companion
                                              .getHeight() != null ? companion.getHeight() : 0;

                                          LayoutParams imgparams;
                                          
                                          String fixedAspectRatio = getConfig().get("COMPANION_AD_SCALE");
                                          
                                          if ("true".equalsIgnoreCase(fixedAspectRatio)) {
                                            imgparams = new LayoutParams(
                                              LayoutParams.MATCH_PARENT,
                                              LayoutParams.WRAP_CONTENT);
                                          } else if (null != getConfig().get("COMPANION_AD_SIZE_WIDTH")) {
                                            try {
                                              
                                              int compAdWidth = Integer.parseInt(getConfig().get("COMPANION_AD_SIZE_WIDTH"));
                                              int compAdHeight = Integer.parseInt(getConfig().get("COMPANION_AD_SIZE_HEIGHT"));
                                              
                                              imgparams = new LayoutParams(
                                                compAdWidth,
                                                compAdHeight);
                                            } catch (Exception ex) {
                                              imgparams = new LayoutParams(
                                                  DisplayUtils.dpToPx(
                                                      context.getResources(),
                                                      width),
                                                      DisplayUtils.dpToPx(
                                                          context.getResources(),
                                                          height));
                                            }
                                          } else {
                                            imgparams = new LayoutParams(
                                                DisplayUtils.dpToPx(
                                                    context.getResources(),
                                                    width),
                                                DisplayUtils.dpToPx(
                                                    context.getResources(),
                                                    height));
                                          }
                                          
                                          thisImage.setLayoutParams(imgparams);

                                          RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                                              ViewGroup.LayoutParams.MATCH_PARENT,
                                              ViewGroup.LayoutParams.MATCH_PARENT);

                                          // Clearing root removes the player views; layout here
                                          // was never added to root before, so it holds only the
                                          // companion.
                                          root.removeAllViews();
                                          layout.addView(thisImage,
                                              imageLayoutParams);
                                          root.addView(layout);
                                          root.updateViewLayout(layout,
                                              params);
                                          
                                          thisImage.bringToFront();
                                        }
                                      });
                                    } catch (Exception e) {
                                      e.printStackTrace();
                                    }
                                  }
                                });
                            
                              } else {
                                WebView companionView = new WebView(context);
                                companionView.loadUrl(vastCompanionAdUrl);
                                companionView.setWebViewClient(new WebViewClient());
                                log.info("vastCompanionAdUrl using webview = " + vastCompanionAdUrl);
                                companionView.setBackgroundColor(Color.BLACK);
                            
                                companionView.setOnTouchListener(new View.OnTouchListener() {
                            
                                  public boolean onTouch(View view, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_UP && companion.getClickUrl() != null) {
                                      log.info("derpderp clicked vast");
                                      RelativeLayout fullscreenClickblocker = (RelativeLayout) new LoadingSpinner(
                                          context).getView();
                                      RelativeLayout imageLayout = new RelativeLayout(context);
                                      imageLayout.setBackgroundColor(Color.BLACK);
                            
                                      root.addView(imageLayout);
                                      root.addView(fullscreenClickblocker);
                            
                                      callback.onClicked();
                                      AdTracker.track(
                                          new TrackingPixelRequest(context), companion
                                              .getClickTrackers());
                            
                                      final Intent intent = new Intent(
                                          Intent.ACTION_VIEW, Uri.parse(companion
                                              .getClickUrl()));
                                      if (!(context instanceof Activity)) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                      }
                                      
                                      Handler runner = new SafeHandler();
                                      
                                      runner.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                          context.startActivity(intent);
                                        }
                                      }, 100);
                                      
                                      return true;
                                    } else {
                                      return false;
                                    }
                                  }
                                });
                            
                                // WebView sizing works as in the audio path: the companion size
                                // through dpToPx when both values are known, else wrap content.
                                RelativeLayout.LayoutParams wlayout = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                                if (companion.getWidth() != null
                                    && companion.getHeight() != null) {
                                  int width = companion.getWidth();
                                  int height = companion.getHeight();
                                  wlayout = new RelativeLayout.LayoutParams(
                                      DisplayUtils.dpToPx(
                                          context.getResources(), width),
                                      DisplayUtils.dpToPx(
                                          context.getResources(), height));
                                }
                                wlayout.addRule(RelativeLayout.CENTER_IN_PARENT);
                                root.removeAllViews();
                                layout.addView(companionView, wlayout);
                                root.addView(layout);
                                root.updateViewLayout(layout, params);
                                
                                companionView.bringToFront();
                              }
                            }


                        } else {
                          log.info("Done but not completed");
                        }
                      }
                    };

                    handler.postDelayed(completeTask, 500);

                  }
                }
              };

              // startPlayback gets the surface and no MediaPlayer, so it only applies the overlay.
              scheduler.getMainHandler().post(task);
              startPlayback(videoTracker, videoSurface, listener, null, root);
            }
          });

      }

    });
  }

  /**
   * Impression URLs and the OM impression need ad data, but the IMPRESSION_TRACKERS always fire.
   */
  private void fireEvents(VastAd adData) {
    if (adData != null) {
      AdTracker.track(new TrackingPixelRequest(context),
          adData.getImpressions());
      
      if (omSdkEnabled) {
        try {
          // IllegalArgumentException and IllegalStateException from recordImpression are printed,
          // and the impression pixels below still fire.
          adEvents.recordImpression();
        } catch (IllegalArgumentException | IllegalStateException ex) {
          ex.printStackTrace();
        }
      }
      
    }
    AdTracker.track(new TrackingPixelRequest(context), trackingEvents.impressionUrls());
  }

  /**
   * Click callback set on each VideoPlayer: it fires complete and click pixels once per
   * VastAdPlayer, stops the video, covers the layout and opens the click URL.
   */
  class VideoClickHandler
    implements AdCallback<Void, Void> {
    
    private final VideoTracker tracker;
    private final VideoPlayer player;
    private final String clickUrl;
    private final AdEventListener callback;
    private final RelativeLayout layout;
    
    public VideoClickHandler(String url, VideoTracker tracker, RelativeLayout layout, AdEventListener callback, VideoPlayer player) {
      this.player = player;
      this.callback = callback;
      this.layout = layout;
      this.tracker = tracker;
      this.clickUrl = url;
    }

    @Override
    public Void call(Void thing) {
      
      if (clickUrl == null) {
        return null;
      }
      
      // CLICK_AFTER_COMPLETE, matched in exact case, ignores clicks until the tracker reports
      // completion.
      if (!tracker.isCompleted() && "true".equals(getConfig().get("CLICK_AFTER_COMPLETE"))) {
        return null;
      }
      
      log.info("Video clicked");
      
      // clickHandled belongs to the outer instance, so a handler from a second startVideo call
      // also finds it set.
      if (!clickHandled) {
        
        // Complete pixels fire on the first handled click even if the video has not finished.
        AdTracker.track(new TrackingPixelRequest(context), trackingEvents.completeUrls());
        callback.onAdMuteChanged(false);
    
        clickHandled = true;
        // VastAdPlayer.this.callback is the ClickCallback; the callback field of this handler is
        // the AdEventListener.
        VastAdPlayer.this.callback.onClicked();
        log.info("Video click HANDLED");
        
        AdTracker.track(new TrackingPixelRequest(context),
            trackingEvents.clickUrls());
        AdTracker.track(new TrackingPixelRequest(context),
            adData.getVideoClickTrackers());

        // The view is released only while playing; onDismissed releases it again later.
        if (player.getVideoView().isPlaying()) {
          player.getVideoView().release();
        }
        
        RelativeLayout fullscreenClickblocker = (RelativeLayout) new LoadingSpinner(
            context).getView();
        RelativeLayout backgroundLayout = new RelativeLayout(context);
        backgroundLayout.setBackgroundColor(Color.BLACK);
        // Cover and spinner go onto the layout given at construction, which is root in startVideo.
        layout.addView(backgroundLayout, new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(fullscreenClickblocker);

        log.info("Video click, trying to open " + clickUrl);
        final Intent intent = new Intent(
            Intent.ACTION_VIEW, Uri.parse(clickUrl));
        
        if (!(context instanceof Activity)) {
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
          intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        
        Handler runner = new SafeHandler();
        
    
        runner.postDelayed(new Runnable() {
          @Override
          public void run() {
            context.startActivity(intent);
          }
        }, 100);
        
      }
      
      return null;
    }
    
  }
  

  /**
   * With a MediaPlayer (the audio path) it adjusts volume, starts the player and records the OM
   * start; the overlay is applied in both paths.
   */
  final void startPlayback(final VideoTracker tracker,
      final VideoPlayerView videoView, final AdEventListener listener,
      MediaPlayer player, RelativeLayout root) {
    if (player != null) {
      log.info("starting mediaPlayer");
      AudioManager audio = (AudioManager) context
          .getSystemService(Context.AUDIO_SERVICE);
      // vMin is 10% of the maximum, at least 1, and vMax is 50%, both truncated; with a maximum of
      // 15, vMin is 1 and vMax is 7.
      int vMin = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * .10) == 0 ? 1
          : (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * .10);
      int vMax = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * .5);

      int vCurr = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

      // A current volume in (vMin, vMax] is kept and anything else becomes vMax: with a maximum of
      // 15, 5 stays, 12 drops to 7, and 1 or 0 rises to 7; flag 0 shows no volume UI.
      if (vCurr <= vMax && vCurr > vMin) {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC,vCurr, 0);
      } else {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC,vMax, 0);
      }
      
      player.start();
      
      if (omSdkEnabled) {
        try {
          // The duration is read from the MediaPlayer after start; an IllegalStateException from
          // OM is printed and ignored.
          mediaEvents.start(player.getDuration(), 0);
        } catch(IllegalStateException ex) {
          ex.printStackTrace();  
        }
      }
      
    }

    // The overload here also takes the video view; the overlay step in startVideoAd calls it with
    // root and config only.
    LayoutUtils.applyOverlay(root, videoView, getConfig());
  }

  @Override
  public void adViewShown() {
    log.info("VAST adViewShown()");
    // Drains primaryRunner, which holds the queued start, tracking, overlay and playback steps of
    // the current ad path.
    primaryRunner.drain();
  }

}
