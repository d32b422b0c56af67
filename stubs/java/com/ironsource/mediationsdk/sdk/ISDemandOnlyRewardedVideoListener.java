package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

/** Stand-in for the IronSource SDK's ISDemandOnlyRewardedVideoListener; each callback names the instance. */
public interface ISDemandOnlyRewardedVideoListener {
	void onRewardedVideoAdLoadSuccess(String instanceId);
	void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError error);
	void onRewardedVideoAdOpened(String instanceId);
	void onRewardedVideoAdShowFailed(String instanceId, IronSourceError error);
	void onRewardedVideoAdClicked(String instanceId);
	void onRewardedVideoAdRewarded(String instanceId);
	void onRewardedVideoAdClosed(String instanceId);
}
