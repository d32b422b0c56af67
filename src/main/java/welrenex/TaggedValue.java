/*
 * Immutable pairing of a string value with an enabled flag; only code in this package can
 * construct one.
 */
package welrenex;

public class TaggedValue {
    private final String value;
    private final boolean enabled;
        
    TaggedValue(final String value, final boolean enabled) {
        
        this.value = value;
        this.enabled = enabled;
        
    }
    
    public String getValue() {
        
        return value;
        
    }
    
    public boolean isEnabled() {
        
        return enabled;
        
    }
    
}
