package net.calromex.ipc.wel;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows for the Robolectric host: the empty ones replace Robolectric's recording shadows so the
 * real tab and activity-group code runs, and the sandbox check answers false at SDK 35.
 */
public class HostShadows {

	/**
	 * Answers false for every intent, so no activity start is routed as a sandbox activity from
	 * SDK 34 on.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
			isInAndroidSdk = false, minSdk = 34)
	public static class SdkSandboxAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** Robolectric's getParent() forgets the group that embeds an activity; the real field holds it. */
	@Implements(Activity.class)
	public static class ActivityShadow extends ShadowActivity {
		@RealObject
		Activity activity;

		@Override
		@Implementation
		protected Activity getParent() {
			// Reads the framework's own field, which for an activity embedded in an ActivityGroup
			// holds that group.
			return ReflectionHelpers.getField(activity, "mParent");
		}
	}

	/**
	 * These bodies are empty on purpose, so the framework's own code runs for tabs and groups.
	 */
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}
}
