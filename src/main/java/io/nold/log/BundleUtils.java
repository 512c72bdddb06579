package io.nold.log;

import android.content.Context;

/**
 * The base of the app's helper class: HelperUtils' Bundle, view and logging helpers plus the few
 * that the app names only here.
 */
public class BundleUtils extends HelperUtils {

	/**
	 * Logging is a no-op in this build (see LogHelper), so there is no level to apply.
	 */
	public static void configure(Context context, int logLevel) {
	}

	/**
	 * Whether clazz is one of the given page classes.
	 */
	public static boolean checkPageClasses(Class<?> clazz, Class<?>... pages) {
		return containsAny(clazz, (Object[]) pages);
	}
}
