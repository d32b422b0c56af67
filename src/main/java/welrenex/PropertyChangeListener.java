/*
 * Receives a key together with its new value and its previous value.
 */
package welrenex;

public interface PropertyChangeListener {

	public void onPropertyChanged(String key, String newValue, String oldValue);
	
}
