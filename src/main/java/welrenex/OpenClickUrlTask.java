/*
 * Posted by ClickHandler 100 ms after a video click. It starts the prepared VIEW intent, then
 * tells the engine's AppLeaveListener that the user left the app.
 */
package welrenex;

import android.content.Intent;

class OpenClickUrlTask implements Runnable {

	final ClickHandler clickHandler;
	final Intent intent;

	OpenClickUrlTask(final ClickHandler clickHandler, final Intent viewIntent) {
		super();
		this.clickHandler = clickHandler;
		this.intent = viewIntent;
	}

	@Override
	public void run() {
		clickHandler.cacheTask.prepareTask.engine.context.startActivity(intent);
		clickHandler.cacheTask.prepareTask.engine.listener.onLeftApplication();
	}
}
