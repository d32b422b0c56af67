/*
 * Carries Android layout parameters as an ad layout value; ViewAdContainer casts back to this type
 * to read them.
 */
package welrenex;

import android.view.ViewGroup;

public class LayoutParamsHolder implements AdLayoutParams {
	
	private final ViewGroup.LayoutParams layoutParams;

	public LayoutParamsHolder(final ViewGroup.LayoutParams layoutParams) {
		
		this.layoutParams = layoutParams;
		
	}
	
	public ViewGroup.LayoutParams getLayoutParams() {
		
		return layoutParams;
		
	}

}
