/*
 * Builds a JSON request that carries a time-based crypt token, the timezone, the app version and
 * device details, posts it to a URL and turns the zipped JSON reply into a new adapter. The
 * no-argument and Context constructors fill in these fields, while the parsing constructors only
 * wrap existing JSON, which isValidCrypt can then check against the crypt and timezone it holds.
 * getFromUrl tries up to maxReconnect times with a pause between attempts, stores any preference
 * block from the reply and, when a Context is set, records the sync time.
 */
package com.dorlenex.tracker.json;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorlenex.tracker.crypt.MDCrypt;
import com.dorlenex.tracker.entities.SyncPreference;
import com.dorlenex.tracker.fm.entities.Timestamp;
import com.dorlenex.tracker.helper.TimestampHelper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONBaseAdapter extends JSONObject {

    public static final int ACTION_RETURN_SELF = 0;

    public static final int ACTION_REDIRECT_EMAIL = 54;

    public static enum ResultType {
        CACHE, NO_CACHE, CACHE_ONLY
    };

    /**
     * Stays empty until setActionidExtension is called, after which it always begins with an
     * underscore.
     */
    private String actionidExtension = "";

    /**
     * Milliseconds, used for both the connect and the read timeout in getFromUrl.
     */
    private int timeout = 50000;

    /**
     * Total number of attempts getFromUrl makes, not the number of extra retries.
     */
    private int maxReconnect = 2;

    private int expireHours = 10000;

    @SuppressWarnings("unused")
    private Context context;

    private String dbname = "cache.sqlite";

    /**
     * Without a Context no preference block is added, and getFromUrl later skips the sync-time
     * update.
     */
    public JSONBaseAdapter() {

        this.setCrypt();
        this.setVersionId();

        try {

            this.put("devicemodel", Build.DEVICE + " " + Build.PRODUCT + " " + Build.MODEL);
            this.put("os", "android");
            this.put("osversion", Build.VERSION.SDK + " " + Build.VERSION.RELEASE + " " + Build.VERSION.INCREMENTAL);
            this.put("locale", Locale.getDefault());

        } catch (JSONException e) {
            Log.e("error", "Error", e);
        }
    }

    public JSONBaseAdapter(Context context) {

        this.context = context;

        this.setCrypt();
        this.setVersionId();

        try {

            this.put("devicemodel", Build.DEVICE + " " + Build.PRODUCT + " " + Build.MODEL);
            this.put("os", "android");
            this.put("osversion", Build.VERSION.SDK + " " + Build.VERSION.RELEASE + " " + Build.VERSION.INCREMENTAL);
            this.put("locale", Locale.getDefault());

            // If this lookup or the preference parsing throws a JSONException, the device fields
            // put above remain and only the preference block is missing.
            ObvizoPreferences pref = ObvizoPreferences.getInstance(context);

            // SyncPreference must serialize!!
            this.put("preference", new JSONObject(pref.getSyncPreference().toJson()));

        } catch (JSONException e) {
            Log.e("error", "Error", e);
        }

    }

    /**
     * The parsing constructors skip setCrypt and setVersionId, so the resulting object holds only
     * the fields of the given JSON.
     */
    public JSONBaseAdapter(String jsonString) throws JSONException {
        super(jsonString);
    }

    public JSONBaseAdapter(Map copyFrom) {
        super(copyFrom);
    }

    public JSONBaseAdapter(JSONObject jo, String[] names) throws JSONException {
        super(jo, names);
    }

    public JSONBaseAdapter(JSONTokener x) throws JSONException {
        super(x);
    }

    /**
     * Returns null after logging the stack trace when the object has no "crypt" field.
     */
    public String getCrypt() {

        String returnString = null;

        try {
            returnString = (String) this.get("crypt");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnString;

    }

    public String getTimezone() {

        String returnString = null;

        try {
            returnString = (String) this.get("timezone");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnString;

    }

    /**
     * The token is computed from the current time in 15-minute steps, so isValidCrypt on the
     * receiving side must run close to the time it was created.
     */
    public void setCrypt() {

        String crypt = "";

        MDCrypt mdCrypt = new MDCrypt("YOUR_CRYPT_SECRET");
        mdCrypt.setMinutenIntervall(15);

        try {
            // If hashing fails, crypt stays the empty string and that value is still stored below.
            crypt = mdCrypt.crypt(Calendar.getInstance());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (DigestException e) {
            e.printStackTrace();
        }

        try {
            this.put("crypt", crypt);
            // setVersionId writes the same key again with the same zone ID, so the order of the
            // two calls does not change the result.
            this.put("timezone", Calendar.getInstance().getTimeZone().getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setVersionId() {

        try {
            this.put("versionid", ObvizoPreferences.getVersion());
            this.put("timezone", Calendar.getInstance().getTimeZone().getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns -1 when "actionId" has not been set, since the JSONException is caught.
     */
    public int getActionId() {

        int returnInt = -1;

        try {
            returnInt = (Integer) this.get("actionId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnInt;

    }

    public void setActionId(int actionId) {

        try {
            this.put("actionId", actionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getActionidExtension() {
        return actionidExtension;
    }

    /**
     * An argument "en" is stored as "_en"; null becomes "_null".
     */
    public void setActionidExtension(String actionidExtension) {
        this.actionidExtension = "_" + actionidExtension;
    }

    public int getExpireHours() {
        return expireHours;
    }

    public void setExpireHours(int expireHours) {
        this.expireHours = expireHours;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxReconnect() {
        return maxReconnect;
    }

    public void setMaxReconnect(int maxReconnect) {
        this.maxReconnect = maxReconnect;
    }

    /**
     * Checks the crypt and timezone this object holds, which for a parsed adapter are the values
     * sent by the other side.
     */
    public boolean isValidCrypt() {

        boolean isValid = false;

        MDCrypt mdCrypt = new MDCrypt("YOUR_CRYPT_SECRET");
        mdCrypt.setMinutenIntervall(15);

        TimeZone tz = null;
        Calendar dat = Calendar.getInstance();

        // When the timezone field is missing or empty, tz stays null and that null is passed to
        // MDCrypt.
        if ((this.getTimezone() != null) && (this.getTimezone().length() > 0)) {
            tz = TimeZone.getTimeZone(getTimezone());
            dat.setTimeZone(tz);
        }

        try {
            // Any exception from the check, including a missing crypt, counts as invalid instead
            // of propagating.
            if (mdCrypt.isValidCrypt(getCrypt(), tz)) {
                isValid = true;
            }
        } catch (Exception e) {
            isValid = false;
            Log.e("error", "Timestamp-Error", e);
        }

        if (!isValid) {
            Log.i("info", "xxxxx invalid crypt");
        } else {
            Log.i("info", "xxxxx valid crypt");
        }

        return isValid;

    }

    /**
     * Defaults to ResultType.CACHE; in the code below CACHE and NO_CACHE take the same path and
     * only CACHE_ONLY differs.
     */
    public JSONBaseAdapter getFromUrl(String requestUrlString, String keyExtension) {
        return getFromUrl(requestUrlString, keyExtension, ResultType.CACHE);
    }

    /**
     * Returns null for CACHE_ONLY and when every attempt fails.
     */
    public JSONBaseAdapter getFromUrl(String requestUrlString, String keyExtension, ResultType resultType) {

        JSONBaseAdapter urlJSONObj = null;

        // cache-only requests never go to the network
        if (resultType != ResultType.CACHE_ONLY) {

            // http zugriff

            HttpURLConnection urlConnection = null;

            boolean connected = false;
            int connectCounter = 0;

            // With the default maxReconnect of 2: attempt 1 fails, counter 1 < 2, sleep 3 s;
            // attempt 2 fails, counter 2 is not < 2, so the result is null and the loop ends.
            do {

                connectCounter++;

                try {

                    // setup a URL connection (no actual communication here)
                    URL url = new URL(requestUrlString);

                    urlConnection = (HttpURLConnection) url.openConnection();

                    // we want to output and input something
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // no caching, configured timeouts
                    urlConnection.setUseCaches(false);

                    urlConnection.setReadTimeout(timeout);
                    urlConnection.setConnectTimeout(timeout);

                    // JSON request headers
                    urlConnection.setRequestProperty("content-type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Accept-Encoding", "identity");

                    // POST
                    urlConnection.setRequestMethod("POST");

                    urlConnection.connect();

                    // send this object as request body
                    DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
                    // The body is this object's full JSON, including crypt, timezone, version,
                    // device data and any actionId.
                    printout.write(this.toString().getBytes("UTF-8"));
                    printout.flush();
                    printout.close();

                    // response is a zipped JSON document
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    // Only the first zip entry of the reply is read.
                    String urlJSONString = convertZipStreamToString(in);
                    in.close();

                    // parse the response into a new adapter
                    urlJSONObj = new JSONBaseAdapter(urlJSONString);

                    // special handling for preferences
                    try {
                        // A reply without a "preference" object throws here, and the empty catch
                        // below keeps the parsed reply as the result.
                        JSONObject prefJso = urlJSONObj.getJSONObject("preference");

                        ObvizoPreferences pref = ObvizoPreferences.getInstance(context);

                        GsonBuilder builder = new GsonBuilder();
                        // Dates in the preference block must match this pattern for Gson to parse
                        // them.
                        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        Gson gson = builder.create();

                        SyncPreference syncPreference = gson.fromJson(prefJso.toString(), SyncPreference.class);

                        pref.setSyncPreference(syncPreference);

                        pref.getSyncPreference();

                    } catch (Exception e) {
                        // response without usable preference
                    }

                    // Set only after the body was sent and the reply parsed, so a parse error also
                    // leads to a retry.
                    connected = true;

                } catch (Exception e) {

                    Log.e("error", "connect Problem counter:" + connectCounter, e);

                    connected = false;

                    if (connectCounter < maxReconnect) {

                        // sleep
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e1) {
                            Log.e("error", "Fehler", e1);
                        }

                    } else {

                        // Setting connected to true on the last failure is what ends the loop,
                        // with null as the result.
                        urlJSONObj = null;

                        // we have an error
                        connected = true;

                    }

                } finally {

                    // Runs after every attempt, so each retry opens a fresh connection.
                    if (urlConnection != null) {
                        try {

                            urlConnection.disconnect();

                        } catch (Exception e) {
                            Log.e("error", "connect Problem", e);
                        }
                    }
                }

            } while (!connected);

            // access finished, remember the sync time

            if (context != null) {

                // Written after every network run, including one where all attempts failed.
                Timestamp timestamp = TimestampHelper.getTimestamp(context);
                timestamp.setLastStationSync(Calendar.getInstance().getTimeInMillis());
                TimestampHelper.persistTimestamp(context, timestamp);

            }
        }

        return urlJSONObj;

    }

    /**
     * Lines are read with the platform default charset and each gets a trailing newline, so a
     * one-line reply "{}" becomes "{}\n".
     */
    private String convertZipStreamToString(InputStream is) {
        ZipInputStream zis = new ZipInputStream(is);

        try {
            // If reading the entry header fails, the error is only logged and reading continues on
            // the zip stream.
            zis.getNextEntry();
        } catch (IOException e) {
            Log.e("error", "Fehler", e);
        }

        BufferedReader buffReader = new BufferedReader(new InputStreamReader(zis));
        StringBuilder sb = new StringBuilder();

        try {

            String str = "";
            while ((str = buffReader.readLine()) != null) {
                sb.append(str + "\n");
            }

        } catch (Exception e) {
            Log.e("error", "Fehler", e);

        } finally {
            try {
                // Closes the caller's stream here, so its own close call afterwards acts on an
                // already closed stream.
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // After a read error this returns whatever was read so far, possibly an empty string that
        // the JSONBaseAdapter constructor then rejects.
        return sb.toString();
    }

}
