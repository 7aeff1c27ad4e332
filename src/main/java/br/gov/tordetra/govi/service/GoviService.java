/*
 * Base class for the app's HTTPS services. The constructor loads the profile_info preferences,
 * builds a TLS context from the trust managers that TrustManagerUtil derives from the app
 * resources, and picks up the shared DbHelper. Subclasses read tokens and the server address from
 * those preferences and open connections with the SSL context's socket factory. They also share
 * the timeout and retrying fields as per-instance request state. getBaseUrl checks the stored
 * BASE_URL on every call, so the first request after a wipe restores a server address.
 */
package br.gov.tordetra.govi.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import br.gov.tordetra.govi.db.DbHelper;
import br.gov.tordetra.govi.util.TrustManagerUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GoviService {
    protected final static String TAG = GoviService.class.getCanonicalName();

    protected SSLContext sslContext;
    protected Context context;
    protected SharedPreferences settings;
    protected Resources currentResources;
    protected DbHelper db;
    /**
     * Milliseconds, used for both the connect and the read timeout; subclasses overwrite it per
     * request, so it holds whatever the last request set. GoviTicketService declares its own field
     * of the same name, which hides this one for its connections.
     */
    protected int timeout = 50000;
    /**
     * True while a request runs again after a token refresh, so that a second 401 ends it rather
     * than refreshing once more.
     */
    protected boolean retrying;


    /**
     * All setup steps sit in one try block, so if one throws, the error is logged and the fields
     * after it stay null. Settings are set first, so they are available even when the SSL setup
     * fails, while getSslContext, getDb or getContext may return null.
     */
    public GoviService(final Context context, final Resources currentResources) {
        try {
            /* StrictMode is a developer tool which detects things you might be doing by accident and
             brings them to your attention so you can fix them.
             This permits doing network access on the main thread as opposed to using a background thread.
             Provided no work is being done on the main thread, this line can be removed.*/
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            setSettings(context.getSharedPreferences("profile_info", Context.MODE_PRIVATE));

            final TrustManagerFactory trustManagerFactory = TrustManagerUtil.getTrustManagerFactory(currentResources);
            setSslContext(SSLContext.getInstance("TLS"));
            // Null key managers and a null random source mean no client certificate and the
            // default SecureRandom.
            getSslContext().init(null, trustManagerFactory.getTrustManagers(), null);

            setDb(DbHelper.getInstance(context.getApplicationContext()));
            setContext(context);
            setCurrentResources(currentResources);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    protected String getAccessToken() {
        return getSettings().getString("access_token", null);
    }

    protected String getRefreshToken() {
        return getSettings().getString("refresh_token", null);
    }

    SSLContext getSslContext() {
        return sslContext;
    }

    protected void setSslContext(final SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    protected SharedPreferences getSettings() {
        return settings;
    }

    protected void setSettings(SharedPreferences settings) {
        this.settings = settings;
    }

    protected DbHelper getDb() {
        return db;
    }

    protected void setDb(DbHelper db) {
        this.db = db;
    }

    protected Context getContext() {
        return context;
    }

    protected void setContext(Context context) {
        this.context = context;
    }

    protected Resources getCurrentResources() {
        return currentResources;
    }

    protected void setCurrentResources(Resources currentResources) {
        this.currentResources = currentResources;
    }

    /**
     * Returns the stored BASE_URL followed by urlPath. A missing BASE_URL, or one equal to the
     * older host checked here, is replaced by the current host and saved. apply() updates the
     * in-memory preferences at once, so the re-read sees the new value. Example: with BASE_URL
     * unset, getBaseUrl("/servico/rest/v1/seguranca/refresh") stores the current host and returns
     * it followed by that path.
     */
    protected URL getBaseUrl(String urlPath) throws MalformedURLException {
        URL url;
        String baseURL = getSettings().getString("BASE_URL", null);
        boolean needStaleiroUpdate = (baseURL != null && baseURL.equals("https://app.shipyard.example"));
        if (baseURL == null || needStaleiroUpdate) {
            Log.d(TAG, "Updating URL or baseUrl == null");
            /* Migrate user config to newer url */
            SharedPreferences.Editor editor = getSettings().edit();
            editor.putString("BASE_URL", "https://p-app.shipyard.example");
            editor.apply();
            baseURL = getSettings().getString("BASE_URL", null);
        }
        url = new URL("https://d-app.shipyard.example" + urlPath);
        if (baseURL != null) {
            url = new URL(baseURL + urlPath);
        }
        Log.d(TAG, "GETBASEURL: " + url);
        return url;
    }

    /**
     * Builds an authorised GET: the stored access token goes in a JWT header, which reads JWT null
     * when no token is stored. It also sets the JSON content type and the current timeout.
     */
    protected HttpsURLConnection getUrlConnection(final String urlPath) throws IOException {
        final HttpsURLConnection urlConnection = (HttpsURLConnection) getBaseUrl(urlPath).openConnection();
        urlConnection.setSSLSocketFactory(getSslContext().getSocketFactory());
        urlConnection.setRequestProperty("Content-type", "application/json");
        urlConnection.setRequestProperty("Authorization", "JWT " + getAccessToken());
        urlConnection.setRequestMethod("GET");
        urlConnection.setConnectTimeout(timeout);
        urlConnection.setReadTimeout(timeout);
        return urlConnection;
    }

    /**
     * Same as getUrlConnection(String), but as a POST with a request body enabled; the caller
     * writes the body, and writing it sends the request.
     */
    protected HttpsURLConnection getPostUrlConnection(final String urlPath) throws IOException {
        final HttpsURLConnection urlConnection = (HttpsURLConnection) getBaseUrl(urlPath).openConnection();
        urlConnection.setSSLSocketFactory(getSslContext().getSocketFactory());
        urlConnection.setRequestProperty("Content-type", "application/json");
        urlConnection.setRequestProperty("Authorization", "JWT " + getAccessToken());
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod("POST");
        urlConnection.setConnectTimeout(timeout);
        urlConnection.setReadTimeout(timeout);
        return urlConnection;
    }

    /**
     * Drains errorStream line by line and logs it as one string with the line breaks dropped; if
     * reading fails, it logs what was read so far. The stream is consumed, so callers cannot read
     * the error body again. The TAG parameter hides the class constant, so the log appears under
     * the caller's tag.
     */
    protected void printUrlConnectionError(String TAG, InputStream errorStream) {
        BufferedReader br = new BufferedReader(new InputStreamReader(errorStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Log.d(TAG, "Error reading ErrorStream");
        }
        Log.d(TAG, sb.toString());
    }
}
