/*
 * Turns a JSON schema stream into a map from AdSpec to parsed spec. parse reads the whole stream
 * as UTF-8 and walks each entry under "specs", building its render configs with renderConfig and
 * its string maps with strings, then keys it by specFor of the numeric id. An entry with an
 * extendedRender object becomes an ExtendedAdSpec; any other entry becomes a ParsedAdSpecEntry.
 * JSON errors and bad ids are wrapped in one SchemaParseException, so a single bad entry rejects
 * the whole schema.
 */
package welrenex;

import com.welrenex.android.configuration.AdSpec;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads an in-house schema: {"specs":{"<spec id>":{"priority","count","params":{},"render":{"templateId",
 * "renderUrl","clickUrl","requestParams":{},"responseParams":{}},"extendedRender":{...}}}}.
 */
public class SchemaParser {

	public Map<AdSpec, ParsedAdSpec> parse(InputStream in) throws IOException, SchemaParseException {
		String text = new String(UrlUtils.readBytes(in), StandardCharsets.UTF_8);
		HashMap<AdSpec, ParsedAdSpec> specs = new HashMap<AdSpec, ParsedAdSpec>();
		try {
			JSONObject all = new JSONObject(text).getJSONObject("specs");
			for (Iterator<String> ids = all.keys(); ids.hasNext();) {
				String id = ids.next();
				JSONObject entry = all.getJSONObject(id);
				// A missing priority defaults to 0 and a missing count to 1. render is required,
				// so an entry without it throws JSONException.
				int priority = entry.optInt("priority", 0);
				int count = entry.optInt("count", 1);
				RenderConfig render = renderConfig(entry.getJSONObject("render"));
				Map<String, String> params = strings(entry.optJSONObject("params"));
				JSONObject extended = entry.optJSONObject("extendedRender");
				// For a key like "abc", Integer.parseInt throws NumberFormatException, an
				// IllegalArgumentException, and specFor throws for ids outside 1 to 5; both end in
				// the catch below. Keys "1" and "01" both parse to 1, so whichever the iterator
				// yields later replaces the other.
				specs.put(specFor(Integer.parseInt(id)), extended == null
						? new ParsedAdSpecEntry(priority, count, render, params)
						: new ExtendedAdSpec(priority, count, render, renderConfig(extended), params));
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new SchemaParseException("Invalid schema", e);
		}
		return specs;
	}

	private static RenderConfig renderConfig(JSONObject render) {
		return new RenderConfig(render.optString("templateId"), render.optString("renderUrl"),
				render.optString("clickUrl"), strings(render.optJSONObject("requestParams")),
				strings(render.optJSONObject("responseParams")));
	}

	/**
	 * Copies every key as a string through optString, so non-string values become their string
	 * form. A null object gives an empty map, never null.
	 */
	private static Map<String, String> strings(JSONObject object) {
		Map<String, String> map = new HashMap<String, String>();
		if (object != null) {
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, object.optString(key));
			}
		}
		return map;
	}

	/**
	 * Spec ids shared by schemas and ad configs.
	 */
	public static AdSpec specFor(int id) {
		switch (id) {
		case 1:
			return AdSpec.STATIC_BANNER;
		case 2:
			return AdSpec.STATIC_MED_RECT;
		case 3:
			return AdSpec.STATIC_INTERSTITIAL;
		case 4:
			return AdSpec.VIDEO;
		case 5:
			return AdSpec.VIDEO_TABLET;
		default:
			throw new IllegalArgumentException("Unknown spec id " + id);
		}
	}

}
