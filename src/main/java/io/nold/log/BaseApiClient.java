/*
 * Sends JSON requests over HttpURLConnection to a base URL that subclasses supply, and wraps each
 * reply in an ApiResponse. callWithBundle turns a Bundle of parameters into a JSON string and
 * hands it to executeRequest. executeRequest sets the headers, writes the body for POST and PUT,
 * reads the reply or the error stream, and passes the result to the subclass's handleResponse. The
 * session comes from createSession, which the constructor calls once. That call runs before the
 * subclass's own field initialisers, so an override must not rely on them.
 */
package io.nold.log;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import io.nold.keychain.App;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.NoldApiClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseApiClient
{
    private static final String TAG = BaseApiClient.class.getSimpleName();
    /**
     * Timeouts in milliseconds: 10 s to connect and 15 s between reads. Either timeout ending
     * raises an exception, which the generic catch in executeRequest handles.
     */
    protected final int connectTimeout = 10000;
    protected final int readTimeout = 15000;
    protected ApiSession session;

    protected BaseApiClient()
    {
        // Runs during construction, so the subclass's createSession sees its own fields still at
        // their default values.
        session = createSession();
    }

    protected abstract String getBaseUrl();

    protected abstract ApiSession createSession();

    /**
     * Joins lines with no separators between them, so a reply of "a\nb" becomes "ab". A null
     * stream gives null. An IOException partway through returns whatever was read before it.
     */
    private static String readStream(InputStream is)
    {
        if (is == null) return null;
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Each non-null Bundle value becomes a JSON field. A null value is logged and left out, so
     * {a=1, b=null} is sent as {"a":1}. params must be non-null.
     */
    protected ApiResponse callWithBundle(String path, Bundle headers, Bundle params, String method,
                                         boolean ignoreErrors, boolean useCache)
            throws NoldApiClient.ApiException, IOException, JSONException
    {
        JSONObject jsonObject = new JSONObject();
        Set<String> paramKeys = params.keySet();
        for (String param: paramKeys)
        {
            Object o = params.get(param);
            if(o != null) {
                jsonObject.put(param, o);
                LogHelper.logDebug(getClass()," %s: %s", param, o.toString());
            } else {
                Log.e(getClass().getSimpleName(), param + ": value is null!");
            }
        }
        return executeRequest(path, headers, jsonObject.toString(), method, ignoreErrors, useCache);
    }

    /**
     * Builds the URL as base URL plus path. The returned ApiResponse holds status 1 and a null
     * body for an unknown host. For other failures it holds the error-stream body, or null if that
     * stream is absent.
     */
    protected ApiResponse executeRequest(String path, Bundle headers, String postData,
                                         String method, boolean ignoreErrors, boolean useCache)
            throws NoldApiClient.ApiException, IOException
    {
        String responseType = null;
        InputStream inputStream = null;
        String response = null;
        int responseCode = 0;
        LogHelper.logInfo(getClass(), "call: %s %s", getBaseUrl() + path, method);
        URL url = new URL(getBaseUrl() + path);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try
        {
            con.setReadTimeout(readTimeout /* milliseconds */);
            con.setConnectTimeout(connectTimeout /* milliseconds */);
            con.setDoOutput(false);
            con.addRequestProperty("Accept", "application/json");
            con.addRequestProperty("Content-Type", "application/json");
            if ("PATCH".equals( method ))
            {
                con.setRequestProperty( "X-HTTP-Method-Override", "PATCH" );
            }
            con.setRequestMethod(method);
            // headers must be non-null. Its lowercase keys map to fixed header names, and any
            // absent key sends no header.
            if(headers.containsKey("access_token"))
            {
                con.setRequestProperty("Authorization", "Bearer " + headers.getString("access_token")); // access_token
            }
            if(headers.containsKey("x-nold-signature"))
            {
                con.setRequestProperty("X-NOLD-SIGNATURE", headers.getString("x-nold-signature"));
            }
            if(headers.containsKey("nold-app-lang"))
            {
                con.setRequestProperty("NOLD-APP-LANG", headers.getString("nold-app-lang"));  // app lang
            }
            // For example, API level 33 sends "android|33". The device header adds manufacturer,
            // model and the Android id from BundleUtils.
            con.addRequestProperty("NOLD-PLATFORM-INFO", String.format("android|%d", Build.VERSION.SDK_INT));
            con.addRequestProperty("NOLD-DEVICE-INFO", String.format("%s/%s|%s",
                    Build.MANUFACTURER, Build.MODEL, BundleUtils.getAndroidId(App.getInstance())));
            // A fixed value is sent on every request.
            con.addRequestProperty("NOLD-APP-INFO", String.format("%d", 93));
            // Only POST and PUT write postData. Every other method sends no body, so postData is
            // ignored for them.
            if( "POST".equals(method) || "PUT".equals(method) )
            {
                LogHelper.logDebug(getClass(), "params: %s", postData);
                con.setDoOutput(true);
                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(postData);
                writer.flush();
                writer.close();
                os.close();
            }
            con.connect();
            responseCode = con.getResponseCode();
            LogHelper.logInfo(AppUtils.class, "responseCode: " + responseCode);
            // For a status of 400 or more, getInputStream throws an IOException. The generic catch
            // then reads the error body, and responseCode keeps the real status read just above.
            inputStream = con.getInputStream();
            responseType = con.getContentType();
            response = readStream(inputStream);
        } catch(UnknownHostException e) {
            e.printStackTrace();
            // 1 marks an unreachable host
            responseCode = 1;
        } catch (Exception e) {
            e.printStackTrace();
            // The error stream can be null, for example when no connection was made. readStream
            // then returns null.
            InputStream errorStream = con.getErrorStream();
            response = readStream(errorStream);
            if(errorStream != null)
                errorStream.close();
        }
        finally {
            if( inputStream != null )
            {
                inputStream.close();
            }
        }
        LogHelper.logDebug(AppUtils.class, "%s response: %s", path, response != null ? response : "null");
        ApiResponse apiResponse = new ApiResponse(path, response, responseCode, responseType, false, false);
        // A reply on the key/refresh path skips handleResponse, so its caller must check the
        // returned status itself.
        if(!"key/refresh".equals(path))
        {
            handleResponse(apiResponse);
        }
        return apiResponse;
    }

    protected abstract void handleResponse(ApiResponse response) throws NoldApiClient.ApiException;

    /**
     * An inner, non-static class, so each instance is tied to the client that created it.
     */
    public class ApiResponse
    {
        private final int statusCode;
        private final String body;
        private final String contentType;
        private final String path;
        private final boolean ignoreErrors;
        private final boolean useCache;

        public ApiResponse(String path, String body, int statusCode, String contentType,
                           boolean ignoreErrors, boolean useCache)
        {
            this.body = body;
            this.contentType = contentType;
            this.statusCode = statusCode;
            this.ignoreErrors = ignoreErrors;
            this.useCache = useCache;
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * A null body, such as after an unknown host, gives an empty object. A body that is not a
         * JSON object throws JSONException.
         */
        public JSONObject getJson() throws JSONException
        {
            if(body == null)
                return new JSONObject();
            else
                return new JSONObject(body);
        }
    }

}
