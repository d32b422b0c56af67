/*
 * Renders an HTML ad inside an Android WebView, with nearly every behaviour switched by string
 * properties from the ad response. The constructor reads and cleans the WEBVIEW_CONTENT markup,
 * sets up optional OM measurement and cookies, and can fire impressions at once. load then builds
 * the WebView, wraps the markup into finalHtml, lays the view out in a RelativeLayout kept in a
 * ResultHolder and hands it to the listener through onAdReady. A WebViewClient turns page
 * navigations into clicks, store or deep-link launches, mail intents or close events. Shown-time
 * work is handed to shownHandler during load and adViewShown calls drain on it; that task posts
 * onShown, where CONSTRUCT_ON_SHOW ads load their HTML and where impressions fire by default.
 */
package welrenex;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * getProperties(), inherited from the base class, is the source of every switch. Most switches
 * compare against the exact, case-sensitive string "true", so "TRUE" or "1" count as off; a few
 * use equalsIgnoreCase or only test whether the key is present, as noted where they occur.
 */
public class HtmlAdView extends AbstractRenderEngine {

    private static final LogcatLogger log = LoggerFactory.getLogger(HtmlAdView.class);

    private final Context context;
    private final DeviceInfo deviceInfo;

    private final Executor executor;
    /**
     * begin() is called at the very start of the constructor, before any property is read.
     */
    final StateTracker stateTracker = new StateTracker();

    private WebView webView;
    /**
     * Holds the task queued by load until adViewShown calls drain; it is built on the executor
     * passed to the constructor.
     */
    private final DeferredExecutor shownHandler;
    private final ClickListener clickListener;
    /**
     * Set together with clickHandled on the first navigation that reaches handleClick, so
     * clickListener and the click trackers fire from there at most once per view instance.
     */
    private boolean clicked = false;
    /**
     * Impression, click and close tracker URLs taken from the properties and fired through
     * AdTracker at the points chosen below.
     */
    private TrackingUrls trackers;
    /**
     * Markup that is actually rendered: WEBVIEW_CONTENT with its backslashes removed unless
     * DONT_ESCAPE_RAW is set; rawContent keeps the unmodified text for logging.
     */
    private final String content;
    /**
     * Black RelativeLayout made by ContainerFactory; for CONSTRUCT_ON_SHOW ads onShown adds it
     * inside the WebView and onPageFinished removes it again.
     */
    private final RelativeLayout container;
    private final String rawContent;
    /**
     * Composed in load and reused by loadCallback and onShown; it stays null until load has run,
     * which onShown checks before loading.
     */
    private String finalHtml;
    /**
     * True only when OMSDK_ENABLED parses as true and ContextHolder supplies a non-null script;
     * every OM call below is gated on it.
     */
    private boolean omsdkEnabled = false;
    private String omsdkData;
    private boolean clickHandled;
    /**
     * Created in the first onPageFinished of either the main or the pre-render WebView and set
     * back to null in onDismissed, so a later finished page can start a new session.
     */
    private OmSession adSession;

