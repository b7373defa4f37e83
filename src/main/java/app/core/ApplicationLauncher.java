/*
 * Listens for JSON requests on an action tracker and starts a list loader for the requested
 * application type, and also offers static helpers for app widget providers. findProviderInfo
 * searches the shared static widgetProviders list. loadPreviewDrawable reaches a service object
 * and its getDrawable method through reflection, with class and method names built at run time by
 * decodeString from the scrambledBytes table. Any failure in it is rethrown unchecked through
 * sneakyThrow.
 */
package app.core;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApplicationLauncher implements ActionCallback {
	/**
	 * Shared by all instances; while it is null, findProviderInfo returns null for every
	 * component.
	 */
	static List<AppWidgetProviderInfo> widgetProviders;
	private ActivityTracker activityTracker = null;
	/**
	 * decodeString reads these entries as signed steps between successive character codes, and
	 * some entries are also passed directly as decodeString arguments.
	 */
	static final byte[] scrambledBytes = new byte[] { 22, 90, -110, 74, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 23,
			46, 1, 8, -13, 21, -2, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 68, -1, -61, 36, 19, 4, 10, -8, 8, 0, -22, 22, 15, -11, 8, 0, 15, 8,
			-9, 8, 14, 0, 17, -34, 19, 4, 10, -8, 8, 0, -22, 22, 15, -11, 8, 0, 15, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 68, -1, -61, 21,
			49, 2, -2, -1, -4, 0, 21, -9, 8, 1, -35, 39, -6, 11 };

	static {
		widgetProviders = null;
	}

	public ApplicationLauncher() {
	}

	/**
	 * Registers this instance under a fixed key so onAction receives that key's events; a null
	 * tracker throws NullPointerException.
	 */
	public ApplicationLauncher(ActivityTracker tracker) {
		this.activityTracker = tracker;
		tracker.addListener("java.application_manager", this);
	}

	@Override
	public final void onAction(String what, EventPayload extra) {
		// The payload bytes are decoded with the platform default charset.
		String request = new String(extra.data);
		int applicationType;
		JSONObject json;

		try {
			json = new JSONObject(request);
		} catch (JSONException e) {
			// Malformed JSON is dropped silently and no loader is started.
			return;
		}

		// optInt yields 0 when "application_type" is absent or not numeric.
		applicationType = json.optInt("application_type");
		// Each valid request starts its own loader, even while an earlier one is still running.
		new AppListLoader(this, applicationType).start();
	}

	public static AppWidgetProviderInfo findProviderInfo(ComponentName component) {
		if (widgetProviders != null) {
			int count = widgetProviders.size();

			for (int i = 0; i < count; i++) {
				AppWidgetProviderInfo info = widgetProviders.get(i);

				// A linear scan in which the first provider equal to the component wins.
				if (info.provider.equals(component))
					return info;
			}
		}

		return null;
	}

	@TargetApi(11)
	public static Drawable loadPreviewDrawable(Context context, AppWidgetProviderInfo info) {
		try {
			String packageName = info.provider.getPackageName();
			Object contextService;
			try {
				// Invokes a no-argument method, named from the table, on the context; its result
				// is the receiver for the later getDrawable call.
				contextService = Class.forName(decodeString(scrambledBytes[44] + 1, scrambledBytes[16], -scrambledBytes[109]))
						.getMethod(decodeString(scrambledBytes[14], scrambledBytes[63], scrambledBytes[50]), new Class[0])
						.invoke(context, new Object[] {});
			} catch (Throwable t) {
				// Rethrows the underlying cause, so the outer handler sees the exception raised
				// inside the invoked method rather than the reflection wrapper.
				throw t.getCause();
			}

			Drawable drawable = null;
			// A previewImage of 0 means there is no preview resource, so null is returned without
			// any lookup.
			if (info.previewImage != 0) {
				int previewImage = info.previewImage;
				try {
					Class<?> serviceClass = Class.forName(decodeString(26, scrambledBytes[13], -scrambledBytes[109]));
					Class<?>[] parameterTypes = new Class<?>[] { String.class, Integer.TYPE,
							Class.forName(decodeString(scrambledBytes[50], scrambledBytes[50], -scrambledBytes[109])) };
					// Calls the three-argument getDrawable with the provider's package name, the
					// resource id and null as the last argument.
					drawable = (Drawable) serviceClass.getMethod("getDrawable", parameterTypes).invoke(contextService,
							new Object[] { packageName, previewImage, null });
				} catch (Throwable t) {
					throw t.getCause();
				}

				if (drawable == null) {
					new StringBuilder("Can't load widget preview drawable 0x").append(Integer.toHexString(info.previewImage)).append(" for provider: ")
							.append(info.provider);
				}
			}

			return drawable;
		} catch (Throwable t) {
			// sneakyThrow lets checked exceptions escape undeclared; its RuntimeException return
			// type only lets this throw statement compile.
			throw sneakyThrow(t);
		}
	}

	// decodes a string from the scrambled byte table
	static String decodeString(int fieldCount, int nameLenByte, int translationIndex) {
		byte[] fieldNames = scrambledBytes;
		// Start offset in the table is 78 minus twice fieldCount; for example, a fieldCount of 5
		// starts reading at index 68.
		int position = 78 - fieldCount * 2;
		int index = 0;
		// Output length is 34 minus nameLenByte; for example, a nameLenByte of 30 yields four
		// characters.
		int charCount = 34 - nameLenByte;
		// The first character code is 103 minus translationIndex.
		int charCode = 103 - translationIndex;
		byte[] result = new byte[charCount];
		if (fieldNames == null) {
			position++;
			charCode = charCount + charCode - 2;
		}
		for (;;) {
			result[index++] = (byte) charCode;
			if (index == charCount) {
				break;
			}
			byte charInt = fieldNames[position];
			position++;
			// Each following code is the previous code plus the next table byte minus 2, wrapping
			// within a byte.
			charCode = charCode + charInt - 2;
		}
		// The hibyte constructor with 0 maps each byte, taken unsigned, to a char from 0 to 255.
		return new String(result, 0);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the original throwable propagates unwrapped.
		throw (T) thrown;
	}

}
