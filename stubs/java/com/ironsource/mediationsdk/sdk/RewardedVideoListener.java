package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;

/** Stand-in for the IronSource SDK's RewardedVideoListener: availability true = loaded, false = load failed. */
public interface RewardedVideoListener {
	void onRewardedVideoAvailabilityChanged(boolean available);
	void onRewardedVideoAdOpened();
	void onRewardedVideoAdShowFailed(IronSourceError error);
	void onRewardedVideoAdClicked(Placement placement);
	void onRewardedVideoAdRewarded(Placement placement);
	void onRewardedVideoAdClosed();
}
