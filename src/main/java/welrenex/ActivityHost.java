package welrenex;

/**
 * {@link ActivityHolder} under the name a first-commit call uses.
 */
public class ActivityHost extends ActivityHolder {
}
