/*
 * Loads the history entries of one incident from the server and adds them to the local database.
 * The request path carries the incident's RI number, followed by parameters built from the page
 * limit and the date of a cached entry, so the server can return only part of the history.
 * Whatever the network outcome, the method returns the full cached history, so offline and failing
 * calls still show what was stored earlier.
 */
package br.gov.tordetra.govi.service;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.Log;

import br.gov.tordetra.govi.model.Incident;
import br.gov.tordetra.govi.model.IncidentHistory;
import br.gov.tordetra.govi.parser.IncidentHistoryParser;
import br.gov.tordetra.govi.ui.helper.NetworkHelper;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class GoviIncidentHistoryService extends GoviService {

    private static final String TAG = GoviIncidentHistoryService.class.getCanonicalName();

    private String path;
    private int statusCode;
    private HttpsURLConnection urlConnection;

    private GoviSecurityService goviSecurityService = new GoviSecurityService(getContext(), getCurrentResources());

    public GoviIncidentHistoryService(Context context, Resources resources) {
        super(context, resources);
    }

    /**
     * On a 401 the token is refreshed and the request is rebuilt once. The parameters are
     * recomputed from the cache as it stands at that moment.
     */
    public List<IncidentHistory> getIncidentHistories(Incident incident, int limit) {
        if (NetworkHelper.isConnected(getContext())) {
            try {
                String parameters = getParameters(incident, limit);

                path = "/servico/rest/v1/incidente/historico/"
                        + incident.getRiNumber()
                        + parameters;

                urlConnection = getUrlConnection(path);
                statusCode = urlConnection.getResponseCode();

                if (urlConnection.getErrorStream() != null) {
                    printUrlConnectionError(TAG, urlConnection.getErrorStream());
                }

                if (statusCode == HttpsURLConnection.HTTP_OK) {
                    insertIncidentHistoryList(urlConnection);
                }
                if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    if (!retrying && goviSecurityService.refreshToken()) {
                        retrying = true;
                        try {
                            getIncidentHistories(incident, limit);
                        } finally {
                            retrying = false;
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns all cached entries for the incident, not only those received by this call.
        return getDb().getAllIncidentHistories(incident);
    }

    /**
     * limit 0 sends no limit. For example, limit 20 with an empty cache gives "?limit=20". Limit
     * 20 with a cached first entry posted at 1500 gives "?limit=20&date=1500", and limit 0 gives
     * "?date=1500".
     */
    @NonNull
    private String getParameters(Incident incident, int limit) {
        String parameters = "";
        if (limit != 0) {
            parameters = "?limit=" + limit;
        }
        List<IncidentHistory> incidentHistoryList = getCachedIncidentsHistories(incident);
        if (incidentHistoryList != null && incidentHistoryList.size() != 0) {
            // The date sent is that of whichever entry the database lists first, so the ordering
            // of getAllIncidentHistories decides it.
            String date = String.valueOf(incidentHistoryList.get(0).getPostedDate());
            parameters += (limit != 0) ? "&" : "?";
            parameters += "date=" + date;
        }
        return parameters;
    }

    /**
     * Entries are only inserted and nothing is cleared first, so the cache grows across calls.
     */
    private void insertIncidentHistoryList(HttpsURLConnection urlConnection) throws IOException {
        List<IncidentHistory> incidentHistories =
                IncidentHistoryParser.readIncidentHistories(urlConnection);

        for (IncidentHistory history : incidentHistories) {
            getDb().insertIncidentHistory(history);
        }
    }

    public List<IncidentHistory> getCachedIncidentsHistories(Incident incident) {
        return getDb().getAllIncidentHistories(incident);
    }
}
