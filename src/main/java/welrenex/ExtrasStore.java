package welrenex;

/**
 * Extras an AdSession keeps (compile-only).
 */
public interface ExtrasStore<K, V> {
}
