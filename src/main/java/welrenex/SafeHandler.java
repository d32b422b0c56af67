/*
 * Handler that logs and drops any Throwable raised while handling a message, so a failing posted
 * task does not crash the looper thread.
 */
package welrenex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class SafeHandler extends Handler {

	private static final LogcatLogger log = LoggerFactory.getLogger(SafeHandler.class);
	
	public SafeHandler(Looper looper) {
		
		super(looper);
		
	}
	
	public SafeHandler() {
		
		
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		try {
			
			super.handleMessage(msg);
			
		} catch(Throwable t) {
			
			log.error("ERROR:", t);
						
		} 
		
	}
	
	/**
	 * Posted Runnables run through dispatchMessage, so this catch covers post as well as
	 * handleMessage.
	 */
	@Override
	public void dispatchMessage(Message msg) {
		
		try {
			
			super.dispatchMessage(msg);
		
		} catch(Throwable t) {
			
			log.error("ERROR:", t);

		} 

		
	}
	

}
