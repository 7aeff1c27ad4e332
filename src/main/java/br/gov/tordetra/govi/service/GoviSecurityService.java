/*
 * Calls the backend's security endpoints over HTTPS and keeps the resulting session in the shared
 * preferences. refreshToken posts the stored refresh token and, on 200, stores the new access
 * token; on 401 it wipes the stored session and the local database through removeStoredData.
 * updateApiVersion, and the subclasses' requests, retry once after a successful refresh, guarded
 * by the inherited retrying flag. getUrlConnection builds each connection here with the inherited
 * SSL context and the shared timeout field, which most callers set first. Requests on one instance
 * share the fields that hold the request in flight.
 */
package br.gov.tordetra.govi.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GoviSecurityService extends GoviService {

    private static final String TAG = GoviSecurityService.class.getCanonicalName();

    private URL url;
    private HttpsURLConnection urlConnection;
    private int statusCode;
    private JsonObject jsonObject;
    private JsonParser jsonParser;
    private String jsonString;
    private InputStream inputStream;
    private InputStreamReader inputStreamReader;
    /**
     * One editor for the whole instance, created after GoviService's constructor has set settings;
     * each method that changes it calls apply(), so the change is visible in memory at once.
     */
    protected SharedPreferences.Editor editor = getSettings().edit();

    public GoviSecurityService(final Context context, final Resources currentResources) {
        super(context, currentResources);
    }

    /**
     * Returns true only on 200, after the new access token is saved; any other status or exception
     * returns false. getUrlConnection adds no Authorization header for POST, so the refresh token
     * in the body is the only credential sent. The 15000 ms timeout is written to the shared field
     * and stays in effect for later requests on this instance.
     */
    public boolean refreshToken() {
        timeout = 15000;
        try {
            url = getBaseUrl("/servico/rest/v1/seguranca/refresh");
            /* POST METHOD */
            urlConnection = getUrlConnection("POST", url);
            jsonObject = new JsonObject();
            /* REFRESH DATA */
            jsonObject.addProperty("grant_type", "client_credentials");
            // When no refresh token is stored this is null, and Gson adds it as a JSON null.
            jsonObject.addProperty("refresh_token", getRefreshToken());
            /* JSON STRING */
            jsonString = jsonObject.toString();
            /* TOKEN UPDATE */
            sendJsonString(urlConnection, jsonString);
            urlConnection.connect();
            statusCode = urlConnection.getResponseCode();
            Log.d(TAG, "Json refresh token request sent");
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                /* Get the response from the API using the input stream */
                saveNewToken();
                return true;
            } else if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                /* The refresh_token is invalid and we should not use it again */
                Log.d(TAG, "Invalid user, removing stored data");
                // After this wipe getRefreshToken returns null, and the next getBaseUrl call
                // re-seeds BASE_URL because the key is gone.
                removeStoredData();
            }
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text null.
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the reply of the request held in urlConnection, so it must run only after refreshToken
     * has its 200 status. It expects a JSON object with a string access_token. A non-object body
     * or a missing key throws, and refreshToken catches that and returns false. Only access_token
     * is replaced; the stored refresh token is left as it was.
     */
    private void saveNewToken () throws IOException {
        /* Read the new access_token from the response */
        inputStream = urlConnection.getInputStream();
        inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        jsonParser = new JsonParser();
        jsonObject = (JsonObject) jsonParser.parse(inputStreamReader);
        editor.putString("access_token", jsonObject.get("access_token").getAsString());
        /* Save new token */
        editor.apply();
    }

    /**
     * PUTs the version label v1 with the current access token and returns true only on 204. It
     * does not set timeout, so it uses whatever the last request on this instance left: 50000 ms
     * on a fresh instance, or 15000 ms after a refresh.
     */
    public boolean updateApiVersion() {
        try {
            url = getBaseUrl("/servico/rest/v1/seguranca/apiversion");
            urlConnection = getUrlConnection("PUT", url);

            /* Prepare json */
            jsonObject = new JsonObject();
            jsonObject.addProperty("version", "v1");
            jsonString = jsonObject.toString();
            sendJsonString(urlConnection, jsonString);

            urlConnection.connect();
            /* Status code */
            statusCode = urlConnection.getResponseCode();
            if (statusCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                return true;
            } else if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                // If there's a unauthorized error, we need to renew the access_token and retry
                if (!retrying && refreshToken()) {
                    // If refresh is done and worked, we retry, once
                    retrying = true;
                    // The finally clears retrying even if the retry throws, so the next top-level
                    // call may refresh again.
                    try {
                        return updateApiVersion();
                    } finally {
                        retrying = false;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the device description without any network call. The name is the Bluetooth adapter's
     * name, or UNDEFINED when the device has no adapter. The push_id is the Firebase token, which
     * is null until Firebase has issued one and is then stored as JSON null.
     */
    public JsonObject getDeviceInfo() {
        jsonObject = new JsonObject();
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        /* The bluetooth name identifies the device; without an adapter it stays undefined */
        String btName = "UNDEFINED";
        if (bluetoothAdapter != null) {
            btName = bluetoothAdapter.getName();
        }
        jsonObject.addProperty("name", btName);
        jsonObject.addProperty("push_id", FirebaseInstanceId.getInstance().getToken());
        jsonObject.addProperty("UUID", FirebaseInstanceId.getInstance().getId());
        jsonObject.addProperty("version", "v1");
        jsonObject.addProperty("platform", "Android");
        return jsonObject;
    }

    /**
     * Opening the output stream sends the request, so the method and headers must be set
     * beforehand. The JSON is written as UTF-8, and both the writer and the stream are closed.
     */
    protected void sendJsonString(final HttpsURLConnection urlConnection, final String jsonString) throws IOException {
        final OutputStream outputStream = urlConnection.getOutputStream();
        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        writer.write(jsonString);
        writer.flush();
        writer.close();
        outputStream.close();
    }

    /**
     * PUT and DELETE send the stored access token as a JWT Authorization header, while POST and
     * GET send none. Only PUT and POST enable a request body. Any other method string falls
     * through to the connection's default GET. The common part then adds the JSON content type,
     * the SSL socket factory and the current timeout for both connect and read.
     */
    protected HttpsURLConnection getUrlConnection(String httpMethod, URL url) throws IOException {
        HttpsURLConnection urlConnection;
        urlConnection = (HttpsURLConnection) url.openConnection();
        switch (httpMethod) {
            case "PUT":
                urlConnection.setRequestMethod("PUT");
                urlConnection.setRequestProperty("Authorization", "JWT " + getAccessToken());
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                break;
            case "POST":
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                break;
            case "DELETE":
                urlConnection.setRequestMethod("DELETE");
                urlConnection.setRequestProperty("Authorization", "JWT " + getAccessToken());
                urlConnection.setDoInput(true);
                break;
            case "GET":
                urlConnection.setRequestMethod("GET");
                break;
        }
        urlConnection.setRequestProperty("Content-type", "application/json");
        urlConnection.setSSLSocketFactory(getSslContext().getSocketFactory());
        urlConnection.setConnectTimeout(timeout);
        urlConnection.setReadTimeout(timeout);
        return urlConnection;
    }

    /**
     * Clears the session keys, since putString with null removes a key, and then closes and
     * deletes the local database. If deleteDatabase reports failure, the file at the database path
     * is deleted directly. This runs both when a refresh is rejected and after a successful
     * revoke.
     */
    public void removeStoredData() {
        editor.putString("BASE_URL", null);
        editor.putString("access_token", null);
        editor.putString("refresh_token", null);
        editor.putString("version", null);
        /* Apply removal */
        editor.apply();
        getDb().close();
        Log.d(TAG, "Deleting database");
        if (!getContext().deleteDatabase("govi.db")) {
            Log.d(TAG, "Delete database failed, file will be removed");
            getContext().getDatabasePath("govi.db").delete();
        }
    }
}
