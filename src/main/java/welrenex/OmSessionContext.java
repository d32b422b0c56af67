/*
 * Describes what a session measures, in one of two forms: createHtml keeps a WebView and an empty
 * verification list, while create keeps a verification list and no WebView. Both forms need a
 * partner, checked in the constructor. toString tells the forms apart by whether webView is set.
 */
package welrenex;

import android.webkit.WebView;

import java.util.Collections;
import java.util.List;

/**
 * What a measurement session measures: an HTML ad's WebView, or a native ad with its verifications.
 */
public class OmSessionContext {

	final String partner;
	final WebView webView;
	final List<AdVerification> verifications;
	final String customReferenceData;

	private OmSessionContext(String partner, WebView webView, List<AdVerification> verifications, String customReferenceData) {
		if (partner == null) {
			throw new IllegalArgumentException("No partner");
		}
		this.partner = partner;
		this.webView = webView;
		this.verifications = verifications;
		this.customReferenceData = customReferenceData;
	}

	public static OmSessionContext createHtml(String partner, WebView webView, String customReferenceData) {
		if (webView == null) {
			throw new IllegalArgumentException("No WebView");
		}
		return new OmSessionContext(partner, webView, Collections.<AdVerification>emptyList(), customReferenceData);
	}

	/**
	 * partnerName is accepted but not stored.
	 */
	public static OmSessionContext create(String partner, String partnerName, List<AdVerification> verifications, String customReferenceData) {
		if (verifications == null) {
			throw new IllegalArgumentException("No verifications");
		}
		return new OmSessionContext(partner, null, verifications, customReferenceData);
	}

	@Override
	public String toString() {
		// For partner "p" with a WebView this gives "p html"; otherwise it gives "p native"
		// followed by the verification list.
		return partner + (webView != null ? " html" : " native " + verifications);
	}

}
