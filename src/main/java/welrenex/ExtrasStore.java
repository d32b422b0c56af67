package welrenex;

/**
 * Extras an AdSession keeps.
 */
public interface ExtrasStore<K, V> {
}
