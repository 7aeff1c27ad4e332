/*
 * Handles settings-screen actions on the security API: revoking the session and switching push
 * notifications on or off. Both methods use the inherited getUrlConnection with a 4500 ms timeout,
 * log any error body, and treat 204 as success. A 401 triggers one refreshToken and a recursive
 * retry guarded by retrying. A 403 throws GoviAPIExceptionUnauthorized, which the method's own
 * catch logs and turns into a false result. The private fields shadow those of
 * GoviSecurityService, so a refresh inside these methods does not overwrite the connection they
 * are reading.
 */
package br.gov.tordetra.govi.service;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import br.gov.tordetra.govi.exceptions.GoviAPIExceptionUnauthorized;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GoviSecuritySettingsService extends GoviSecurityService {

    private static final String TAG = GoviSecuritySettingsService.class.getCanonicalName();

    private URL url;
    private HttpsURLConnection urlConnection;
    private int statusCode;
    private JsonObject jsonObject;
    private String jsonString;


    public GoviSecuritySettingsService(final Context context, final Resources currentResources) {
        super(context, currentResources);
    }

    /**
     * Sends a DELETE with the current access token and no body, and getResponseCode opens the
     * connection. On 204 the local session and database are removed and true is returned; every
     * other outcome returns false.
     */
    public boolean revoke() {
        timeout = 4500;
        try {
            url = getBaseUrl("/servico/rest/v1/seguranca/authorization");
            urlConnection = getUrlConnection("DELETE", url);
            statusCode = urlConnection.getResponseCode();
            // getErrorStream is non-null only when the server sent an error body, which is logged
            // and consumed before the status is checked.
            if (urlConnection.getErrorStream() != null) {
                printUrlConnectionError(TAG, urlConnection.getErrorStream());

            }
            if (statusCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                /* Remove stored data */
                removeStoredData();
                return true;
            } else if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                // If there's a unauthorized error, we need to renew the access_token and retry
                if(!retrying && refreshToken()) {
                    // If refresh is done and worked, we retry, once
                    retrying = true;
                    try {
                        return revoke();
                    } finally {
                        retrying = false;
                    }
                }
            } else if (statusCode == HttpsURLConnection.HTTP_FORBIDDEN) {
                throw new GoviAPIExceptionUnauthorized("Sem autorização de acesso.");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * With pushAllowed true it sends the stored push_id; with false it sends an empty string,
     * which clears the push id on the server. allowed_push is saved only after a 204, so a failed
     * call leaves the stored preference unchanged. result stays false on every path except 204,
     * and the retry returns its own result directly.
     */
    public boolean setPushPermission(boolean pushAllowed) {
        timeout = 4500;
        boolean result = false;
        try {
            url = getBaseUrl("/servico/rest/v1/seguranca/token");
            urlConnection = getUrlConnection("PUT", url);
            jsonObject = new JsonObject();
            String push_id ="";
            if(pushAllowed) {
                push_id = getSettings().getString("push_id",  null);
                // A stored push_id is reused as is. If Firebase has no token yet, null is stored,
                // which removes the key, and it is sent as JSON null, so the next call looks the
                // token up again.
                if(push_id == null) {
                    String token = FirebaseInstanceId.getInstance().getToken();
                    editor.putString("push_id", token);
                    editor.apply();
                    push_id = token;
                }
            }
            jsonObject.addProperty("push_id", push_id);
            jsonString = jsonObject.toString();
            /* Send Request */
            sendJsonString(urlConnection, jsonString);
            urlConnection.connect();
            Log.d(TAG, "Json push id: " + jsonString);
            statusCode = urlConnection.getResponseCode();
            if (urlConnection.getErrorStream() != null) {
                printUrlConnectionError(TAG, urlConnection.getErrorStream());
            }
            if (statusCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                Log.d(TAG, "Push notification set to " + pushAllowed);
                result = true;
                editor.putBoolean("allowed_push", pushAllowed);
                editor.apply();
            } else if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                // If there's a unauthorized error, we need to renew the access_token and retry
                if(!retrying && refreshToken()) {
                    // If refresh is done and worked, we retry, once
                    retrying = true;
                    try {
                        // The retry passes the same pushAllowed and reuses any push_id stored by
                        // the first attempt.
                        return setPushPermission(pushAllowed);
                    } finally {
                        retrying = false;
                    }
                }
            } else if (statusCode == HttpsURLConnection.HTTP_FORBIDDEN) {
                throw new GoviAPIExceptionUnauthorized("Sem autorização de acesso.");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return result;
    }
}
