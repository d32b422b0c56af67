/*
 * Wraps the script in a script tag and splices it right after the first head tag, else after the
 * first html tag, else in front of the whole document.
 */
package welrenex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts the measurement script into an HTML ad: after <head>, else after <html>, else in front.
 */
public class OmScriptInjector {

	/**
	 * The optional group needs whitespace after the name, so "<header>" is not taken for a head
	 * tag; case is ignored.
	 */
	private static final Pattern HEAD = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
	private static final Pattern HTML = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

	public static String inject(String script, String html) {
		if (script == null || script.isEmpty() || html == null || html.isEmpty()) {
			throw new IllegalArgumentException("No script or HTML");
		}
		String tag = "<script type=\"text/javascript\">" + script + "</script>";
		Matcher m = HEAD.matcher(html);
		if (!m.find()) {
			m = HTML.matcher(html);
			if (!m.find()) {
				return tag + html;
			}
		}
		// For "<html><body>x" with no head, m.end() is 6, so the tag lands between "<html>" and
		// "<body>".
		return html.substring(0, m.end()) + tag + html.substring(m.end());
	}

}
