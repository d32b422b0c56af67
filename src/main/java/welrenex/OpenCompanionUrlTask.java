/*
 * Posted by CompanionClickListener 100 ms after a click on the end-card image. It only starts the
 * prepared VIEW intent and, unlike OpenClickUrlTask, does not call onLeftApplication.
 */
package welrenex;

import android.content.Intent;

class OpenCompanionUrlTask implements Runnable {

	final CompanionClickListener clickListener;
	final Intent intent;

		OpenCompanionUrlTask(final CompanionClickListener clickListener, final Intent viewIntent) {
			super();
			this.clickListener = clickListener;
			this.intent = viewIntent;
		}

		@Override
		public void run() {
			clickListener.loadImage.showCompanion.completion.monitor.showTask.cacheTask.prepareTask.engine.context.startActivity(intent);
		}
	}
