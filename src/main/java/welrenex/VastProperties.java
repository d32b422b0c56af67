/*
 * Immutable value built only through create. toString gives a line such as "skip 5.0 s, skippable
 * true, " followed by the position's own text.
 */
package welrenex;

/**
 * A measured video's skip offset (seconds), skippability and position.
 */
public class VastProperties {

	final float skipOffset;
	final boolean skippable;
	final Position position;

	private VastProperties(float skipOffset, boolean skippable, Position position) {
		this.skipOffset = skipOffset;
		this.skippable = skippable;
		this.position = position;
	}

	public static VastProperties create(float skipOffset, boolean skippable, Position position) {
		return new VastProperties(skipOffset, skippable, position);
	}

	@Override
	public String toString() {
		return "skip " + skipOffset + " s, skippable " + skippable + ", " + position;
	}

}
