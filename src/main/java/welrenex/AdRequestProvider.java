/*
 * Exposes the source from which the current ad configuration is read.
 */
package welrenex;

public interface AdRequestProvider {
	
	ValueSource<AdConfig> getRequests();

}
