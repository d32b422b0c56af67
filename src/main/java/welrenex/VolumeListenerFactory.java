/*
 * Returns a new VolumeListener on each call and keeps no state.
 */
package welrenex;

public class VolumeListenerFactory {

    public VolumeListener createListener(){
        return new VolumeListener();
    }

}