    @SneakyThrows
    public HtmlAdView(final Context context,
                      final DeviceInfo deviceInfo,
                      final Map<String, String> props,
                      final ClickListener clickListener,
                      final ExecutorService executor) {

        super(props);
        stateTracker.begin();
        shownHandler = new DeferredExecutor(executor);
        this.deviceInfo = deviceInfo;
        this.executor = executor;
        this.clickListener = clickListener;
        this.context = context;
        trackers = new TrackingUrls(props);
        try {
            // Boolean.parseBoolean ignores case and returns false for null, so a missing
            // OMSDK_ENABLED key leaves OM measurement off.
            omsdkEnabled = Boolean.parseBoolean(getProperties().get("OMSDK_ENABLED"));
        }
        catch (Exception e){
            log.debug("Unable to parse OMSDK_ENABLED: " + e);
        }
        if (omsdkEnabled) {
            // Measurement stays on only when there is a script to inject; a null script switches
            // it back off here, so later code need only test omsdkEnabled.
            omsdkData = ContextHolder.of(deviceInfo).getScript();
            omsdkEnabled = omsdkData != null;
        }

        rawContent = getProperties().get("WEBVIEW_CONTENT");
        if ("true".equals(getProperties().get("SHOW_LOGS")) && rawContent != null) {
            log.debug("CONTENTLOGZ ORIGINALCONTENTURL:");
            // Logs the raw markup in 2048-character slices so each log call stays short; 5000
            // characters give three slices, 0–2048, 2048–4096 and 4096–5000.
            int chunkSize = 2048;
            for (int i = 0; i < rawContent.length(); i += chunkSize) {
                log.debug(rawContent.substring(i, Math.min(rawContent.length(), i + chunkSize)));
            }
        }

        // DONT_ESCAPE_RAW keeps the markup exactly as received; otherwise the regex removes every
        // backslash, so href=\"x\" becomes href="x".
        if ("true".equals(getProperties().get("DONT_ESCAPE_RAW"))) {
            content = getProperties().get("WEBVIEW_CONTENT");
        } else {
            content = getProperties().get("WEBVIEW_CONTENT").replaceAll("\\\\", "");
        }

        container = (RelativeLayout) new ContainerFactory(context).create();
        // Black background shows while the page inside has not painted yet.
        container.setBackgroundColor(Color.BLACK);

        // Markup made only of whitespace stops construction here; any non-blank text, however
        // short, goes on.
        if (content != null && content.trim().length() == 0) {
            throw new RenderException("Nothing to render");
        }

        if ("".equals("dev")) {
            SafeHandler handler = new SafeHandler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        WebView.setWebContentsDebuggingEnabled(true);
                    }
                }
            });
        }

        // CookieManager is a process-wide singleton, so this switch turns on cookies, file-scheme
        // ones included, for every WebView in the app and not only this one.
        if ("true".equals(getProperties().get("ENABLE_COOKIES_GLOBAL"))) {
            CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            cookieManager.setAcceptFileSchemeCookies(true);
            cookieManager.setAcceptCookie(true);
            cookieManager.acceptCookie();
        }

        // With IMPRESSIONS_ON_LOAD (any case) impression pixels fire at construction, before load
        // or display, and onShown then skips its own impression firing.
        if ("true".equalsIgnoreCase(getProperties().get("IMPRESSIONS_ON_LOAD"))) {
            AdTracker.fire(new TrackingPixelRequest(context), trackers.impressionUrls());
            if (omsdkEnabled) {
                try {
                    OmEvents.create(adSession).recordImpression();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Builds and configures a new WebView, composes finalHtml, lays the view out and reports it
     * through listener.onAdReady. Depending on CONSTRUCT_ON_SHOW, the HTML is loaded during this
     * call through loadCallback or only later in onShown.
     */
    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "addJavascriptInterface"})
    public void load(final AdEventListener listener) {


        // Holds the outer layout picked further down; click, spinner and shown callbacks read it
        // later, so it is declared before them but filled only during layout.
        ResultHolder<RelativeLayout> holder = new ResultHolder<RelativeLayout>();

        // A new WebView for each load; it replaces the field, so onShown, onPageFinished and the
        // dismiss handler all act on this instance.
        webView = new WebView(context);

        // The queued task posts onShown to the main looper, so onShown runs on the UI thread
        // whichever thread drains shownHandler.
        shownHandler.enqueue(new Runnable() {
            @Override
            public void run() {
                log.debug("shown runner running");
                SafeHandler h = new SafeHandler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        log.debug("shown runner running main");
                        onShown();
                    }
                });
            }
        });

        // setAcceptThirdPartyCookies exists only from API 21; on older platforms the
        // NoSuchMethodError is swallowed and the switch has no effect.
        if ("true".equals(getProperties().get("ENABLE_COOKIES"))) {
            try {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            } catch (NoSuchMethodError ignored) {

            }
        }

        // Without PRE_RENDER the cache is cleared and normal cache rules apply; with it the cache
        // is kept and cached resources are preferred over the network, so files fetched earlier
        // can be served from cache.
        if (!"true".equals(getProperties().get("PRE_RENDER"))) {
            webView.clearCache(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.setFocusable(true);

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setScrollContainer(false);
        // Lets an https page load http subresources; the method is missing before API 21, where
        // the error is ignored.
        if ("true".equals(getProperties().get("MIXED_CONTENT"))) {
            try {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            } catch (NoSuchMethodError ignored) {

            }
        }
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        // JavaScript must be on for the page itself, for the bridge registered below and for the
        // property scripts run through JavaScriptRunner.
        settings.setJavaScriptEnabled(true);
        try {
            // Allows media to start without a tap; the method exists from API 17 and the error is
            // ignored on older platforms.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        } catch (NoSuchMethodError ignored) {
        }

        try {
            // The bridge is registered when the key is present with any value, even "false"; page
            // JavaScript calling onCloseSelected closes the ad and onInstallSelected runs the
            // manual clickthrough.
            if (null != getProperties().get("ZPLAY_PLAYABLE_API_SDKMODS_ENABLED")) {
                AdCallback<Void, Void> closeCallback = new AdCallback<Void, Void>() {
                    @Override
                    public Void call(Void p) {
                        listener.onAdClosed();
                        return null;
                    }
                };
                AdCallback<Void, Void> installCallback = new AdCallback<Void, Void>() {
                    @Override
                    public Void call(Void p) {
                        handleManualClickthrough(listener, holder);
                        return null;
                    }
                };
                webView.addJavascriptInterface(new AdJsBridge(closeCallback, installCallback), "ZPLAYAds");
            }
        } catch (Exception e) {
            log.debug(e.toString());
        }

        // Build.VERSION.SDK is the API level as a string; plugins are switched on only for API 7
        // and below.
        if (Integer.valueOf(Build.VERSION.SDK) <= Build.VERSION_CODES.ECLAIR_MR1) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }
        settings.setUseWideViewPort(false);

        // Scrollbars follow the mere presence of the key, whatever its value.
        if (getProperties().get("WEBVIEW_SCROLL_ENABLE") != null) {
            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalScrollBarEnabled(true);
        } else {
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
        }


        // Decides how each navigation started by the page is handled; returning true from
        // shouldOverrideUrlLoading keeps the WebView from loading that URL itself.
        webView.setWebViewClient(new WebViewClient() {


            // Debounce state for CLICK_LAUNCHES, local to this client; launched starts false, so
            // the first launch is never held back.
            private boolean launched;
            private long lastLaunch;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                try {
                    // A URL containing the IGNORE_REDIRECT text is swallowed before anything else:
                    // nothing loads and no click is counted.
                    String ignoreRedirect = getProperties().get("IGNORE_REDIRECT");
                    if ((ignoreRedirect != null) && url.contains(ignoreRedirect)) {
                        return true;
                    }
                    String closeURL = getProperties().get("CLOSE_URL");
                    log.debug("close URL " + closeURL);
                    log.debug("URL " + url);
                    log.debug("close URL equals "  + url.equals(closeURL));
                    // An exact match with CLOSE_URL closes the ad instead of navigating; with
                    // VIDEO_CALLBACKS_SPECIAL, onAdMuteChanged(false) is reported first, as on
                    // every launch path below.
                    if ((closeURL != null) && url.equals(closeURL)) {
                        if ("true".equals(getProperties().get("VIDEO_CALLBACKS_SPECIAL"))) {
                            listener.onAdMuteChanged(false);
                        }
                        listener.onAdClosed();
                        return true;
                    }
                    log.debug("should override4 " + url);
                    // Every other navigation counts as a click here, before routing, including
                    // URLs later handed back to the WebView; handleClick ignores all after the
                    // first.
                    handleClick(holder);

                    log.debug("should overriding url: " + url);
                    String regex = ".*?:\\/\\/";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(url);
                    boolean found = matcher.find();
                    boolean isDeepLink = found && !url.startsWith("http");
                    log.debug("isDeepLink " + isDeepLink);


                    if (url.contains("intent://")){
                        String[] split = url.split(";");
                        for (String s : split) {
                            if (s.startsWith("package=")) {
                                String packageName = s.replace("package=", "");
                                String marketUrl = "market://details?id=" + packageName;
                                try {
                                    log.debug("marketURL url: " + marketUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));

                                    // NEW_TASK is needed because context is not required to be an
                                    // Activity, and starting an activity from a non-Activity
                                    // context needs that flag.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    showLoadingIndicator(holder);

                                    if ("true".equals(getProperties().get("VIDEO_CALLBACKS_SPECIAL"))) {
                                        listener.onAdMuteChanged(false);
                                    }
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    log.error("ERROR:", e);
                                }
                                return true;
                            }
                        }
                        return true;
                    }

                    else if (url.contains("play.google") || url.contains("market://") || isDeepLink) {
                        // Store and deep links open through an ACTION_VIEW intent; if no app can
                        // handle it the error is logged and true is still returned, so the WebView
                        // never tries to load a custom scheme.
                        try {
                            log.debug("overriding url: " + url);

                            // With FIRE_CLICKS_FOR_PLAYSTORE the click pixels are fired here as
                            // well, on top of those fired from handleClick.
                            if ("true".equals(getProperties().get("FIRE_CLICKS_FOR_PLAYSTORE"))) {
                                AdTracker.fire(new TrackingPixelRequest(context), trackers.clickUrls());
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            showLoadingIndicator(holder);

                            if ("true".equals(getProperties().get("VIDEO_CALLBACKS_SPECIAL"))) {
                                listener.onAdMuteChanged(false);
                            }
                            context.startActivity(intent);


                            return true;

                        } catch (ActivityNotFoundException e) {

                            log.error("ERROR:", e);
                            return true;
                        }
                    } else if(url.contains("mailto:")){
                        String [] values = url.split(":");
                        Intent mailtoSend = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", values[1], null));
                        mailtoSend.putExtra(Intent.EXTRA_SUBJECT, "");
                        mailtoSend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if ("true".equals(getProperties().get("VIDEO_CALLBACKS_SPECIAL"))) {
                            listener.onAdMuteChanged(false);
                        }
                        context.startActivity(Intent.createChooser(mailtoSend, "Send email..."));
                        return true;
                    }


                    else if ("true".equals(getProperties().get("CLICK_LAUNCHES"))) {

                        // Throttles launches: a repeat within 1000 ms of the last one, or any
                        // repeat when SKIP_SECOND_LAUNCH is set, is not launched. Launching at
                        // t=1000 then clicking at t=1500 is skipped, while a click at t=2500
                        // passes because 2500 > 2000.
                        boolean manySinceLast = System.currentTimeMillis() > (lastLaunch + 1000);
                        boolean skipSecondLaunch = "true".equals(getProperties().get("SKIP_SECOND_LAUNCH"));
                        // Both flags default to true; only the exact value "false" turns them off,
                        // which lets the WebView load the URL as well.
                        boolean launchOverride = !"false".equals(getProperties().get("CLICK_LAUNCHES_LAUNCH_OVERRIDE"));
                        boolean noLaunchOverride = !"false".equals(getProperties().get("CLICK_LAUNCHES_NO_LAUNCH_OVERRIDE"));

                        if (launched && (manySinceLast == false || skipSecondLaunch)) {
                            return noLaunchOverride;
                        }

                        launched = true;
                        lastLaunch = System.currentTimeMillis();

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        showLoadingIndicator(holder);

                        if ("true".equals(getProperties().get("VIDEO_CALLBACKS_SPECIAL"))) {
                            listener.onAdMuteChanged(false);
                        }
                        context.startActivity(intent);

                        return launchOverride;
                    }

                    // URLs that match no rule get the default handling, which lets the WebView
                    // load them inside the ad.
                    return super.shouldOverrideUrlLoading(view, url);


                } catch (Throwable e) {
                    log.error("ERROR", e);
                }
                // Reached only when routing threw; returning false lets the WebView load the URL
                // itself.
                return false;
            }


            // Starts OM measurement for the first finished page of a session, reports onAdStarted
            // for VIDEO_CALLBACKS_SPECIAL ads, removes the CONSTRUCT_ON_SHOW cover and runs
            // ON_PAGE_FINISHED_JS.
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                if (omsdkEnabled){
                    if (adSession == null) {
                        OmOwner owner = OmOwner.NATIVE;
                        try {
                            OmSessionContext context = OmSessionContext.createHtml(deviceInfo.getPartner(), view, "");
                            OmSessionConfig config = OmSessionConfig.create(owner, null, false);
                            adSession = OmSession.create(config, context);
                            // The session measures the WebView whose page just finished, not the
                            // outer layout.
                            adSession.registerView(view);
                            try {
                                // A close button found under the root view is registered through
                                // addObstruction; any failure to find it is only logged, and the
                                // session still starts.
                                if (ViewHelper.hasCloseButton((ViewGroup) view.getRootView())) {
                                    View closeButton = view.getRootView().findViewById(ResourceIds.closeButtonId);
                                    adSession.addObstruction(closeButton);
                                }
                            } catch (Exception e) {
                                log.debug("vast couldn't get close button for omsdk");
                            }
                            log.debug("DEBUG OMSDK adSession.start()");
                            adSession.start();
                            // With IMPRESSIONS_ON_LOAD the OM impression is recorded as soon as
                            // the session starts, in step with the pixels fired in the
                            // constructor.
                            if ("true".equalsIgnoreCase(getProperties().get("IMPRESSIONS_ON_LOAD"))) {
                                OmEvents.create(adSession).recordImpression();
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    if ("true".equals(getProperties().get("VIDEO_CALLBACKS_SPECIAL"))) {
                        listener.onAdStarted();
                    }
                    log.debug("onpagefinished");
                    if ("true".equals(getProperties().get("CONSTRUCT_ON_SHOW"))) {
                        if (webView != null) {
                            // Removes the black container that onShown placed inside the WebView
                            // for CONSTRUCT_ON_SHOW ads, so the loaded page is no longer covered.
                            webView.removeView(container);
                        }
                    }

                    SafeHandler handler = new SafeHandler();
                    // The 10 ms delay runs ON_PAGE_FINISHED_JS after this callback returns rather
                    // than inside it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String js = getProperties().get("ON_PAGE_FINISHED_JS");
                            if (null != js) {
                                JavaScriptRunner.run(js, webView);
                            }
                        }}, 10);


                } catch (Throwable e) {
                    log.error("ERROR", e);
                }
            }

        });

        webView.setWebChromeClient(new WebChromeClient());

        final String htmlPrefix = getProperties().get("AD_UNIT_HTML_PREFIX");
        final String htmlPostfix = getProperties().get("AD_UNIT_HTML_POSTFIX");

        // Reads the same key as htmlPostfix; the second branch below needs it to equal "true".
        String useOwnHtml = getProperties().get("AD_UNIT_HTML_POSTFIX");

        final String postfixUnescaped;
        final String prefixUnescaped;
        // Prefix and postfix are used only as a pair: if either is missing, both become null and
        // one of the built-in wrappers below is used instead.
        if (htmlPrefix != null && htmlPostfix != null) {
            postfixUnescaped = htmlPostfix.replaceAll("\\\\", "");
            prefixUnescaped = htmlPrefix.replaceAll("\\\\", "");
        } else {
            postfixUnescaped = null;
            prefixUnescaped = null;
        }

        String htmlBase;


        // Only the exact, lower-case "<body>" tag counts, so "<body class='x'>" or "<BODY>" is
        // treated as having no body.
        boolean alreadyHasBody = content.contains("<body>");

        // With both prefix and postfix the markup is placed between them unchanged, e.g. "<div>" +
        // content + "</div>".
        if (prefixUnescaped != null && postfixUnescaped != null) {
            log.debug("htmlBase uses our prefix/postfix html");
            htmlBase = prefixUnescaped + content + postfixUnescaped;
            log.debug("added together " + htmlBase);
        } else if (content.contains("<html>") && useOwnHtml != null && useOwnHtml.equals("true")) {
            log.debug("htmlBase uses its own html");

            if (alreadyHasBody && content.contains("</body>")){

                String defaultPostfix = "</body></html>";
                String defaultPrefix = "<!DOCTYPE HTML>" +
                        "<html>" +
                        "<head>" +
                        "<style type='text/css'>body{background: black}img{position:absolute; left:0; top:0; height: 100%; width: 100%;}div{max-width: 100%; max-height: 100%;}</style>" +
                        "</head>" +
                        "<body>";

                String finalPostfix = (postfixUnescaped == null) ? defaultPostfix : postfixUnescaped;
                String finalPrefix = (prefixUnescaped == null) ? defaultPrefix : prefixUnescaped;

                // Keeps only the text inside the first body pair; for
                // "<html><body>X</body></html>" bodyStart is 6, the search for "</body>" begins at
                // 12 and finds it at 13, so betweenTags is "X".
                int bodyStart = content.indexOf("<body>");
                int bodyEnd = content.indexOf("</body>", bodyStart + "<body>".length());
                String betweenTags = content.substring(bodyStart + "<body>".length(), bodyEnd);
                htmlBase = finalPrefix + betweenTags + finalPostfix;
            }
            else {
                log.debug("htmlbase untouched");
                htmlBase = content;
            }
        } else {
            log.debug("htmlBase uses our html");
            // Wraps the markup in a black page whose CSS stretches images over the whole view and
            // keeps divs within it; body tags are added only when the markup lacks an exact
            // "<body>".
            htmlBase = "<!DOCTYPE HTML>" +
                    "<html>" +
                    "<head>" +
                    "<style type=\'text/css\'>body{background: black}img{position:absolute; left:0; top:0; height: 100%; width: 100%;}div{max-width: 100%; max-height: 100%;}</style>" +
                    "</head>" +
                    (!alreadyHasBody ? "<body>" : "") +
                    content +
                    (!alreadyHasBody ? "</body>" : "") +
                    "</html>";
        }

        // The presence of USE_HTMLBASE, whatever its value, makes the cleaned markup itself the
        // final HTML and drops every wrapper built above.
        if (getProperties().containsKey("USE_HTMLBASE")) {
            log.debug("use htmlbase");
            finalHtml = content;
        } else if (getProperties().containsKey("UNESCAPE_SPECIAL")) {
            // Turns the literal texts "u003d" and "u0026" into "=" and "&", then strips a leading
            // "CDATA[" and a trailing "]]>", so "CDATA[a u003d 1]]>" becomes "a = 1".
            String replace = htmlBase.replaceAll("u003d", "=").replaceAll("u0026", "&");
            String cdata_tag = "CDATA[";
            if (replace.startsWith(cdata_tag)) {

                replace = replace.substring(cdata_tag.length(), replace.length());

                if (replace.endsWith("]]>")) {

                    replace = replace.substring(0, replace.length() - "]]>".length());
                }
            }
            finalHtml = replace;
        } else {
            finalHtml = htmlBase;
        }
        if ("true".equals(getProperties().get("SHOW_LOGS"))) {
            log.debug("CONTENTLOGZ URLFINALBASE:");
            int chunkSize = 2048;
            for (int i = 0; i < finalHtml.length(); i += chunkSize) {
                log.debug(finalHtml.substring(i, Math.min(finalHtml.length(), i + chunkSize)));
            }
        }
        // Loads finalHtml when the ad is not built on show; for CONSTRUCT_ON_SHOW with PRE_RENDER
        // it loads into a separate WebView instead, and for CONSTRUCT_ON_SHOW alone it loads
        // nothing and leaves the work to onShown.
        final AdCallback<Void, Void> loadCallback = new AdCallback<Void, Void>() {
            @Override
            public Void call(Void param) {

                if (!"true".equals(getProperties().get("CONSTRUCT_ON_SHOW"))) {
                    log.debug("CONSTRUCT_ON_SHOW IS FALSE");
                    String toLoad = getProperties().get("BASE_URL");
                    String baseUrl;
                    // A missing or blank BASE_URL becomes null, which makes loadDataWithBaseURL
                    // use about:blank as the page origin.
                    if (toLoad != null && (!toLoad.trim().equals(""))) {
                        baseUrl = toLoad;
                    } else {
                        baseUrl = null;
                    }
                    LongLogger.log("finalBase ", finalHtml);
                    if (omsdkEnabled) {
                        try {
                            // The OM script is injected into the markup; if injection throws, the
                            // plain markup is loaded instead so the ad still renders.
                            String html = OmScriptInjector.inject(omsdkData, finalHtml);
                            webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", "");
                        }
                        catch (IllegalArgumentException | IllegalStateException e) {
                            log.error("ERROR with omsdk", e);
                            webView.loadDataWithBaseURL(baseUrl, finalHtml, "text/html", "UTF-8", null);
                        }
                    }
                    else {
                        webView.loadDataWithBaseURL(baseUrl, finalHtml, "text/html", "UTF-8", null);
                    }

                } else {
                    if ("true".equals(getProperties().get("PRE_RENDER"))) {

                        log.debug("pre rendering");


                        // This WebView is never added to the layout; it loads the same HTML in the
                        // background while the visible WebView waits for onShown.
                        WebView preRenderView = new WebView(context);

                        preRenderView.getSettings().setJavaScriptEnabled(true);

                        preRenderView.setWebViewClient(new WebViewClient() {



                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                log.debug("pre render done ");
                                if (omsdkEnabled){
                                    if (adSession == null) {
                                        OmOwner owner = OmOwner.NATIVE;
                                        try {
                                            OmSessionContext context = OmSessionContext.createHtml(deviceInfo.getPartner(), view, "");
                                            OmSessionConfig config = OmSessionConfig.create(owner, null, false);
                                            adSession = OmSession.create(config, context);
                                            adSession.registerView(view);
                                            try {
                                                if (ViewHelper.hasCloseButton((ViewGroup) view.getRootView())) {
                                                    View closeButton = view.getRootView().findViewById(ResourceIds.closeButtonId);
                                                    adSession.addObstruction(closeButton);
                                                }
                                            } catch (Exception e) {
                                                log.debug("vast couldn't get close button for omsdk");
                                            }
                                            log.debug("DEBUG OMSDK adSession.start() 2");
                                            adSession.start();
                                            if ("true".equalsIgnoreCase(getProperties().get("IMPRESSIONS_ON_LOAD"))) {
                                                OmEvents.create(adSession).recordImpression();
                                            }
                                        } catch (IllegalArgumentException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                super.onReceivedError(view, errorCode, description, failingUrl);
                                log.debug("error:" + failingUrl);
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // Every navigation in the pre-render view is swallowed, so nothing
                                // there counts as a click or starts an activity.
                                log.debug("swallowing " + url);
                                return true;
                            }

                            @Override
                            public void onLoadResource(WebView view, String url) {
                                super.onLoadResource(view, url);
                                log.debug("resource " + url);
                            }

                            @Override
                            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                                log.debug("shouldInterceptRequest " + url);
                                // PRE_RENDER_BLACKLIST holds regular expressions separated by
                                // "!!!"; a request whose URL contains a match for any of them gets
                                // "{}" as JSON instead of a network fetch, e.g. "track!!!pixel"
                                // blocks any URL containing either word.
                                String blackList = getProperties().get("PRE_RENDER_BLACKLIST");
                                if (blackList != null && !blackList.equals("")) {
                                    String[] inners = blackList.split("!!!");
                                    for (String inner : inners) {
                                        Pattern pattern = Pattern.compile(inner);
                                        Matcher matcher = pattern.matcher(url);
                                        boolean found = matcher.find();
                                        if(found) {
                                            log.debug("overriding " + url);
                                            InputStream inputStream = new ByteArrayInputStream("{}".getBytes());
                                            return new WebResourceResponse("application/json", "UTF-8", inputStream);

                                        }
                                    }
                                }
                                return super.shouldInterceptRequest(view, url);
                            }
                        });

                        String toLoad = getProperties().get("BASE_URL");
                        String baseUrl;
                        if (toLoad != null && (!toLoad.trim().equals(""))) {
                            baseUrl = toLoad;
                        } else {
                            baseUrl = null;
                        }
                        LongLogger.log("finalBase ", finalHtml);
                        if (omsdkEnabled){
                            try {
                                String html = OmScriptInjector.inject(omsdkData, finalHtml);
                                preRenderView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", "");
                            }
                            catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            preRenderView.loadDataWithBaseURL(baseUrl, finalHtml, "text/html", "UTF-8", null);
                        }

                    }
                }
                return null;
            }
        };



        webView.bringToFront();
        webView.requestFocus(View.FOCUS_DOWN);
        webView.getSettings().setLayoutAlgorithm( WebSettings.LayoutAlgorithm.NORMAL );
        // MANUAL_CLICKTHROUGH (any case) makes each finger lift open CLICK_PROPERTY through
        // handleManualClickthrough, whatever link the page has under the touch.
        final boolean manualClickthrough = "true".equalsIgnoreCase(getProperties().get("MANUAL_CLICKTHROUGH"));
        // Returns false so the WebView still handles every touch; clickListener fires on both DOWN
        // and UP, so one tap reports two calls.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        clickListener.onClick();

                        if (manualClickthrough && event.getAction() == MotionEvent.ACTION_UP) {
                            handleManualClickthrough(listener, holder);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }

        });
        webView.setBackgroundColor(Color.BLACK);

        // The key's presence alone selects a measured size; values are taken as dp and converted
        // to pixels.
        if (getProperties().get("WEBVIEW_SIZE_MEASURED") != null) {

            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Ad unit sizes take precedence; AD_SPACE_* is read only for a side whose
            // AD_UNIT_SIZE_* value is missing.
            String adUnitWidthString = getProperties().get("AD_UNIT_SIZE_WIDTH");
            String adUnitHeightString = getProperties().get("AD_UNIT_SIZE_HEIGHT");

            if (adUnitWidthString == null) {
                adUnitWidthString = getProperties().get("AD_SPACE_WIDTH");
            }
            if (adUnitHeightString == null) {
                adUnitHeightString = getProperties().get("AD_SPACE_HEIGHT");
            }


            log.info(" ad content width " + adUnitWidthString);
            log.info("ad content height " + adUnitHeightString);
            if (adUnitWidthString != null) {
                try {
                    // The value is trimmed before parsing, so " 320 " gives 320 dp; an unparsable
                    // value is logged and that side stays WRAP_CONTENT.
                    width = DisplayUtils.dpToPx(context.getResources(), Integer.parseInt(adUnitWidthString.trim()));
                } catch (NumberFormatException ex) {
                    log.error("ERROR:", ex);
                }
            }

            if (adUnitHeightString != null) {
                try {
                    height = DisplayUtils.dpToPx(context.getResources(), Integer.parseInt(adUnitHeightString.trim()));
                } catch (NumberFormatException ex) {
                    log.error("ERROR:", ex);
                }
            }

            // DYNAMIC_FILL_SIZE and the scaled layout (API 11 and up) receive the WebView and
            // loadCallback themselves; within this block only the plain branch calls loadCallback
            // directly.
            if ("true".equals(getProperties().get("DYNAMIC_FILL_SIZE"))) {
                log.debug("dynamic fill size");
                holder.set(new DynamicFillLayout(context, width, height, webView, loadCallback));
            } else if ("true".equals(getProperties().get("WEBVIEW_SIZE_MEASURED_SCALED")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                log.debug("webview size measured scaled");
                holder.set(new ScaledWebViewLayout(context, width, height, webView, loadCallback));
            } else {

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                if (!"true".equals(getProperties().get("NOT_CENTERED"))) {
                    log.debug("centered in parent 1");

                    // Centring is on by default; only NOT_CENTERED equal to "true" turns it off,
                    // here and in the two places below.
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                }

                RelativeLayout relativeLayout = new RelativeLayout(context);
                loadCallback.call(null);
                holder.set(relativeLayout);
                relativeLayout.addView(webView, params);
            }
        } else {

            // Without a measured size the WebView fills the layout, or wraps its content when
            // WEBVIEW_SIZE_WRAP_CONTENT is present; one value serves as both width and height.
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (getProperties().get("WEBVIEW_SIZE_WRAP_CONTENT") != null) {
                log.debug("wrapping content");
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);
            if (!"true".equals(getProperties().get("NOT_CENTERED"))) {
                log.debug("centered in parent 2");
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            }

            RelativeLayout relativeLayout = new RelativeLayout(context);
            holder.set(relativeLayout);
            loadCallback.call(null);
            relativeLayout.addView(webView, params);


        }
        // MATCH_PARENT replaces whatever size was set above with a full-size layout.
        if ("true".equals(getProperties().get("MATCH_PARENT"))) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            if (!"true".equals(getProperties().get("NOT_CENTERED"))) {
                log.debug("centered in parent 3");
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
            RelativeLayout layout = holder.get();
            layout.updateViewLayout(webView, params);
        }
        // Only the exact value "true" makes the outer layout transparent; anything else keeps it
        // black.
        if ("true".equals(getProperties().get("BACKGROUND_TRANSPARENT"))) {
            holder.get().setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.get().setBackgroundColor(Color.BLACK);
        }





        // Hands the outer layout to the listener inside a ViewAdHolder; the AdListener given with
        // it reacts to display and dismissal of the ad.
        listener.onAdReady(new ViewAdHolder(deviceInfo, holder.get()), new AdListener() {

            @Override
            public void onShown() {
                // Once the ad is displayed both the outer layout and the WebView are stretched to
                // fill their parents.
                fillParent(holder.get());
                fillParent(webView);
            }

            @Override
            public void onDismissed() {
                log.debug("onDismissed url render engine");
                // Ends OM measurement and clears the session so a later finished page can start a
                // new one.
                if(omsdkEnabled && adSession != null) {
                    adSession.finish();
                    adSession = null;
                }

                String js = getProperties().get("ON_DISMISSED_JS");
                if (null != js) {
                    JavaScriptRunner.run(js, webView);
                }

                Handler h = new SafeHandler(Looper.getMainLooper());
                // One second after dismissal, and after ON_DISMISSED_JS was started, an empty URL
                // is loaded into the WebView if it still exists.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            webView.loadUrl("");
                        }
                    }
                }, 1 * 1000L);

                // Close pixels fire on every dismissal.
                AdTracker.fire(new TrackingPixelRequest(context), trackers.closeUrls());
            }
        });



    }

    /**
     * Opens the CLICK_PROPERTY destination outside the WebView; called on finger lift when
     * MANUAL_CLICKTHROUGH is set and from the JavaScript bridge's install call.
     */
    private void handleManualClickthrough(final AdEventListener listener,
                                          final ResultHolder<RelativeLayout> holder) {
        try {
            log.debug("handleManualClickthrough");

            // Click pixels fire unless the key is exactly "false", even when no destination URL is
            // set.
            if (!"false".equals(getProperties().get("FIRE_CLICKS_FOR_MANUAL_CLICKTHROUGH"))) {
                AdTracker.fire(new TrackingPixelRequest(context), trackers.clickUrls());
            }

            final String manualClickDestURL = getProperties().get("CLICK_PROPERTY");
            log.debug("handleManualClickthrough manualClickDestURL = " + manualClickDestURL);

            if (manualClickDestURL != null && !manualClickDestURL.trim().isEmpty()) {

                // @JavascriptInterface methods run on a WebView background thread, so the intent,
                // spinner and listener calls are posted to the main looper before any view is
                // touched.
                Handler loopHandler = new Handler(Looper.getMainLooper());
                loopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(manualClickDestURL));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        showLoadingIndicator(holder);

                        if ("true".equals(getProperties().get("VIDEO_CALLBACKS_SPECIAL"))) {
                            listener.onAdMuteChanged(false);
                        }
                        try {
                            context.startActivity(i);
                        } catch (ActivityNotFoundException ex) {
                            log.error("ERROR:", ex);
                        }



                    }
                });


            }
        }
        catch (ActivityNotFoundException ex) {
            log.error("ERROR:", ex);
        }

    }
    /**
     * Counts only the first click of this view: both flags are checked and set together, so
     * repeated navigations neither call clickListener nor fire trackers again.
     */
    private void handleClick(ResultHolder<RelativeLayout> holder) {

        if (!clickHandled && !clicked) {
            clicked = true;
            clickHandled = true;

            clickListener.onClick();

            // click trackers fire unless disabled
            if (!"true".equalsIgnoreCase(getProperties().get("DONT_FIRE_CLICK_TRACKERS"))) {
                AdTracker.fire(new TrackingPixelRequest(context), trackers.clickUrls());
            }

            // CLICK_FREELY stretches the WebView to fill and centre in the outer layout after the
            // first click.
            if ("true".equals(getProperties().get("CLICK_FREELY"))) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                RelativeLayout relativeLayout = holder.get();
                relativeLayout.updateViewLayout(webView, lp);
            }
        }
    }

    /**
     * Shows a centred spinner over the outer layout while another app opens and hides it
     * (visibility GONE) after two seconds; each call adds its own ProgressBar. holder must already
     * hold the layout.
     */
    private void showLoadingIndicator(ResultHolder<RelativeLayout> holder) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        final ProgressBar spinner = new ProgressBar(context);
        spinner.setVisibility(View.VISIBLE);
        holder.get().addView(spinner, lp);

        SafeHandler h = new SafeHandler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                spinner.setVisibility(View.GONE);
            }
        }, 2000L);
    }

    /**
     * Makes a view fill its parent; it casts the LayoutParams to RelativeLayout.LayoutParams, so
     * the view must carry that type, and does nothing while the view has no parent.
     */
    public static void fillParent(View view) {
        ViewParent parent = view.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            ((ViewGroup) parent).updateViewLayout(view, params);
        }
    }

    /**
     * Runs on the main thread once the ad is displayed: builds CONSTRUCT_ON_SHOW ads, schedules
     * ON_SHOWN_JS, fires impressions unless they already fired at construction, and applies
     * shown-time properties.
     */
    private void onShown() {

        log.debug("do shown shit");
        String toLoad;
        String baseUrl;
        // Only with CONSTRUCT_ON_SHOW is the HTML loaded here; the container covers the WebView
        // until onPageFinished removes it, and the OM script is injected as in loadCallback,
        // falling back to plain markup on failure.
        if ("true".equals(getProperties().get("CONSTRUCT_ON_SHOW")) && webView != null && finalHtml != null) {
            log.debug("CONSTRUCT_ON_SHOW HIT");
            webView.addView(container);

            toLoad = getProperties().get("BASE_URL");

            if (toLoad != null && (!toLoad.trim().equals(""))) {
                baseUrl = toLoad;
            } else {
                baseUrl = null;
            }
            LongLogger.log("finalBase ", finalHtml);
            if (omsdkEnabled){
                try {
                    String html = OmScriptInjector.inject(omsdkData, finalHtml);
                    webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", "");
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    webView.loadDataWithBaseURL(baseUrl, finalHtml, "text/html", "UTF-8", null);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    webView.loadDataWithBaseURL(baseUrl, finalHtml, "text/html", "UTF-8", null);
                }
            }
            else {
                webView.loadDataWithBaseURL(baseUrl, finalHtml, "text/html", "UTF-8", null);
            }
        }

        // ON_SHOWN_JS runs 200 ms after showing by default; ON_SHOWN_JS_TIMER must hold an integer
        // number of milliseconds, e.g. "500" for half a second.
        int timerMS = 200;
        if (null != getProperties().get("ON_SHOWN_JS_TIMER")) {
            timerMS = Integer.parseInt(getProperties().get("ON_SHOWN_JS_TIMER"));
        }
        SafeHandler handler = new SafeHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String js = getProperties().get("ON_SHOWN_JS");
                if (null != js) {
                    JavaScriptRunner.run(js, webView);
                }
            }}, timerMS);

        // Impressions fire here unless DONT_FIRE_IMP_TRACKERS is set or IMPRESSIONS_ON_LOAD
        // already fired them in the constructor; both checks ignore case.
        if (!"true".equalsIgnoreCase(getProperties().get("DONT_FIRE_IMP_TRACKERS")) && !"true".equalsIgnoreCase(getProperties().get("IMPRESSIONS_ON_LOAD"))) {

            AdTracker.fire(new TrackingPixelRequest(context), trackers.impressionUrls());
            if (omsdkEnabled) {
                try {
                    OmEvents.create(adSession).recordImpression();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        // Called after the load and the impression, at the end of every onShown run.
        ViewHelper.applyShownProperties(webView, getProperties());
    }

    /**
     * Called when the ad view is displayed; draining shownHandler releases the task queued in
     * load, which posts onShown.
     */
    @Override
    public void adViewShown() {
        log.debug("ad view shown");
        shownHandler.drain();
    }

    class AdJsBridge {

        private AdCallback<Void, Void> closeCallback;
        private AdCallback<Void, Void> installCallback;

        public AdJsBridge(AdCallback<Void, Void> onCloseCallback,
                          AdCallback<Void, Void> onInstallCallback){
            closeCallback = onCloseCallback;
            installCallback = onInstallCallback;
        }

        @JavascriptInterface
        public void onCloseSelected() {
            closeCallback.call(null);
        }

        @JavascriptInterface
        public void onInstallSelected() {
            installCallback.call(null);
        }
    }

}
