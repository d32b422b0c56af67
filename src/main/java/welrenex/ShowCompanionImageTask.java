/*
 * Runs on the main thread with the decoded end-card bitmap. It builds a black-backed, fit-centre
 * ImageView that uses the companion click listener, then replaces everything in the ad layout with
 * the end-card layout holding this image. It is the image counterpart of the WebView branch in
 * ShowCompanionTask and uses the same clear, add and update steps on the same two layouts.
 */
package welrenex;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

class ShowCompanionImageTask implements Runnable {

	final LoadCompanionImageTask loadImage;
	final Bitmap bitmap;
	final android.view.View.OnClickListener clickListener;

		ShowCompanionImageTask(final LoadCompanionImageTask loadImage,
				final Bitmap bitmap,
				final android.view.View.OnClickListener clickListener) {
			super();
			this.loadImage = loadImage;
			this.bitmap = bitmap;
			this.clickListener = clickListener;
		}

		@Override
		public void run() {
			
			UrlVideoRenderEngine.LOG.debug("vastCompanionAd COMPANION_AD_IMAGE = true 2");
			android.widget.ImageView imageView = new ImageView(loadImage.showCompanion.completion.monitor.showTask.cacheTask.prepareTask.engine.context);
			// A null bitmap from an undecodable download leaves an empty view on a black
			// background.
			imageView.setImageBitmap(bitmap);
			
			imageView.setBackgroundColor(Color.BLACK);
			
			// Together with FIT_CENTER, this keeps the image's aspect ratio while scaling it into
			// the view.
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
	        imageView.setOnClickListener(clickListener);
	        
	        android.view.ViewGroup.LayoutParams sizeParams;
	        // Only the width key is checked for presence. A missing or non-numeric height makes
	        // parseInt throw, and the catch falls back to full width and wrapped height. For
	        // example, width "300" and height "250" give 300 by 250 pixels.
	        if (null != loadImage.showCompanion.completion.monitor.showTask.cacheTask.prepareTask.engine.getProperties().get("COMPANION_AD_SIZE_WIDTH"))
	        {
	        	try
	        	{
	        		int compWidth = Integer.parseInt(loadImage.showCompanion.completion.monitor.showTask.cacheTask.prepareTask.engine.getProperties().get("COMPANION_AD_SIZE_WIDTH"));
		            int compHeight = Integer.parseInt(loadImage.showCompanion.completion.monitor.showTask.cacheTask.prepareTask.engine.getProperties().get("COMPANION_AD_SIZE_HEIGHT"));
		            
		            sizeParams =  new android.view.ViewGroup.LayoutParams(compWidth, compHeight);
	        	}
	        	catch(Exception e)
	        	{
	        		sizeParams =  new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	        	}
	        }
	        else
	        {
	        	sizeParams =  new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	        }
	        
	        imageView.setLayoutParams(sizeParams);
			
	        final android.widget.RelativeLayout.LayoutParams fillParams = new android.widget.RelativeLayout.LayoutParams(
	        		android.widget.RelativeLayout.LayoutParams.FILL_PARENT, android.widget.RelativeLayout.LayoutParams.FILL_PARENT);
	        
			// This must run before the end-card layout is added, or it would remove that layout
			// too; it also drops the video, backdrop and spinner.
			loadImage.showCompanion.completion.monitor.showTask.cacheTask.prepareTask.layout.removeAllViews();
			
	        loadImage.showCompanion.completion.monitor.showTask.cacheTask.layout.addView(imageView, fillParams);
			// The end-card layout goes into the ad layout, and updateViewLayout reapplies the
			// centred WRAP_CONTENT params from PrepareVideoTask, keeping the end card centred.
			loadImage.showCompanion.completion.monitor.showTask.cacheTask.prepareTask.layout.addView(loadImage.showCompanion.completion.monitor.showTask.cacheTask.layout);
			loadImage.showCompanion.completion.monitor.showTask.cacheTask.prepareTask.layout.updateViewLayout(loadImage.showCompanion.completion.monitor.showTask.cacheTask.layout,
					loadImage.showCompanion.completion.monitor.showTask.cacheTask.params);
			
			imageView.bringToFront();
			
			
		}
	}
