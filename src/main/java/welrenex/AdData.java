package welrenex;

/**
 * The engine's holder of a presenter's load result; ready while a loaded ad waits to be presented.
 */
public class AdData {

	private volatile AdError result;
	private volatile boolean ready;

	public AdError getResult() {
		return result;
	}

	public void setResult(AdError result) {
		this.result = result;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

}
