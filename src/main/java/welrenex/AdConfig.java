package welrenex;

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
	private final Integer specId;
	private final List<Integer> fallbackSpecIds;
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

}
