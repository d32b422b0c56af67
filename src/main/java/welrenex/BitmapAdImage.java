/*
 * Wraps a BitmapDrawable as an ad image and returns it unchanged.
 */
package welrenex;

import android.graphics.drawable.BitmapDrawable;

public class BitmapAdImage implements AdImage {
	
	private final BitmapDrawable drawable;

	public BitmapAdImage(final BitmapDrawable drawable) {
		
		this.drawable = drawable;
		
	}
	
	public BitmapDrawable getDrawable() {
		
		return drawable;
		
	}

}
