package com.inmobi.ads;

/** Stand-in for the InMobi SDK's InMobiAdRequestStatus: the outcome of a request. */
public class InMobiAdRequestStatus {
	public enum StatusCode { NO_ERROR, NO_FILL }

	private final StatusCode code;
	private final String message;

	InMobiAdRequestStatus(StatusCode code, String message) {
		this.code = code;
		this.message = message;
	}

	/** The status a request for this placement gets: a positive placement id fills. */
	static InMobiAdRequestStatus of(long placementId) {
		return placementId > 0 ? new InMobiAdRequestStatus(StatusCode.NO_ERROR, "placement " + placementId)
				: new InMobiAdRequestStatus(StatusCode.NO_FILL, "invalid placement " + placementId);
	}

	public StatusCode getStatusCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
