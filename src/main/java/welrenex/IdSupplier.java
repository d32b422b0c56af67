package welrenex;

/**
 * Names the request an advertising-id fetch is made for (log label).
 */
public interface IdSupplier {

	Object getValue();

}
