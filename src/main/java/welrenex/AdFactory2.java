package welrenex;

public class AdFactory2 {

    /**
     * Returns a new VolumeListener on every call; nothing is cached.
     */
    public VolumeListener createAd(){
        return new VolumeListener();
    }

}
