/*
 * Keeps a local store of incidents in step with a REST endpoint and answers the incident screens
 * from that store. The network methods fetch only when a connection is present and insert each
 * parsed incident through insertIncident. Afterwards they return the full stored list, so callers
 * still get cached data when the device is offline or the request fails. On a 401 they ask the
 * security service for a new token and call themselves once more, guarded by the inherited
 * retrying flag. Detail lookup, next/previous navigation and group listing read only the store.
 */
package br.gov.tordetra.govi.service;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import br.gov.tordetra.govi.model.Group;
import br.gov.tordetra.govi.model.Incident;
import br.gov.tordetra.govi.parser.IncidentParser;
import br.gov.tordetra.govi.ui.helper.NetworkHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class GoviIncidentService extends GoviService {

    private static final String TAG = GoviIncidentService.class.getCanonicalName();
    /**
     * Set to the body stream of the last 200 response read by insertIncidentList.
     */
    private InputStream inputStream;
    private HttpsURLConnection urlConnection;
    private int statusCode;
    private String path;

    /**
     * Used here only to refresh the token after a 401; built in a field initializer, so it is
     * created after the superclass constructor has run.
     */
    private GoviSecurityService goviSecurityService = new GoviSecurityService(getContext(), getCurrentResources());
    /**
     * Used by getDetailsIncident to load history before the incident is read back.
     */
    private GoviIncidentHistoryService goviIncidentHistoryService = new GoviIncidentHistoryService(getContext(), getCurrentResources());
    /**
     * Scratch fields overwritten on each call to getDetailsIncident, getNewIncidents and the
     * navigation methods; their values carry no meaning between calls.
     */
    private Incident incident;
    private List<Incident> listIncidents;

    
    public GoviIncidentService(Context context, Resources currentResources) {
        super(context, currentResources);
    }

    /**
     * Reads the database, after fetching the stored incident's newest history entries. If the
     * incident is not stored, this returns an empty Incident rather than null.
     */
    public Incident getDetailsIncident(Incident selectedIncident) {
        incident = new Incident();

        if (getDb().incidentExists(selectedIncident)) {
            // Called only for its effect; its result is discarded and the incident is then read
            // from the store.
            goviIncidentHistoryService.getIncidentHistories(selectedIncident, 10);
            incident = getDb().getIncident(selectedIncident);
        }

        return incident;
    }

    /**
     * Downloads the full list and stores every entry. When offline, or on any status other than
     * 200 or a retried 401, the store is left as it was and its current contents are returned.
     */
    public List<Incident> getIncidents() {

        if (NetworkHelper.isConnected(getContext())) {
                try {
                    urlConnection = getUrlConnection("/servico/rest/v1/incidente");

                    // getResponseCode sends the request. The error stream is non-null only for
                    // error responses, and it is logged before the status is checked.
                    statusCode = urlConnection.getResponseCode();
                    if (urlConnection.getErrorStream() != null) printUrlConnectionError(TAG, urlConnection.getErrorStream());
                    // Only a 200 body is parsed. Any other status leaves the store untouched.
                    if (statusCode == HttpURLConnection.HTTP_OK)
                        insertIncidentList(urlConnection);

                    // A 401 refreshes the token and reruns the whole fetch once. The rerun's list
                    // is dropped because the stored list is read below.
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && !retrying && goviSecurityService.refreshToken()) {
                        // Set before the recursive call so that a second 401 inside it does not
                        // recurse again. The finally block clears the flag even when the nested
                        // call throws.
                        retrying = true;
                        try {
                            getIncidents();
                        } finally {
                            retrying = false;
                        }
                    }

                } catch (final IOException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    // Any other failure, such as a parser exception, is swallowed so the method
                    // still falls through to the cached list.
                    e.printStackTrace();
                }
        }

        return getDb().getAllIncidents();
    }

    /**
     * Walks the stored list in store order and returns the entry after the one with the same RI
     * number. It returns null when that entry is last or absent. Example: with A, B, C stored, B
     * gives C and C gives null.
     */
    public Incident getNextIncident(Incident currentIncident) {
        boolean found = false;
        Incident incident = null;
        listIncidents = getDb().getAllIncidents();
        for (int i = 0; i < listIncidents.size(); i++) {
            if (found) return listIncidents.get(i);
            // Compared with equals on the stored incident's number, so a stored incident whose RI
            // number is null throws here.
            if (listIncidents.get(i).getRiNumber().equals(currentIncident.getRiNumber()))
                found = true;
        }

        return incident;
    }

    /**
     * Requests only incidents updated after the posted date of the last stored incident, inserts
     * them, and returns the whole stored list.
     */
    public List<Incident> getNewIncidents() {

        if (NetworkHelper.isConnected(getContext())) {

                try {
                    // If this returns null, the dereference on the next line is caught by the
                    // generic handler and the fetch is skipped.
                    incident = getDb().getLastInsertedIncident();
                    path = "/servico/rest/v1/incidente?atualizado_apos=" + incident.getPostedDate();
                    urlConnection = getUrlConnection(path);

                    statusCode = urlConnection.getResponseCode();
                    if (urlConnection.getErrorStream() != null) printUrlConnectionError(TAG, urlConnection.getErrorStream());
                    if (statusCode == HttpURLConnection.HTTP_OK)
                        insertIncidentList(urlConnection);

                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && !retrying && goviSecurityService.refreshToken()) {
                        retrying = true;
                        try {
                            getNewIncidents();
                        } finally {
                            retrying = false;
                        }
                    }

                } catch (final IOException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }

        return getDb().getAllIncidents();
    }

    /**
     * Returns the entry just before the matching RI number, or null when the match is first. If
     * nothing matches, the loop finishes and the last stored incident is returned. Example: with
     * A, B, C stored, B gives A and an unknown number gives C.
     */
    public Incident getPreviousIncident(Incident selectedIncident) {
        Incident previousIncident = null;
        listIncidents = getDb().getAllIncidents();
        for (int i = 0; i < listIncidents.size(); i++) {
            if (listIncidents.get(i).getRiNumber().equals(selectedIncident.getRiNumber()))
                return previousIncident;
            previousIncident = listIncidents.get(i);
        }

        return previousIncident;
    }

    /**
     * Joins the incident's group names in the Set's iteration order and returns an empty string
     * when there are none. Example: groups X and Y give "X, Y".
     */
    public String getIncidentGroupsList(String riNumber) {
        StringBuilder groupsList = new StringBuilder();

        Set<Group> groups = getDb().getGroupsFromIncident(riNumber);
        int cont = 0;

        for (Group g : groups) {
            groupsList.append(g.getName());
            // cont counts the names already appended, so no separator follows the last one.
            if (cont != (groups.size() - 1))
                groupsList.append(", ");
            cont++;
        }

        return groupsList.toString();
    }

    public void insertIncident(Incident incident) {
        getDb().insertIncident(incident);
    }

    /**
     * Parses the whole body before inserting anything, so if readIncidents throws, no incident
     * from this response is stored.
     */
    private void insertIncidentList(HttpsURLConnection urlConnection) throws IOException {

        inputStream = urlConnection.getInputStream();
        List<Incident> incidents = IncidentParser.readIncidents(inputStream);

        for (Incident i : incidents) {
            insertIncident(i);
        }
    }

    public void deleteIncident(String incidentId) {
        getDb().deleteIncident(incidentId);
    }

    /**
     * Reads the store only, with no network request.
     */
    public List<Incident> getCachedIncidents() {
        return getDb().getAllIncidents();
    }

    public List<Incident> searchIncidents(String text) {
        return getDb().searchIncidents(text);
    }

}
