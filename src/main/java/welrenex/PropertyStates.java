/*
 * Keeps a private copy of string properties and tells listeners about changes, all under the
 * object's lock. setProperty reports the new and old value, with null as the old value for a new
 * key. addListener first registers the listener, then replays every current entry with null as the
 * old value.
 */
package welrenex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PropertyStates {
	
	private final Map<String, String> properties;
	private Set<PropertyChangeListener> listeners = new HashSet<PropertyChangeListener>();
	
	public PropertyStates(Map<String, String> properties) {
		
		this.properties = new HashMap<String, String>(properties);
		
	}
	
	public synchronized void setProperty(String key, String newValue) {
		
		String oldValue = properties.get(key);
		
		properties.put(key, newValue);
		
		for (PropertyChangeListener listener: listeners) {
			
			// Listeners run synchronously while the lock is held.
			listener.onPropertyChanged(key, newValue, oldValue);
			
		}
		
	}
	
	public synchronized void addListener(PropertyChangeListener listener) {
		
		listeners.add(listener);
		
		for (Map.Entry<String, String> entry: properties.entrySet()) {
			
			listener.onPropertyChanged(entry.getKey(), entry.getValue(), null);
			
		}
		
	}
	
	public synchronized String getProperty(String key) {
		
		return properties.get(key);
		
	}
	
	public synchronized Map<String, String> getProperties() {
		
		return new HashMap<String, String>(properties);
		
	}

}
