/*
 * Wraps an Android view as an AdView; root wraps the top of the view's hierarchy, which is the
 * view itself when it has no parent.
 */
package welrenex;

import android.view.View;

public class ViewAdHolder implements AdView {
	
	private final View view;
	private final DeviceInfo owner;

	public ViewAdHolder(final DeviceInfo owner, final View view) {
	
		this.owner = owner;
		this.view = view;
		
	}

	@Override
	public AdView root() {
	
		final View rootView = view.getRootView();
		
		return new ViewAdHolder(owner, rootView);
		
	}
	
	public View getView() {
		
		return view;
		
	}

	@Override
	public Object nativeView() {
		
		return getView();
		
	}

}
