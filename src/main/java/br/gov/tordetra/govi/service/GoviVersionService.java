/*
 * Fetches the app's version status from a REST endpoint and caches it in the local database.
 * getVersionStatus asks the server only when the database says the stored record is not current,
 * and it always answers from the database afterwards. refreshVersionStatus does nothing when
 * offline. On a 401 it refreshes the token through GoviSecurityService and calls itself again,
 * leaving the insert to that inner call. Any other outcome, including a failed token refresh or an
 * exception, stores status 0.
 */
package br.gov.tordetra.govi.service;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import br.gov.tordetra.govi.model.Version;
import br.gov.tordetra.govi.parser.VersionParser;
import br.gov.tordetra.govi.ui.helper.NetworkHelper;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

public class GoviVersionService extends GoviService {

    private static final String TAG = GoviVersionService.class.getCanonicalName();

    /**
     * Overwritten on every request, including the retried one, so it only describes the latest
     * call.
     */
    private HttpsURLConnection urlConnection;

    private int statusCode;

    /**
     * Built once in the constructor from the same context and resources; used only to renew the
     * token after a 401.
     */
    private GoviSecurityService goviSecurityService;

    public GoviVersionService(Context context, Resources resources) {
        super(context, resources);
        this.goviSecurityService = new GoviSecurityService(getContext(), getCurrentResources());
    }

    public void refreshVersionStatus() {
        Version version = new Version();

        if(NetworkHelper.isConnected(getContext())) {

            // Stays 0 unless a 200 response is parsed, so error codes, a failed refresh and
            // exceptions all store 0.
            int status = 0;

            try {
                String url = "/servico/rest//versao/status/v1";
                urlConnection = getUrlConnection(url);

                statusCode = urlConnection.getResponseCode();

                if(statusCode == HttpURLConnection.HTTP_OK) {
                    status = VersionParser.readVersionStatus(urlConnection.getInputStream());
                } else if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A successful refresh repeats the whole request with the new token.
                    if(goviSecurityService.refreshToken()) {
                        refreshVersionStatus();
                        // The retried call stored the status: don't overwrite it with 0.
                        return;
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }

            version.setStatus(status);
            getDb().insertVersion(version);
        }
    }

    public Version.Status getVersionStatus() {
        // When the database already reports a current version, no request is made and the stored
        // status is returned, even when offline.
        if(!getDb().isVersionUpdated()) {
            refreshVersionStatus();
        }

        return getDb().getVersionStatus();
    }
}
