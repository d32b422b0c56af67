package welrenex;

/**
 * Notified when a schema ad render completes; SchemaAdLoader calls it at most once per render.
 */
public interface CompletionListener {
	void onComplete();
}
