package com.welrenex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.welrenex.activities.InterstitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import welrenex.ResourceIds;
import welrenex.TestAds;
import welrenex.stub.StubAdServer;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server, which serves the example
 * placements in example/server; the interstitial is closed with its exit button, then it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StubAdServer server = new StubAdServer(new File("example/server"));
		// What a host app puts in its manifest as meta-data.
		Bundle metaData = new Bundle();
		metaData.putString("com.welrenex.CONFIG_URL", server.url("placements/{placementId}.json"));
		app.getApplicationInfo().metaData = metaData;

		ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
		if (TestAds.await(() -> shadowOf(app).peekNextStartedActivity() != null, 20000)) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			InterstitialActivity shown = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
			TestAds.await(() -> false, 2000);
			shown.findViewById(ResourceIds.EXIT).performClick();
		}
		TestAds.await(() -> false, 1000);
		host.pause().stop().destroy();
		server.stop();
	}

}
