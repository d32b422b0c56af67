package welrenex;

/**
 * Turns a stream volume level into a 0..1 fraction.
 */
public class VolumeListener {

	public float toVolume(int current, int max) {
		return max > 0 ? current / (float) max : 0;
	}

}
