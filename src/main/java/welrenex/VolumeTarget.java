package welrenex;

/**
 * Hears volume changes as a 0..1 fraction.
 */
public interface VolumeTarget {

	void onVolumeChanged(float volume);

}
