/*
 * An immutable description of one ad source, built from a placement's JSON by parseGroups and read
 * by the waterfall through getters. The fallback list is stored as passed, not copied.
 */
package welrenex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad source of a placement: its network, tier, weight, chances, parameter string and spec ids.
 */
public class AdConfig {

	private final String name;
	private final String network;
	private final int priority;
	private final int weight;
	private final int firstChance;
	private final int secondChance;
	private final String parameters;
	/**
	 * Null when the JSON has no "spec".
	 */
	private final Integer specId;
	private final List<Integer> fallbackSpecIds;
	/**
	 * Null when the JSON has no "schemaUrl".
	 */
	private final String schemaUrl;

	public AdConfig(String name, String network, int priority, int weight, int firstChance, int secondChance,
			String parameters, Integer specId, List<Integer> fallbackSpecIds, String schemaUrl) {
		this.name = name;
		this.network = network;
		this.priority = priority;
		this.weight = weight;
		this.firstChance = firstChance;
		this.secondChance = secondChance;
		this.parameters = parameters;
		this.specId = specId;
		this.fallbackSpecIds = fallbackSpecIds;
		this.schemaUrl = schemaUrl;
	}

	public String getName() {
		return name;
	}

	public String getNetwork() {
		return network;
	}

	public int getPriority() {
		return priority;
	}

	public int getWeight() {
		return weight;
	}

	public int getFirstChance() {
		return firstChance;
	}

	public int getSecondChance() {
		return secondChance;
	}

	/**
	 * The source's "KEY=VALUE;KEY=VALUE" string.
	 */
	public String getParameters() {
		return parameters;
	}

	public Integer getSpecId() {
		return specId;
	}

	public List<Integer> getFallbackSpecIds() {
		return fallbackSpecIds;
	}

	public String getSchemaUrl() {
		return schemaUrl;
	}

	/**
	 * The ad sources of a placement config: {"id":..,"groups":[{"name","network","priority","weight",
	 * "firstChance","secondChance","spec","fallbackSpecs":[..],"params":"K=V;K=V","schemaUrl"}]}.
	 * Chances default to 100.
	 */
	public static List<AdConfig> parseGroups(String json) throws JSONException {
		// A missing "groups" array, or a group without "name" or "network", throws JSONException
		// and fails the whole parse.
		JSONArray groups = new JSONObject(json).getJSONArray("groups");
		List<AdConfig> configs = new ArrayList<AdConfig>();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject g = groups.getJSONObject(i);
			List<Integer> fallbacks = new ArrayList<Integer>();
			// An absent "fallbackSpecs" leaves the list empty, and a non-integer entry throws.
			JSONArray fb = g.optJSONArray("fallbackSpecs");
			for (int j = 0; fb != null && j < fb.length(); j++) {
				fallbacks.add(fb.getInt(j));
			}
			// For example, {"name":"a","network":"n"} gives priority 0, weight 0, both chances
			// 100, params "", spec null, no fallbacks and schemaUrl null.
			configs.add(new AdConfig(g.getString("name"), g.getString("network"), g.optInt("priority"), g.optInt("weight"),
					g.optInt("firstChance", 100), g.optInt("secondChance", 100), g.optString("params", ""),
					g.has("spec") ? Integer.valueOf(g.getInt("spec")) : null, fallbacks, g.optString("schemaUrl", null)));
		}
		return configs;
	}

}
