package sdk.core.hooks;

import android.app.Activity;

/**
 * Stand-in for an outside SDK's activity hooks, which no registry serves.
 * The game calls these at the start and the end of its activity; the stand-in does nothing.
 */
public final class ActivityHooks {
	public static void onActivityCreate(Activity activity) {
	}

	public static void onActivityDestroy(Activity activity) {
	}
}
