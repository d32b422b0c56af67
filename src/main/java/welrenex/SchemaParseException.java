package welrenex;

/**
 * A schema that is not valid JSON or not in the expected form.
 */
public class SchemaParseException extends Exception {

	public SchemaParseException(String message, Throwable cause) {
		super(message, cause);
	}

}
