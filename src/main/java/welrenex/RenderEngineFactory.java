/*
 * Returns a render engine that merges properties, chooses a renderer by the parsed spec's
 * templateId and hands back a RendererRelay wrapping it, so the renderer's events reach the caller
 * through the relay and also complete the RenderCallback. The spec and renderContext given to
 * create are not used; only the spec given to render is.
 */
package welrenex;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Picks the renderer by the spec's render templateId: "video" (UrlVideoRenderEngine, renderUrl and
 * clickUrl become URL_PROPERTY and CLICK_URL_PROPERTY), "html" (HtmlAdView, clickUrl becomes
 * CLICK_PROPERTY) or "vast" (VastAdPlayer). Its properties are the extra params, then the spec's
 * params and render request/response params.
 */
public class RenderEngineFactory {

	public static AdRenderEngine create(final DeviceInfo deviceInfo, ParsedAdSpec spec, RenderContext renderContext,
			final Map<String, String> extraParams, final ExecutorService executor) {
		return new AdRenderEngine() {
			@Override
			public BaseAdRenderer render(ParsedAdSpec parsed, RenderCallback callback) throws AdException {
				ParsedAdSpecEntry entry = (ParsedAdSpecEntry) parsed;
				RenderConfig config = entry.getSpec();
				// Later putAll calls win: response params override request params, which override
				// spec params, which override the extra params. With extra A=1 and response A=2, A
				// ends as 2.
				Map<String, String> props = new HashMap<String, String>(extraParams);
				props.putAll(entry.getParams());
				props.putAll(config.getRequestParams());
				props.putAll(config.getResponseParams());
				Context context = ContextHolder.of(deviceInfo).getContext();
				// The relay is made before the renderer because each renderer takes it as its
				// listener.
				RendererRelay relay = new RendererRelay(props, callback);
				try {
					if ("video".equals(config.getTemplateId())) {
						// Null or empty URLs are skipped, so an earlier property under the same
						// key stays.
						putIfSet(props, "URL_PROPERTY", config.getRenderUrl());
						putIfSet(props, "CLICK_URL_PROPERTY", config.getClickUrl());
						relay.inner = new UrlVideoRenderEngine(context, deviceInfo, props, relay, executor);
					} else if ("html".equals(config.getTemplateId())) {
						putIfSet(props, "CLICK_PROPERTY", config.getClickUrl());
						relay.inner = new HtmlAdView(context, deviceInfo, props, relay, executor);
					} else if ("vast".equals(config.getTemplateId())) {
						relay.inner = new VastAdPlayer(context, deviceInfo, props, relay, executor);
					} else {
						throw new AdException("Unknown templateId " + config.getTemplateId());
					}
				} catch (Exception e) {
					// Any failure, the unknown templateId included, cancels the callback before
					// throwing; errors that are not AdException are wrapped with their cause.
					callback.onCancel();
					throw e instanceof AdException ? (AdException) e : new AdException("Cannot render", e);
				}
				return relay;
			}
		};
	}

	private static void putIfSet(Map<String, String> props, String key, String value) {
		if (value != null && !value.isEmpty()) {
			props.put(key, value);
		}
	}

}
