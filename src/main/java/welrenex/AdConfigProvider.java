package welrenex;

/**
 * Source of a placement's ad configs, as the waterfall is handed it.
 */
public interface AdConfigProvider {
}
