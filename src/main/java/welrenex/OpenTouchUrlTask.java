/*
 * Posted by CompanionTouchListener 100 ms after a tap on the WebView end card. It starts the
 * prepared VIEW intent and, unlike OpenClickUrlTask, reports no app leave.
 */
package welrenex;

import android.content.Intent;

class OpenTouchUrlTask implements Runnable {

	final CompanionTouchListener touchListener;
	final Intent intent;

		OpenTouchUrlTask(final CompanionTouchListener touchListener, final Intent viewIntent) {
			super();
			this.touchListener = touchListener;
			this.intent = viewIntent;
		}
		
		@Override
		public void run() {
			touchListener.showCompanion.completion.monitor.showTask.cacheTask.prepareTask.engine.context.startActivity(intent);
		}
	}
