package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.util.Map;

/**
 * Stand-in for the InMobi SDK's InMobiBanner: an empty view. load() and requestAd() answer on the
 * main looper; a positive placement id fills, any other fails with NO_FILL.
 */
public class InMobiBanner extends RelativeLayout {
	/** Banner load and show events. */
	public interface BannerAdListener {
		void onAdLoadSucceeded(InMobiBanner banner);
		void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);
		void onAdDisplayed(InMobiBanner banner);
		void onAdDismissed(InMobiBanner banner);
		void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);
		void onUserLeftApplication(InMobiBanner banner);
		void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
	}

	/** The answer to requestAd: a banner when the status is NO_ERROR, else null. */
	public interface BannerAdRequestListener {
		void onAdRequestCompleted(InMobiAdRequestStatus status, InMobiBanner banner);
	}

	private final long placementId;
	private volatile BannerAdListener listener;

	public InMobiBanner(Context context, long placementId) {
		super(context);
		this.placementId = placementId;
	}

	public void setExtras(Map<Object, Object> extras) {}

	public void setListener(BannerAdListener listener) {
		this.listener = listener;
	}

	public void setEnableAutoRefresh(boolean enabled) {}

	public void setBannerSize(int width, int height) {}

	public void load() {
		final InMobiAdRequestStatus status = InMobiAdRequestStatus.of(placementId);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_ERROR) listener.onAdLoadSucceeded(this);
			else listener.onAdLoadFailed(this, status);
		});
	}

	public static void requestAd(final Context context, final InMobiAdRequest request, final BannerAdRequestListener listener) {
		final InMobiAdRequestStatus status = context == null
				? new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "no context")
				: InMobiAdRequestStatus.of(request.placementId);
		new Handler(Looper.getMainLooper()).post(() -> listener.onAdRequestCompleted(status,
				status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_ERROR ? new InMobiBanner(context, request.placementId) : null));
	}
}
