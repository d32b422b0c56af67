/*
 * Sets up the app state, activity, context and screen observers once per instance, after requiring
 * a non-null context; isSupported accepts every version.
 */
package welrenex;

import android.content.Context;

public class SdkInitializer {
    private boolean initialized;

    boolean isSupported(String version) {
        return true;
    }

    String getVersion() {
        return "1.2.7-Northwind";
    }

    boolean isInitialized(){
        return initialized;
    }

    void setInitialized(boolean b){
        initialized = b;
    }
    void initialize(Context context) {
        checkContext(context);
        // The flag is set before the observers run, so a repeat call skips them even if one of
        // them threw.
        if(!isInitialized()) {
            setInitialized(true);

            AppStateObserver.getInstance().init(context);
            ActivityObserver.getInstance().init(context);
            ContextStore.init(context);
            ScreenObserver.getInstance().init(context);
        }
    }

    private void checkContext(Context context){
        Guard.notNull(context,"Application Context cannot be null" );
    }
}
