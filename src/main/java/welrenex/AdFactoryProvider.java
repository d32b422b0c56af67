/*
 * Supplies the ad factory used to build ad responses.
 */
package welrenex;

public interface AdFactoryProvider {

	AdFactory getAdFactory();
	
}
