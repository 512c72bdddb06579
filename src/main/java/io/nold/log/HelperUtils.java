/*
 * Static helpers for Android code: typed reads from one or two Bundles with defaults, bulk
 * operations on views that skip null entries, dialog and task shutdown, debug logging through
 * Log.d, dp-to-pixel conversion and an MD5 hex digest. Every typed Bundle getter funnels through
 * getValue and then readValue, which picks the Bundle accessor by comparing the requested Type
 * with a fixed set of classes and throws for any other type.
 */
package io.nold.log;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class HelperUtils {
	private static final String tag = HelperUtils.class.getSimpleName();
	public static int dpToPx(Context context, int dp) {
		// Rounds up, so a fractional result still claims a whole pixel; for example, 1 dp at
		// density 1.5 gives 1.5 and returns 2.
		return (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
                .getDisplayMetrics()));
	}

	public static int getInt(Bundle arguments, Bundle savedInstanceState, String key, int $default) {
		// Integer reads unbox $default inside readValue, so the boxed default passed here is
		// always non-null.
		return getValue(arguments, savedInstanceState, key, $default, Integer.class);
	}

	public static int getInt(Bundle arguments, String key, int $default) {
		return getValue(arguments, key, $default, Integer.class);
	}

	public static int toInt(boolean value) {
		return value ? 1 : 0;
	}

	public static long getLong(Bundle arguments, Bundle savedInstanceState, String key, long $default) {
		return getValue(arguments, savedInstanceState, key, $default, Long.class);
	}

	public static long getLong(Bundle arguments, String key, long $default) {
		return getValue(arguments, key, $default, Long.class);
	}

	public static Bundle getExtras(Intent intent) {
		return intent != null ? intent.getExtras() : null;
	}

	public static Bundle getBundle(Bundle arguments, Bundle savedInstanceState, String key, Bundle $default) {
		return getValue(arguments, savedInstanceState, key, $default, Bundle.class);
	}

	public static Parcelable getParcelable(Bundle arguments, Bundle savedInstanceState, String key, Parcelable $default) {
		return getValue(arguments, savedInstanceState, key, $default, Parcelable.class);
	}

	public static Parcelable getParcelable(Bundle savedInstanceState, String key, Parcelable $default) {
		return getValue(savedInstanceState, key, $default, Parcelable.class);
	}

	public static <E extends View> E findView(View container, int view) {
		return container.findViewById(view);
	}

	public static Toast makeToast(Context context, String text) {
		return Toast.makeText(context, text, Toast.LENGTH_SHORT);
	}

	public static Serializable getSerializable(Bundle arguments, Bundle savedInstanceState, String key,
			Serializable $default) {
		return getValue(arguments, savedInstanceState, key, $default, Serializable.class);
	}

	public static Serializable getSerializable(Bundle arguments, String key, Serializable $default) {
		return getValue(arguments, key, $default, Serializable.class);
	}

	/**
	 * Reads arguments first and then lets savedInstanceState override. For example, key 3 in
	 * arguments and 7 in the saved bundle yields 7, while a key only in arguments keeps 3. A null
	 * from both falls back to $default.
	 */
	public static <E> E getValue(Bundle arguments, Bundle savedInstanceState, String key, E $default, Type type) {
		E value = getValue(arguments, key, $default, type);
		value = getValue(savedInstanceState, key, value, type);

		return value != null ? value : $default;
	}

	/**
	 * A null bundle returns $default without reading; otherwise the lookup and fallback rules of
	 * readValue apply.
	 */
	public static <E> E getValue(Bundle extras, String key, E $default, Type type) {
		if (extras != null) {
			return readValue(extras, key, $default, type);
		}
		return $default;
	}

	public static String getAndroidId(Context context) {
		String id = null;
		try {
			// Any exception from the content resolver lookup is swallowed, and the method then
			// returns null.
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception ignored) {}
		return id;
	}

	public static String getString(Bundle arguments, Bundle savedInstanceState, String key, String $default) {
		return getValue(arguments, savedInstanceState, key, $default, String.class);
	}

	public static String getString(Bundle savedInstanceState, String key, String $default) {
		return getValue(savedInstanceState, key, $default, String.class);
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<ArrayList<Integer>> getNestedIntList(Bundle savedInstanceState, String key,
			ArrayList<ArrayList<Integer>> $default) {
		// With a non-null bundle the stored value is returned as is, which is null when the key is
		// absent; $default is used only when the bundle itself is null.
		if (savedInstanceState != null) {
			return (ArrayList<ArrayList<Integer>>) savedInstanceState.getSerializable(key);
		}
		return $default;
	}

	public static void setVisibilityAll(int visibility, View... views) {
		for (View v : views) {
			if (v != null) {
				v.setVisibility(visibility);
			}
		}
	}

	public static void dismissDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Cancellation with interrupt runs on a new thread and only for tasks not yet finished;
	 * exceptions from cancel are printed and dropped.
	 */
	public static void cancelTask(final AsyncTask task) {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						task.cancel(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	public static void setClickListenerAll(View.OnClickListener listener, View... views) {
		for (View view : views) {
			if (view != null) {
				view.setOnClickListener(listener);
			}
		}
	}

	public static void logClassFormat(Class clazz, String text, Object... args) {
		logFormat(clazz.getSimpleName(), text, args);
	}

	public static void logFormat(String tag, String text, Object... args) {
		// The text is a String.format pattern, so a literal percent sign must be written as %%.
		logDebug(tag, String.format(text, args));
	}

	public static void setEnabledAll(boolean enabled, View... views) {
		if (views != null) {
			for (View view : views) {
				if (view != null) {
					view.setEnabled(enabled);
				}
			}
		}
	}

	public static void setErrorEnabledAll(boolean enabled, TextInputLayout... views) {
		if (views != null) {
			for (TextInputLayout view : views) {
				if (view != null) {
					view.setErrorEnabled(enabled);
				}
			}
		}
	}

	public static boolean getBoolean(Bundle arguments, Bundle savedInstanceState, String key, boolean $default) {
		return getValue(arguments, savedInstanceState, key, $default, Boolean.class);
	}

	public static boolean getBoolean(Bundle arguments, String key, boolean $default) {
		return getValue(arguments, key, $default, Boolean.class);
	}

	/**
	 * Calls equals on action, so action must be non-null; with no possibles it returns false.
	 */
	public static boolean containsAny(Object action, Object... possibles) {
		for (Object possible : possibles) {
			if (action.equals(possible)) {
				return true;
			}
		}
		return false;
	}

	public static Parcelable[] getParcelableArray(Bundle arguments, Bundle savedInstanceState, String key,
			Parcelable[] $default) {
		return getValue(arguments, savedInstanceState, key, $default, Parcelable[].class);
	}

	public static Parcelable[] getParcelableArray(Bundle arguments, String key, Parcelable[] $default) {
		return getValue(arguments, key, $default, Parcelable[].class);
	}

	/**
	 * Matches type by exact equality, so a subclass or interface other than those listed throws
	 * IllegalArgumentException. For boxed primitives the Bundle's own default handles a missing
	 * key, while object and array types substitute $default when the Bundle returns null.
	 */
	public static <E> E readValue(Bundle extras, String key, E $default, Type type) {
		if (type.equals(String.class)) {
			String value = extras.getString(key);
			return value != null ? (E) value : $default;
		} else if (type.equals(Boolean.class)) {
			// The unboxing cast requires a non-null Boolean default; the same holds for the
			// Integer, Long, Float and Double branches below.
			return (E) Boolean.valueOf(extras.getBoolean(key, (Boolean) $default));
		} else if (type.equals(Integer.class)) {
			return (E) Integer.valueOf(extras.getInt(key, (Integer) $default));
		} else if (type.equals(Long.class)) {
			return (E) Long.valueOf(extras.getLong(key, (Long) $default));
		} else if (type.equals(Float.class)) {
			return (E) Float.valueOf(extras.getFloat(key, (Float) $default));
		} else if (type.equals(Double.class)) {
			return (E) Double.valueOf(extras.getDouble(key, (Double) $default));
		} else if (type.equals(Parcelable.class)) {
			Parcelable parcelable = extras.getParcelable(key);
			return parcelable != null ? (E) parcelable : $default;
		} else if (type.equals(Parcelable[].class)) {
			Parcelable[] parcelables = extras.getParcelableArray(key);
			return parcelables != null ? (E) parcelables : $default;
		} else if (type.equals(Bundle.class)) {
			Bundle value = extras.getBundle(key);
			return value != null ? (E) value : $default;
		} else if (type.equals(Serializable.class)) {
			Serializable value = extras.getSerializable(key);
			return value != null ? (E) value : $default;
		} else if (type.equals(String[].class)) {
			String[] value = extras.getStringArray(key);
			return value != null ? (E) value : $default;
		} else if (type.equals(boolean[].class)) {
			boolean[] value = extras.getBooleanArray(key);
			return value != null ? (E) value : $default;
		} else if (type.equals(int[].class)) {
			int[] value = extras.getIntArray(key);
			return value != null ? (E) value : $default;
		} else if (type.equals(long[].class)) {
			long[] value = extras.getLongArray(key);
			return value != null ? (E) value : $default;
		} else if (type.equals(float[].class)) {
			float[] value = extras.getFloatArray(key);
			return value != null ? (E) value : $default;
		} else if (type.equals(double[].class)) {
			double[] value = extras.getDoubleArray(key);
			return value != null ? (E) value : $default;
		}

		throw new IllegalArgumentException();
	}

	public static void logDebug(String tag, String text) {
		Log.d(tag, text);
	}
	public static String md5(String s)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		StringBuffer sb = new StringBuffer();
		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		// The input is encoded as UTF-8 before hashing, so the digest depends on that encoding and
		// not on the platform default.
		byte[] bytes = messageDigest.digest(s.getBytes("UTF-8"));
		for (int i = 0; i < bytes.length; i++) {
			// Precedence gives 0x100 | (b & 0xFF), which always yields three hex digits; dropping
			// the first keeps a leading zero, so byte 0x0A becomes "10a" and then "0a". The
			// 16-byte digest gives 32 lowercase hex characters.
			sb.append(Integer.toHexString(0x100 | bytes[i] & 0xFF).substring(1, 3));
		}
		return sb.toString();
	}
}
