/*
 * Fetches the member list of a group from the server and keeps it in the local database, which
 * every public method reads from. Only getGroupPersons(Group) touches the network; the other
 * methods are database lookups or route to it. The statusCode and urlConnection fields are shared
 * by the request and its retry, so they hold whichever request ran last.
 */
package br.gov.tordetra.govi.service;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import br.gov.tordetra.govi.Constants;
import br.gov.tordetra.govi.model.Group;
import br.gov.tordetra.govi.parser.GroupPersonParser;
import br.gov.tordetra.govi.ui.helper.NetworkHelper;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class GoviGroupService extends GoviService {

    private static final String TAG = GoviGroupService.class.getCanonicalName();

    private String path;
    private int statusCode;
    private HttpsURLConnection urlConnection;
    /**
     * Field initializers run after the super constructor returns, so these getters are called once
     * GoviService's constructor has completed.
     */
    private GoviSecurityService goviSecurityService = new GoviSecurityService(getContext(), getCurrentResources());

    public GoviGroupService(Context context, Resources resources) {
        super(context, resources);
    }

    /**
     * A 200 response stores the persons on the group and in the database. A 401 refreshes the
     * token and retries once. The retry's return value is ignored because the final cache read
     * returns its data anyway. When offline or on failure, the previously cached persons are
     * returned.
     */
    public List<String> getGroupPersons(Group group) {
        if (NetworkHelper.isConnected(getContext())) {
            try {
                urlConnection = getUrlConnection(Constants.URL_GROUP_PERSONS + group.getName());
                statusCode = urlConnection.getResponseCode();
                if (statusCode == HttpsURLConnection.HTTP_OK) {
                    List<String> persons = GroupPersonParser.readGroupPersons(urlConnection);
                    group.setPersons(persons);
                    getDb().insertGroup(group);
                }
                if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    // The inherited retrying flag is set around the recursive call and cleared in
                    // finally. A second 401 inside the retry therefore does not refresh again, and
                    // each outer call retries at most once.
                    if (!retrying && goviSecurityService.refreshToken()) {
                        retrying = true;
                        try {
                            getGroupPersons(group);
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
        return getDb().getGroup(group.getName()).getPersons();
    }

    /**
     * The blank fields do not matter here; only the name is used, as the lookup key.
     */
    public List<String> getCachedGroupPersons(String groupName) {
        Group group = new Group(groupName, "", "");
        return getCachedGroupPersons(group);
    }

    private List<String> getCachedGroupPersons(Group group) {
        return getDb().getGroup(group.getName()).getPersons();
    }

    public Group getGroupDetail(Group group) {
        return getDb().getGroup(group.getName());
    }

    /**
     * Loads the stored group first, so the refresh updates and re-stores that cached object.
     */
    public List<String> getGroupPersons(String groupName) {
        Group group = getDb().getGroup(groupName);
        return getGroupPersons(group);
    }

    /**
     * Searches the stored member list only, with no network call.
     */
    public List<String> searchGroupPersons(String groupName, String query) {
        Group group = new Group(groupName, "", "");
        return searchGroupPersons(group, query);
    }

    public List<String> searchGroupPersons(Group group, String query) {
        return getDb().searchGroupPersons(group, query);
    }
}
