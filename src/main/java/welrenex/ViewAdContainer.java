/*
 * Places an ad's Android view into a ViewGroup, using the supplied layout params when present and
 * the group's defaults otherwise. It also wraps the group's root view as an AdView.
 */
package welrenex;

import android.view.View;
import android.view.ViewGroup;

public class ViewAdContainer implements AdContainer {

	private static final LogcatLogger log = LoggerFactory.getLogger(ViewAdContainer.class);
	private final ViewGroup container;
	private final DeviceInfo owner;

	public ViewAdContainer(final DeviceInfo owner, final ViewGroup container) {
		
		this.owner = owner;
		this.container = container;
	}

	@Override
	public void addAdView(final AdView adOrig, final AdLayoutParams layoutParamsOrig) {
	
		log.debug("welrenexView " + adOrig + " params " + layoutParamsOrig);
		// The ad must be a ViewAdHolder and any params a LayoutParamsHolder; other implementations
		// throw ClassCastException.
		final ViewAdHolder adHolder = (ViewAdHolder) adOrig;
		final View ad = adHolder.getView();
		
		// A missing holder and a holder with null params both fall through to addView without
		// params.
		if (layoutParamsOrig == null) {
			
			log.debug("was null");
			container.addView(ad);
			
		} else {
			
			log.debug("1");
			final LayoutParamsHolder holder = (LayoutParamsHolder) layoutParamsOrig;
			log.debug("2");
			final ViewGroup.LayoutParams layoutParams = holder.getLayoutParams();
			
			if (layoutParams == null) {
				
				log.debug("3");
				container.addView(ad);

			} else {
				log.debug("4");
				container.addView(ad, layoutParams);
				
			}
		}
		
	}

	@Override
	public AdView containerRoot() {

		final View rootView = container.getRootView();
		
		return new ViewAdHolder(owner, rootView);
		
	}

	@Override
	public Object nativeContainer() {
		
		return container;
		
	}

}
