/*
 * Wraps the keychain server's REST endpoints on top of BaseApiClient: each public method builds
 * headers and a Bundle or JSON body, runs the request through executeWithRefresh, and turns the
 * JSON reply into Bundles, Contacts, a boolean or files on disk. handleResponse turns non-2xx
 * replies into ApiException, except for a few path and code combinations it lets through so
 * callers can read them. executeWithRefresh retries a call once after a 401 by exchanging the
 * stored refresh token through refreshAccessToken and saving both new tokens first. Most callables
 * build their headers inside call(), so a retry rebuilds them from scratch. describeError and
 * buildErrorBundle map any thrown exception to a readable message or a Bundle.
 */
package io.nold.keychain.helpers;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.stormpath.sdk.android.SharedPrefsStore;
import com.stormpath.sdk.Stormpath;

import io.nold.keychain.App;
import io.nold.keychain.model.Contact;
import io.nold.log.ApiSession;
import io.nold.log.BaseApiClient;
import io.nold.log.CacheException;
import io.nold.log.LogHelper;
import io.nold.log.StatusException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoldApiClient extends BaseApiClient {

	/**
	 * Thrown from handleResponse. The string code goes to the superclass, while responseCode keeps
	 * the numeric status that executeWithRefresh checks against 401.
	 */
	public class ApiException extends StatusException {

		private final int responseCode;

		/**
		 * Filled from the error JSON only for statuses other than 401 and 1; for those two,
		 * message is a fixed text and status, email and error stay null.
		 */
		private final String message;
		private final String status;
		private final String email;
		private final String error;

		public ApiException(String code, int statusCode, String status, String message, String email, String error) {
			super(code);
			responseCode = statusCode;
			this.status = status;
			this.message = message;
			this.email = email;
			this.error = error;
		}

		public String getErrorMessage() {
			return message;
		}

		public String getEmail() {
			return email;
		}

		public String getStatus() {
			return status;
		}

		public String getError() {
			return error;
		}

		public int getResponseCode() {
			return responseCode;
		}
	}

	/**
	 * Gives a readable message for any exception; null or a type not caught below yields the
	 * generic default text.
	 */
	public static String describeError(Exception e) {
		String errorMsg = "Something went wrong";
		if (e == null) {
			return errorMsg;
		}
		// Rethrowing e dispatches on its runtime type through the catch clauses, so the first
		// matching clause picks the message; anything unmatched falls to the last clause and keeps
		// the default.
		try {
			throw e;
		} catch (CacheException ce) {
			errorMsg = ce.toString();
		} catch (ApiException apie) {
			errorMsg = apie.getErrorMessage();
		} catch (JSONException je) {
			errorMsg = "Unexpected response: Try to update";
		} catch (IOException ioe) {
			errorMsg = "Network is unavailable";
		} catch (Exception ex) {
		}

		return errorMsg;
	}

	/**
	 * Same type dispatch as describeError, but it also packs the numeric code and server fields
	 * into a Bundle. For anything that is not an ApiException, code stays 0 and status and error
	 * stay empty strings, so callers can tell server errors from local ones by a non-zero code.
	 */
	public static Bundle buildErrorBundle(Exception e) {
		int errorCode = 0;
		String errorMsg = "Something went wrong";
		String errorStatus = "";
		String errorError = "";


		if (e != null) {
			try {
				throw e;
			} catch (CacheException ce) {
				errorMsg = ce.toString();
			} catch (ApiException apie) {
				errorMsg = apie.getErrorMessage();
				errorCode = apie.getResponseCode();
				errorStatus = apie.getStatusCode();
				errorError  = apie.getError();
			} catch (JSONException je) {
				errorMsg = "Unexpected response: Try to update";
			} catch (IOException ioe) {
				errorMsg = "Network is unavailable";
			} catch (Exception ex) {
			}
		}

		// Always holds all four keys, so readers never need to check for absence.
		Bundle errorBundle = new Bundle();
		errorBundle.putString("message", errorMsg);
		errorBundle.putInt("code", errorCode);
		errorBundle.putString("status", errorStatus);
		errorBundle.putString("error", errorError);

		return errorBundle;
	}

	@Override
	protected ApiSession createSession() {
		return null;
	}

	/**
	 * The server can be switched at runtime through the keychain.server system property; without
	 * it the built-in default base URL is used.
	 */
	@Override
	protected String getBaseUrl() {
		return System.getProperty("keychain.server", "https://api.service.example/");
	}

	/**
	 * Returns normally for 200 and 201; any other status becomes an ApiException unless one of the
	 * pass-through cases below matches, in which case the caller receives the error response as if
	 * it had succeeded.
	 */
	@Override
	protected void handleResponse(ApiResponse response) throws ApiException {
		int statusCode = response.getStatusCode();
		String statusMsg = "Error happened";
		String code = "general";
		String status = null;
		String email = null;
		String error = null;

		if (statusCode != 200 && statusCode != 201) {


			// 401 skips body parsing, so the exception carries code accessToken_expired and
			// response code 401, the exact pair executeWithRefresh reacts to.
			if (statusCode == 401) {
				code = "accessToken_expired";
				statusMsg = "accessToken is expired";

			} else if (statusCode == 1) {
				statusMsg = "Error in network";
				code = "network_error";
			} else {
				// optString yields an empty string for missing keys, so absent fields become ""
				// rather than null; if getJson throws, the defaults set above are kept.
				try {
					status = response.getJson().optString("status");
					statusMsg = response.getJson().optString("message");
					code = response.getJson().optString("code");
					email = response.getJson().optString("email");
					error = response.getJson().optString("error");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Pass-through cases: any path starting with guests/invite; code no_guests on any
			// path; or key/refresh with status fail and code access_revoked, not_valid_key or
			// key_not_found. Example: a 404 on key/refresh with status fail and code
			// access_revoked returns normally, so refreshKey can mark the key as revoked.
			String path = response.getPath();
			boolean inviteGuests = !(TextUtils.isEmpty(path)) && path.startsWith("guests/invite");
			boolean refresh = "key/refresh".equals(path);
			boolean failed = "fail".equals(status);
			boolean accessRevoked = "access_revoked".equals(code);
			boolean notValidKey = "not_valid_key".equals(code);
			boolean notFound = "key_not_found".equals(code);
			boolean keyIssue = refresh && failed && (accessRevoked || notValidKey || notFound);
			boolean importantCode = "no_guests".equals(code);

			if (keyIssue || importantCode || inviteGuests) {
				return;
			}
			throw new ApiException(code, statusCode, status, statusMsg, email, error);
		}
	}

	// Runs the request; on a 401 refreshes the tokens once and retries.
	protected ApiResponse executeWithRefresh(Callable<ApiResponse> callable) throws Exception {
		// Only ApiException triggers the retry logic; IOException and JSONException from the first
		// call propagate unchanged. Any failure of the second call, including another 401, also
		// propagates, so there is at most one refresh per call.
		ApiResponse response;
		try {
			response = callable.call();
		} catch (ApiException apie) {
			apie.printStackTrace();
			if (apie.getResponseCode() != 401) {
				throw apie;
			}
			// Without a stored refresh token there is nothing to exchange, so the original 401
			// exception is rethrown.
			SharedPrefsStore tokenStore = ClientFactory.createTokenStore(App.getInstance());
			String refreshToken = tokenStore.getRefreshToken();
			if (TextUtils.isEmpty(refreshToken)) {
				throw apie;
			}
			// refreshAccessToken posts directly rather than through this method, so a failing
			// refresh throws straight out and never recurses.
			Bundle tokens = refreshAccessToken(refreshToken);
			String accessToken = tokens.getString("access_token");
			String newRefreshToken = tokens.getString("refresh_token");
			// Both tokens are stored before the retry because the refresh response may rotate the
			// refresh token too.
			tokenStore.setAccessToken(accessToken);
			tokenStore.setRefreshToken(newRefreshToken);
			response = callable.call();
		}
		return response;
	}

	/**
	 * Posts a refresh_token grant to oauth/token with empty headers. Missing fields in the reply
	 * come back as empty strings through optString, and the returned Bundle always has both keys.
	 */
	public Bundle refreshAccessToken(String refreshToken) throws ApiException, IOException, JSONException {
		Bundle params = new Bundle();
		params.putString("refresh_token", refreshToken);
		params.putString("grant_type", "refresh_token");
		JSONObject json = callWithBundle("oauth/token", new Bundle(), params, "POST", false, true).getJson();
		String accessToken = json.optString("access_token");
		String newRefreshToken = json.optString("refresh_token");
		json.optString("token_type");
		json.optInt("expires_in");
		json.optString("stormpath_access_token_href");
		Bundle tokens = new Bundle();
		tokens.putString("access_token", accessToken);
		tokens.putString("refresh_token", newRefreshToken);
		return tokens;
	}

	/**
	 * Builds a single-relay body and delegates to addDevices.
	 */
	public Bundle[] addDevice(String serialNumber, String deviceName, int relay)
			throws Exception {
		Bundle inParams = new Bundle();
		inParams.putString("sn", serialNumber);
		inParams.putString("name", deviceName);
		inParams.putInt("relay", relay);

		return addDevices(inParams);
	}

	/**
	 * Sends inParams as the POST body and parses the data object of the reply as one device, which
	 * may expand into several Bundles, one per relay.
	 */
	public Bundle[] addDevices(final Bundle inParams) throws Exception {
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle("device", headers, inParams, "POST", false, true);
			}
		});

		JSONObject jsonData = response.getJson().getJSONObject("data");
        return parseDevices(jsonData).toArray(new Bundle[0]);
	}

	/**
	 * Expands one device JSON object into Bundles sharing the device-wide fields. With a relays
	 * array, one Bundle per entry is produced, each carrying that entry's name and relay; without
	 * one, a single Bundle uses the top-level name and relay. Example: relays of length 2 yields
	 * two Bundles with the same device_id and relay values taken from each entry.
	 */
	private List<Bundle> parseDevices(JSONObject deviceJson) throws JSONException {
		List<Bundle> deviceBundles = new ArrayList<>();

		String deviceId = deviceJson.getString("_id");
		String userId = deviceJson.getString("user");
		// get string after last / char
		userId = userId.substring(userId.lastIndexOf("/") + 1);
		// Example: "a/b/c" becomes "c"; a value with no slash stays whole, since lastIndexOf
		// returns -1 and the substring starts at 0.
		LogHelper.logDebug(getClass(), "user_id: %s", userId);
		String sn = deviceJson.getString("sn");
		// getString throws JSONException if _id, user, sn, puk or pin is missing, so such a device
		// fails the whole parse; the codes are upper-cased for consistent comparison.
		String puk = deviceJson.getString("puk").toUpperCase();
		String pin = deviceJson.getString("pin").toUpperCase();
		String image = deviceJson.optString("image", "");
		String deviceStatus = deviceJson.optString("status", "");
		String brand = deviceJson.optString("brand", "");

		Bundle baseBundle = new Bundle();
		baseBundle.putString("device_id", deviceId);
		baseBundle.putString("owner_id", userId);
		baseBundle.putString("serial_number", sn);
		baseBundle.putString("puk_code", puk);
		baseBundle.putString("pin_code", pin);
		baseBundle.putString("image", image);
		baseBundle.putString("status", deviceStatus);
		// Devices parsed here are always marked as owned; keys received through invitations are
		// marked false in redeemInvitation.
		baseBundle.putBoolean("is_owner", true);
		baseBundle.putString("brand", brand);

		if (deviceJson.has("relays")) {
			JSONArray relaysData = deviceJson.getJSONArray("relays");
			int count = relaysData.length();
			for (int i = 0; i < count; i++) {
				JSONObject relayData = relaysData.getJSONObject(i);
				String deviceName = relayData.optString("name", "");
				int relay = relayData.optInt("relay", 0);

				Bundle deviceBundle = new Bundle();
				// Each relay Bundle gets its own copy of the base fields so per-relay values do
				// not overwrite each other.
				deviceBundle.putAll(baseBundle);
				deviceBundle.putString("device_name", deviceName);
				deviceBundle.putInt("relay", relay);
				deviceBundles.add(deviceBundle);
			}
		} else {
			String deviceName = deviceJson.optString("name", "");
			int relay = deviceJson.optInt("relay", 0);
			baseBundle.putString("device_name", deviceName);
			baseBundle.putInt("relay", relay);
			deviceBundles.add(baseBundle);
		}

		return deviceBundles;
	}

	/**
	 * Packs device_id and relay into the shape fetchDeviceStatus expects.
	 */
	public Bundle[] fetchRelayStatus(String deviceId, int relay) throws Exception {
		Bundle params = new Bundle();
		params.putString("device_id", deviceId);
		params.putInt("relay", relay);
		return fetchDeviceStatus(params);
	}

	public Bundle[] fetchDeviceStatus(final Bundle params) throws Exception {
		final String deviceId = params.getString("device_id");
		// device_id is read and then removed from the caller's Bundle, so it goes only into the
		// path and the body sends just the remaining fields such as relay; the caller's Bundle is
		// changed by this call.
		params.remove("device_id");
		final int relay = params.getInt("relay");
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle(String.format("device/status/%s", deviceId), headers, params, "POST", false, true);
			}
		});

		JSONObject deviceData = response.getJson().getJSONObject("data");
		return parseDevices(deviceData).toArray(new Bundle[0]);
	}

	/**
	 * Sends a random value in a PUT to the device so the server returns fresh codes.
	 */
	public Bundle updateDeviceCodes(String deviceId, String random)
			throws Exception {
		Bundle inParams = new Bundle();
		inParams.putString("device_id", deviceId);
		inParams.putString("random", random);

		return updateDevice(inParams);
	}


	public Bundle updateDevice(Bundle inParams) throws Exception {
		String deviceId = inParams.getString("device_id");
		// As in fetchDeviceStatus, the id moves from the caller's Bundle into the path, and the
		// Bundle is modified.
		inParams.remove("device_id");

		final String path = String.format("device/%s", deviceId);
		final Bundle params = inParams;


		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle(path, headers, params, "PUT", false, true);
			}
		});

		JSONObject deviceData = response.getJson().getJSONObject("data");

		// All five fields are required and upper-cased; a missing one throws JSONException after
		// the update has already been sent.
		String encodedPuk2 = deviceData.getString("encodedPUK2").toUpperCase();
		String encodedPuk1 = deviceData.getString("encodedPUK1").toUpperCase();
		String encodedPin = deviceData.getString("encodedPIN").toUpperCase();
		String puk = deviceData.getString("puk").toUpperCase();
		String pin = deviceData.getString("pin").toUpperCase();


		Bundle deviceBundle = new Bundle();
		deviceBundle.putString("encodedPUK2", encodedPuk2);
		deviceBundle.putString("encodedPUK1", encodedPuk1);
		deviceBundle.putString("encodedPIN", encodedPin);
		deviceBundle.putString("puk_code", puk);
		deviceBundle.putString("pin_code", pin);


		return deviceBundle;
	}

	/**
	 * Posts a raw JSON body through executeRequest instead of a Bundle, with the language in the
	 * nold-app-lang header. handleResponse lets guests/invite paths through on any status, so the
	 * per-guest results are parsed even when the server reports an error.
	 */
	public Bundle[] inviteGuests(String deviceId, int relay, String jsonString, String lang) throws Exception {

		final String path = String.format("guests/invite/%s/%d", deviceId, relay);
		final String body = jsonString;
		final String language = lang;


		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				headers.putString("nold-app-lang", language);
				return executeRequest(path, headers, body, "POST", false, true);
			}
		});

		// Each array entry is one guest's outcome; status, code and message are required, while
		// email and invitationCode default to empty strings.
		JSONArray jsonArray = response.getJson().getJSONArray("data");
		int count = jsonArray.length();
		List<Bundle> result = new ArrayList<Bundle>();
		for (int i = 0; i < count; i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			String status = jsonObject.getString("status");
			String email = jsonObject.optString("email");
			String code = jsonObject.getString("code");
			String invitationCode = "";
			if (jsonObject.has("invitationCode")) {
				invitationCode = jsonObject.getString("invitationCode");
			}
			String message = jsonObject.getString("message");

			Bundle json = new Bundle();
			json.putString("status", status);
			json.putString("email", email);
			json.putString("code", code);
			json.putString("invitationCode", invitationCode);
			json.putString("message", message);
			result.add(json);
		}


		return result.toArray(new Bundle[0]);
	}

	/**
	 * Builds the invite JSON from the restriction settings and contacts, then sends it through
	 * inviteGuests.
	 */
	public Bundle[] buildGuestInvite(String deviceId, int relay, String lang
			, String restrictionMode
			, String startDate
			, String endDate
			, ArrayList<Bundle> days
			, Contact... contacts) throws Exception {
		JSONObject json = new JSONObject();
		// Restriction rules: both dates set with a non-empty days list gives mode recurring; both
		// dates with no days gives mode range; otherwise a non-empty restrictionMode is sent
		// alone; otherwise no restriction key is written.
		if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
			JSONObject restrictionJson;
			if (days != null && days.size() > 0) {
				restrictionJson = new JSONObject();
				restrictionJson.put("mode", "recurring");
				restrictionJson.put("start", startDate);
				restrictionJson.put("end", endDate);
				JSONArray daysJson = new JSONArray();
				for (Bundle day : days) {
					int dayOfWeek = AppUtils.getInt(day, "day_of_week", -1);
					int timeFrom = AppUtils.getInt(day, "time_from", -1);
					int timeTo = AppUtils.getInt(day, "time_to", -1);
					JSONObject dayJson = new JSONObject();
					// day_of_week is stored 0-based in the Bundle and sent 1-based, so 0 becomes
					// 1.
					dayJson.put("day", dayOfWeek + 1);

					// time_from is minutes since midnight. Example: 570 gives hour 9 and minute
					// 30, formatted as T09:30:00 on a fixed date and offset; only the time part
					// changes between entries.
					int fromHour = timeFrom / 60;
					int fromMinute = timeFrom % 60;
					String time = String.format("2016-10-30T%02d:%02d:00+01:00", fromHour, fromMinute);
					dayJson.put("start", time);

					int toHour = timeTo / 60;
					int toMinute = timeTo % 60;
					time = String.format("2016-10-30T%02d:%02d:00+01:00", toHour, toMinute);
					dayJson.put("end", time);
					daysJson.put(dayJson);
				}
				restrictionJson.put("days", daysJson);
			} else {
				restrictionJson = new JSONObject();
				restrictionJson.put("mode", "range");
				restrictionJson.put("start", startDate);
				restrictionJson.put("end", endDate);
			}
			json.put("restriction", restrictionJson);
		} else if (!TextUtils.isEmpty(restrictionMode)) {
			JSONObject restrictionJson = new JSONObject();
			restrictionJson.put("mode", restrictionMode);
			json.put("restriction", restrictionJson);
		}


		// A varargs call with no contacts passes an empty array, not null, so guests is still
		// written as an empty array; it is left out only when null is passed explicitly.
		if (contacts != null) {
			JSONArray guestsJsonArray = new JSONArray();
			for (Contact contact : contacts) {
				JSONObject contactData = new JSONObject();
				contactData.put("name", contact.getName());
				contactData.put("email", contact.getEmail());
				guestsJsonArray.put(contactData);
			}
			json.put("guests", guestsJsonArray);
		}

		return inviteGuests(deviceId, relay, json.toString(), lang);
	}

	/**
	 * Lists guests across all devices; each Contact is built with no device id and relay 0, and a
	 * reply without data yields an empty array.
	 */
	public Contact[] getAllGuests() throws Exception {
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle("guests", headers, new Bundle(), "GET", false, true);
			}
		});

		JSONObject json = response.getJson();
		List<Contact> result = new ArrayList<Contact>();
		if (json.has("data")) {
			JSONArray jsonArray = json.getJSONArray("data");
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				result.add(new Contact(jsonObject, null, 0));
			}
		}

		return result.toArray(new Contact[0]);
	}

	/**
	 * Like getAllGuests but scoped to one device relay, which is also stamped into each Contact.
	 */
	public Contact[] getGuests(String deviceId, int relay) throws Exception {

		final String path = String.format("guests/%s/%d", deviceId, relay);
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle(path, headers, new Bundle(), "GET", false, true);
			}
		});

		JSONObject json = response.getJson();
		List<Contact> result = new ArrayList<Contact>();
		if (json.has("data")) {
			JSONArray jsonArray = json.getJSONArray("data");
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				result.add(new Contact(jsonObject, deviceId, relay));
			}
		}

		return result.toArray(new Contact[0]);
	}

	public Contact getGuest(String guestId, String deviceId, int relay) throws Exception {

		final String path = String.format("guest/%s", guestId);
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle(path, headers, new Bundle(), "GET", false, true);
			}
		});

		JSONObject json = response.getJson();
		Contact result = null;
		if (json.has("data")) {
			JSONObject jsonObject = json.getJSONObject("data");
			result = new Contact(jsonObject, deviceId, relay);
		}

		// Null when the reply has no data object.
		return result;
	}

	/**
	 * Packs the invitation fields under the key names the key endpoint reads.
	 */
	public Bundle acceptInvitation(String guestId, String code, String keyId) throws Exception {
		Bundle inParams = new Bundle();
		inParams.putString("guestID", guestId);
		inParams.putString("code", code);
		inParams.putString("keyID", keyId);

		return redeemInvitation(inParams);
	}

	/**
	 * Sends no access_token header; the guest id, code and key id in the body identify the
	 * request.
	 */
	public Bundle redeemInvitation(Bundle inParams) throws Exception {

		final String path = "key";
		final Bundle params = inParams;

		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				return callWithBundle(path, headers, params, "POST", false, true);
			}
		});

		JSONObject json = response.getJson();
		// data, guest, key, sender, restriction and visual are all required; any missing one
		// throws JSONException.
		JSONObject data = json.getJSONObject("data");
		JSONObject guest = data.getJSONObject("guest");
		JSONObject key = data.getJSONObject("key");
		JSONObject user = data.getJSONObject("sender");

		Bundle keyBundle = new Bundle();
		keyBundle.putString("device_id", key.getString("keyID"));
		keyBundle.putString("device_name", key.optString("name"));
		keyBundle.putString("serial_number", key.optString("sn"));
		keyBundle.putString("image", key.optString("image"));
		keyBundle.putString("pin_code", key.optString("pin"));
		keyBundle.putString("type", key.getString("type"));
		keyBundle.putInt("relay", key.getInt("relay"));
		keyBundle.putString("brand", key.optString("brand"));
		// The owner shown to the guest is the sender's name alone when the email is empty,
		// otherwise name(email) with no space before the parenthesis.
		String accountName = user.getString("email") == null || user.getString("email").isEmpty() ?
				user.getString("name") :
				user.getString("name") + "(" + user.getString("email") + ")";
		keyBundle.putString("owner_id", accountName);
		keyBundle.putBoolean("is_owner", false);
		JSONObject restriction = key.getJSONObject("restriction");
		String restrictionsJsonStr = restriction.toString();
		keyBundle.putString("restrictions", restrictionsJsonStr);
		JSONObject visual = key.getJSONObject("visual");
		// visual is stored only when its enabled flag is present and true, so readers treat an
		// absent key as disabled.
		if (visual.has("enabled") && visual.getBoolean("enabled")) {
			keyBundle.putString("visual", visual.toString());
		}
		return keyBundle;
	}

	/**
	 * Packs key, guest and code for refreshKey; lang is not included in the body.
	 */
	public Bundle refreshGuestKey(String keyId, String guestId, String code, String lang) throws Exception {
		Bundle inParams = new Bundle();
		inParams.putString("keyID", keyId);
		inParams.putString("guestID", guestId);
		inParams.putString("code", code);

		return refreshKey(inParams);
	}

	/**
	 * Checks a received key against the server. Because handleResponse lets key/refresh failures
	 * through, this method sees those codes in the body and returns a Bundle with revoked=true
	 * instead of throwing.
	 */
	public Bundle refreshKey(Bundle inParams) throws Exception {

		final String path = "key/refresh";
		final Bundle params = inParams;
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				return callWithBundle(path, headers, params, "POST", false, true);
			}
		});

		JSONObject json = response.getJson();
		Bundle keyBundle = new Bundle();
		// keyID is echoed from the request so the caller can match the result even when the key is
		// revoked.
		keyBundle.putString("keyID", params.getString("keyID"));
		String status = json.getString("status");
		String code = json.optString("code", "");
		boolean failed = "fail".equals(status);
		boolean accessRevoked = "access_revoked".equals(code);
		boolean notValidKey = "not_valid_key".equals(code);
		boolean notFound = "key_not_found".equals(code);
		boolean guestNotFound = "guest_not_found".equals(code);
		LogHelper.logDebug(getClass(), "revoked because " + code);
		// guest_not_found is not among the codes handleResponse lets through, so this branch sees
		// it only when the reply had a 2xx status.
		if (failed && (accessRevoked || notValidKey || notFound || guestNotFound)) {
			LogHelper.logDebug(getClass(), "revoked because " + code);
			keyBundle.putBoolean("revoked", true);
			String guestId = params.getString("guestID");
			String guestKeyCode = params.getString("code");
			// The revoked Bundle carries the request's guest id and code so the caller can
			// identify which stored key to drop.
			keyBundle.putString("guest_id", guestId);
			keyBundle.putString("code", guestKeyCode);
			LogHelper.logDebug(getClass(), "revoked because guestId " + guestId);
			// Restrictions are copied only when a failed reply still includes data; the key and
			// restriction objects inside it are then required.
			if (json.has("data")) {
				JSONObject data = json.getJSONObject("data");
				JSONObject key = data.getJSONObject("key");
				JSONObject restriction = key.getJSONObject("restriction");
				String restrictionsJsonStr = restriction.toString();
				keyBundle.putString("restrictions", restrictionsJsonStr);
			}
		} else {
			JSONObject data = json.getJSONObject("data");
			JSONObject guest = data.getJSONObject("guest");
			JSONObject key = data.getJSONObject("key");
			int relay = key.getInt("relay");
			String guestPin = "";
			if (key.has("pin")) {
			    guestPin = key.getString("pin");
            }
			String guestId = guest.getString("guestID");
			boolean revoked = guest.optBoolean("revoked", false);
			// optString with a null fallback returns null when expiration is absent;
			// TextUtils.isEmpty treats that as empty, so the key is simply left out.
			String expiration = guest.optString("expiration", null);
			JSONObject restriction = key.getJSONObject("restriction");
			String restrictionsJsonStr = restriction.toString();
			keyBundle.putString("restrictions", restrictionsJsonStr);
			keyBundle.putString("device_id", key.getString("keyID"));
			keyBundle.putString("device_name", key.optString("name"));
			keyBundle.putString("serial_number", key.optString("sn"));
			keyBundle.putString("image", key.optString("image"));
			// pin_code is written only when the key has a pin, so callers should not expect it for
			// every key.
			if (key.has("pin")) {
                keyBundle.putString("pin_code", key.optString("pin"));
            }
			keyBundle.putString("type", key.getString("type"));
			keyBundle.putInt("relay", key.getInt("relay"));
			keyBundle.putString("guest_id", guestId);
			if (!TextUtils.isEmpty(expiration)) {
				keyBundle.putString("expiration", expiration);
			}
			keyBundle.putBoolean("revoked", revoked);
			JSONObject visual = key.getJSONObject("visual");
			if (visual.has("enabled") && visual.getBoolean("enabled")) {
				keyBundle.putString("visual", visual.toString());
			}
		}
		return keyBundle;
	}

	/**
	 * The path starts with a slash; the body is whatever params holds. The three encoded codes are
	 * returned as sent, without the upper-casing updateDevice applies.
	 */
	public Bundle getDevicePuk(final String deviceId, final Bundle params) throws Exception {
		final String path = String.format("/device/getpuk/%s", deviceId);


		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle(path, headers, params, "POST", false, true);
			}
		});

		JSONObject deviceData = response.getJson().getJSONObject("data");

		String encodedPuk2 = deviceData.getString("encodedPUK2");
		String encodedPuk1 = deviceData.getString("encodedPUK1");
		String encodedPin = deviceData.getString("encodedPIN");
		Bundle deviceBundle = new Bundle();
		deviceBundle.putString("encodedPUK2", encodedPuk2);
		deviceBundle.putString("encodedPUK1", encodedPuk1);
		deviceBundle.putString("encodedPIN", encodedPin);
		return deviceBundle;
	}

	/**
	 * Sends the random value as the only body field.
	 */
	public Bundle requestDevicePuk(String deviceId, String random) throws Exception {
		Bundle params = new Bundle();
		params.putString("random", random);
		return getDevicePuk(deviceId, params);
	}

	/**
	 * Builds the same body as requestDevicePuk and calls the same endpoint.
	 */
	public Bundle requestRelayPuk(String deviceId, int relay, String random) throws Exception {
		Bundle params = new Bundle();
		params.putString("random", random);
		return getDevicePuk(deviceId, params);
	}

	/**
	 * The path puts the device id before the key id. Success is signalled only by returning
	 * without an exception; the returned Bundle is always empty.
	 */
	public Bundle renewKey(final String keyId, final int relay, final String deviceId) throws Exception {
		final String path = String.format("key/renew/%s/%s", deviceId, keyId);

		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle(path, headers, new Bundle(), "POST", false, true);
			}
		});

		JSONObject json = response.getJson();
		return new Bundle();
	}

	/**
	 * Sent without an access_token header. The returned value is the email from the caller's
	 * input, not anything read from the reply.
	 */
	public String forgotPassword(final Bundle inParams) throws Exception {
		final Bundle params = inParams;

		executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();

				return callWithBundle("forgot", headers, params, "POST", false, true);
			}
		});

		return inParams.getString("email");

	}

	/**
	 * An empty Bundle on return means success; failures surface as exceptions.
	 */
	public Bundle changePassword(final Bundle inParams) throws Exception {
		final Bundle params = inParams;

		executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());

				return callWithBundle("changePassword", headers, params, "POST", false, true);
			}
		});

		return new Bundle();
	}

	/**
	 * True only when the profile has a data object whose gateways array is non-empty; data without
	 * a gateways array throws JSONException.
	 */
	public boolean hasGateway() throws Exception {
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle("profile/", headers, new Bundle(), "GET", false, true);
			}
		});

		JSONObject json = response.getJson();
		boolean hasGateway = false;
		if (json.has("data")) {
			JSONObject data = json.getJSONObject("data");
			JSONArray gatewaysJsonArray = data.getJSONArray("gateways");
			hasGateway = gatewaysJsonArray.length() > 0;
		} else {
			hasGateway = false;
		}


		return hasGateway;
	}

	/**
	 * Without data, an empty Bundle is returned; with data, title and subtitle are required and
	 * brand defaults to an empty string.
	 */
	public Bundle getWelcome(final String lang) throws Exception {
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				headers.putString("nold-app-lang", lang);
				return callWithBundle("welcome/", headers, new Bundle(), "GET", false, true);
			}
		});

		JSONObject json = response.getJson();
		Bundle bundle = new Bundle();
		if (json.has("data")) {
			JSONObject data = json.getJSONObject("data");
			String title = data.getString("title");
			String subtitle = data.getString("subtitle");
			String brand = "";
			if (data.has("brand")) {
			    brand = data.getString("brand");
            }
			bundle.putString("title", title);
			bundle.putString("subtitle", subtitle);
			bundle.putString("brand", brand);
		}

		return bundle;
	}

	/**
	 * Flattens all devices into one array of per-relay Bundles. Example: one device with three
	 * relays and one without a relays array give four Bundles.
	 */
	public Bundle[] getDevices() throws Exception {
		Bundle params = new Bundle();
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle("devices", headers, params, "GET", false, true);
			}
		});

		JSONObject json = response.getJson();

        List<Bundle> result = new ArrayList<>();
        JSONArray jsonArray = json.getJSONArray("data");
        int count = jsonArray.length();
        for (int i = 0; i < count; i++) {
            JSONObject jsonDevice = jsonArray.getJSONObject(i);
            List<Bundle> devices = parseDevices(jsonDevice);
            result.addAll(devices);
        }

		return result.toArray(new Bundle[0]);
	}

	/**
	 * The timestamp is sent as the x-nold-signature header; the path uses the serial number
	 * directly.
	 */
	public Bundle connectRemote(String deviceSerial, int relay, String nowTimestamp) throws Exception {
		final String path = String.format("gateway/remote_connect/%s/%d", deviceSerial, relay);
		final String signature = nowTimestamp;

		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				headers.putString("x-nold-signature", signature);

				return callWithBundle(path, headers, new Bundle(), "POST", false, true);
			}
		});

		JSONObject json = response.getJson();
		return new Bundle();
	}

	/**
	 * The serial is first mapped to a device id through the local device database, and that id
	 * goes in the path. Connected means the reply's status is success.
	 */
	public boolean isRemoteConnected(String deviceSerial, int relay) throws Exception {
		final String deviceId = new DeviceDatabaseHelper(App.getInstance()).getDeviceIdBySerial(deviceSerial);
		final String path = String.format("gateway/remote_connect/%s/%d", deviceId, relay);
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());

				return callWithBundle(path, headers, new Bundle(), "GET", false, true);
			}
		});

		JSONObject json = response.getJson();
		boolean isConnected = json.has("status") && json.getString("status").equals("success");


		return isConnected;
	}

	/**
	 * The path uses the serial as given; the reply is not read and an empty Bundle is returned.
	 */
	public Bundle updateRemoteStatus(final String deviceSerial, final int relay, final int status) throws Exception {
		final Bundle requestBody = new Bundle();
		requestBody.putInt("status", status);
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle(String.format("gateway/remote_status/%s/%d", deviceSerial, relay), headers, requestBody, "POST", false, true);
			}
		});
		JSONObject json = response.getJson();

		//  build response
		Bundle result = new Bundle();
		return result;
	}

	/**
	 * Resolves the device id from the serial locally, as isRemoteConnected does.
	 */
	public Bundle getRemoteStatus(String deviceSerial, int relay) throws Exception {
		final String finalDeviceId = new DeviceDatabaseHelper(App.getInstance()).getDeviceIdBySerial(deviceSerial);
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle(String.format("gateway/remote_status/%s/%d", finalDeviceId, relay), headers, new Bundle(), "GET", false, true);
			}
		});
		JSONObject json = response.getJson();

		//  build response
		Bundle result = new Bundle();
		// connected defaults to false; only a success status sets it true and adds the integer
		// status from data, which is required in that case.
		result.putBoolean("connected", false);
		if (json.has("status") && json.getString("status").equals("success")) {
			result.putBoolean("connected", true);
			json = json.getJSONObject("data");
			result.putInt("status", json.getInt("status"));
		}

		return result;
	}

	/**
	 * The result echoes the inputs rather than anything from the reply, so it reflects what was
	 * requested.
	 */
	public Bundle renameDevice(final String deviceId, final int relay, final String newDeviceName) throws Exception {
		final Bundle requestBody = new Bundle();
		requestBody.putString("name", newDeviceName);
		executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle(String.format("device/edit/%s/%d", deviceId, relay), headers, requestBody, "POST", false, true);
			}
		});

		//  build response
		Bundle result = new Bundle();
		result.putString("device_id", deviceId);
		result.putInt("relay", relay);
		result.putString("device_name", newDeviceName);

		return result;
	}

	/**
	 * Downloads firmware files sent as base64 strings under files, writes each into the app's
	 * external downloads directory, and returns their absolute paths and the iv value.
	 */
	public Bundle downloadFirmware(final String deviceId, String random, int fwId) throws Exception {
		Bundle params = new Bundle();
		params.putInt("fwid", fwId);
		final Bundle requestBody = params;
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle(String.format("device/firmware/download/%s", deviceId), headers, requestBody, "POST", false, true);
			}
		});
		JSONObject json = response.getJson();
		Log.d("json", json.toString());

		String iv = "";

		List<String> filenames = new LinkedList<>();
		Map<String, byte[]> filesData = new HashMap<>();
		try {
			// iv is read only after files is found, so a reply without files leaves iv as an empty
			// string; with files present, iv falls back to a fixed default when absent.
			JSONObject fileAttachments = json.getJSONObject("files");
			iv = json.optString("iv", "00000000000000000000000000000000");
			for (Iterator<String> it = fileAttachments.keys(); it.hasNext(); ) {
				String filename = it.next();
				filenames.add(filename);
			}
			// Names are collected first, then decoded in a second pass; a JSONException in either
			// pass leaves only the entries handled before it.
			for (String filename : filenames) {
				byte[] data = Base64.decode(fileAttachments.getString(filename), Base64.DEFAULT);
				filesData.put(filename, data);
			}
		} catch (JSONException jsone) {
			jsone.printStackTrace();
		}


		// getExternalFilesDir may return null when external storage is unavailable; isInsideDir
		// then compares against the current directory.
		File publicDir = App.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

		List<String> paths = new ArrayList<>();
		try {
			int i = 0;
			for (String filename : filenames) {
				byte[] data = filesData.get(filename);
				// Files are prefixed with their position and a timestamp, so index 0 gives
				// 0_<stamp><name>, keeping repeated downloads from colliding.
				String fn = String.valueOf(i) + "_" + stamp + filename;
				File file = new File(publicDir, fn);
				// A server-given name that resolves outside the directory, for example through ..
				// segments, throws IOException; the outer catch logs it, the loop stops, and only
				// paths written earlier are returned.
				if (!isInsideDir(publicDir, file)) {
					throw new IOException("Invalid file name: " + filename);
				}
				LogHelper.logInfo(NoldApiClient.class, "zipFileName: %s", fn);
				if (file.exists()) {
					file.delete();
				}
				// try-with-resources closes the stream even if the write fails.
				try (FileOutputStream fOut = new FileOutputStream(file)) {
					fOut.write(data);
					fOut.flush();
				}
				paths.add(file.getAbsolutePath());
				i += 1;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		//  build response
		Bundle result = new Bundle();
		result.putStringArray("zips_path", paths.toArray(new String[0]));
		result.putString("iv", iv);

		return result;
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
	 * test.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = (dir != null ? dir : new File("")).getCanonicalPath();
		// The trailing separator keeps a sibling such as /dl2/x from passing as inside /dl.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Only fwid and version are returned: fwid defaults to 0 and version to null when absent, so
	 * callers can treat a missing version as no update.
	 */
	public Bundle checkFirmware(final String deviceId, final Bundle requestBody) throws Exception {
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle(String.format("device/firmware/check/%s", deviceId), headers, requestBody, "POST", false, true);
			}
		});
		JSONObject json = response.getJson();
		JSONObject data = json.getJSONObject("data");
		int fwId = data.optInt("fwid", 0);
		String version = data.optString("version", null);
		int importance = data.optInt("importance");
		String changelog = data.optString("changelog");

		//  build response
		Bundle result = new Bundle();
		result.putInt("fwid", fwId);
		result.putString("version", version);

		return result;
	}

	/**
	 * Builds the model, hardware and firmware body for checkFirmware.
	 */
	public Bundle checkFirmwareForModel(String deviceId, String model, String hw, String fw) throws Exception {
		Bundle params = new Bundle();
		params.putString("fw", fw);
		params.putString("hw", hw);
		params.putString("model", model);

		return checkFirmware(deviceId, params);
	}

	/**
	 * Picks the gateway or push endpoint from isGateway and the action from deactivate. deviceId
	 * goes in the body.
	 */
	public Bundle setDeviceActivation(final String deviceId, final boolean isGateway, final boolean deactivate) throws Exception {
		// The same body goes to all four endpoints; the reply is not read and an empty Bundle
		// signals success.
		final Bundle requestBody = new Bundle();
				requestBody.putString("deviceId", deviceId);
		executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				if (isGateway) {
					if (deactivate) {
						return callWithBundle("gateway/deactivate", headers, requestBody, "POST", false, true);
					} else {
						return callWithBundle("gateway/activate", headers, requestBody, "POST", false, true);
					}
				} else {
					if (deactivate) {
						return callWithBundle("push/deactivate", headers, requestBody, "POST", false, true);
					} else {
						return callWithBundle("push", headers, requestBody, "POST", false, true);
					}
				}
			}
		});

		//  build response
		Bundle result = new Bundle();

		return result;
	}

	/**
	 * Posts one activity event for a guest key; the returned Bundle is always empty.
	 */
	public Bundle logActivity(final String guestID, String keyID, String code, String logEvent) throws Exception {
		final Bundle requestBody = new Bundle();
		requestBody.putString("guestID", guestID);
		requestBody.putString("keyID", keyID);
		requestBody.putString("code", code);
		requestBody.putString("logEvent", logEvent);
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle("activity", headers, requestBody, "POST", false, true);
			}
		});
		JSONObject json = response.getJson();

		String status = json.optString("status");
		//  build response
		Bundle result = new Bundle();


		return result;
	}

	/**
	 * Posts the changes and returns the profile as the server reports it; the name, surname, email
	 * and fullName fields are required.
	 */
	public Bundle updateProfile(final Bundle updatedData) throws Exception {
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle("profile", headers, updatedData, "POST", false, true);
			}
		});
		JSONObject json = response.getJson();

		JSONObject data = json.getJSONObject("data");
		String firstName = data.getString("givenName");
		String lastName = data.getString("surname");
		String email = data.getString("email");
		String fullName = data.getString("fullName");
		// verified is -1 when customData or its verified flag is missing, otherwise 1 for true and
		// 0 for false.
		int verified = -1;
		try {
			JSONObject customData = data.getJSONObject("customData");
			verified = customData.getBoolean("verified") ? 1 : 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Bundle bundle = new Bundle();
		bundle.putString("first_name", firstName);
		bundle.putString("last_name", lastName);
		bundle.putString("full_name", fullName);
		bundle.putString("email", email);
		bundle.putInt("verified", verified);

		return bundle;
	}

	/**
	 * The reply's data field is taken as the image URL the server stores, and it may differ from
	 * the string sent.
	 */
	public Bundle uploadDeviceImage(final String deviceId, final int relay, String imageUrlString) throws Exception {
		final Bundle requestBody = new Bundle();
		requestBody.putString("image", imageUrlString);
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle(String.format("device/image/%s/%d", deviceId, relay), headers, requestBody, "POST", false, true);
			}
		});
		JSONObject json = response.getJson();
		String imageUrl = json.getString("data");

		//  build response
		Bundle result = new Bundle();
		result.putString("device_id", deviceId);
		result.putInt("relay", relay);
		result.putString("image", imageUrl);


		return result;
	}

	/**
	 * Bundle.getInt returns 0 when relay is absent, so a missing relay deletes relay 0.
	 */
	public Bundle deleteDeviceRelay(Bundle inParams) throws Exception {
		final String deviceId = inParams.getString("device_id");
		final int relay = inParams.getInt("relay");
		ApiResponse response =executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle(String.format("device/%s/%d", deviceId, relay), headers, new Bundle(), "DELETE", false, true);
			}
		});


		JSONObject json = response.getJson();

		Bundle bundle = new Bundle();
		bundle.putString("device_id", deviceId);
		bundle.putInt("relay", relay);
		return bundle;
	}

	/**
	 * The path puts the device id before the key id; the returned Bundle is always empty.
	 */
	public Bundle deleteKey(final String keyId, int relay, final String deviceId) throws Exception {
		ApiResponse response = executeWithRefresh(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws ApiException, IOException, JSONException {
				Bundle headers = new Bundle();
				headers.putString("access_token", Stormpath.accessToken());
				return callWithBundle(String.format("key/%s/%s", deviceId, keyId), headers, new Bundle(), "DELETE", false, true);
			}
		});

		JSONObject json = response.getJson();

		return new Bundle();
	}

}
