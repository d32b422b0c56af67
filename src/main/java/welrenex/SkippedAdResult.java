/*
 * Returned by AdWaterfallLoader when a group's chance roll skips the load.
 */
package welrenex;

public class SkippedAdResult extends AdError {

}
