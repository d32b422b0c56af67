package com.inmobi.ads;

/** Stand-in for the InMobi SDK's InMobiAdRequest: the placement a banner request is for. */
public class InMobiAdRequest {
	final long placementId;

	InMobiAdRequest(long placementId) {
		this.placementId = placementId;
	}

	/** Builds a request for one placement. */
	public static class Builder {
		private final long placementId;

		public Builder(long placementId) {
			this.placementId = placementId;
		}

		public Builder setSlotSize(int width, int height) {
			return this;
		}

		public InMobiAdRequest build() {
			return new InMobiAdRequest(placementId);
		}
	}
}
