package welrenex;

import java.util.Map;

/**
 * Checks a source's parsed config parameters before a request.
 */
public class ParamValidator {

	public static boolean isValid(Map<String, String> params) {
		return params != null;
	}

}
