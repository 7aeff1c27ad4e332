/*
 * Keeps the user's group subscriptions in step with the server and caches them in the local
 * database, where a subscribed flag separates subscribed groups from available ones. Reads refresh
 * a cache and return it. notifyGroup and subscribeGroup POST a change and, on 204, store the
 * updated object locally. Every network method follows one pattern: check connectivity, open the
 * connection, log any error body, act on the success code, and on 401 refresh the token and retry
 * once under the inherited retrying flag. The path, statusCode and urlConnection fields are shared
 * across methods and across each retry.
 */
package br.gov.tordetra.govi.service;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import br.gov.tordetra.govi.exceptions.GoviAPIExceptionPrivateGroup;
import br.gov.tordetra.govi.model.Group;
import br.gov.tordetra.govi.model.GroupSubscription;
import br.gov.tordetra.govi.parser.GroupSubscriptionParser;
import br.gov.tordetra.govi.ui.helper.NetworkHelper;
import br.gov.tordetra.govi.ui.validator.EditTextValidator;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class GoviGroupSubscriptionService extends GoviService {

    private static final String TAG = GoviGroupSubscriptionService.class.getCanonicalName();

    private String path;
    private int statusCode;
    private HttpsURLConnection urlConnection;
    private GoviSecurityService goviSecurityService = new GoviSecurityService(getContext(), getCurrentResources());

    public GoviGroupSubscriptionService(Context context, Resources resources) {
        super(context, resources);
    }

    /**
     * The subscribed cache is cleared only on 200, once the answer is read and right before it is
     * refilled. Offline, error and exception cases return the previous cached list. A 401
     * refreshes the token and retries, and the retry's data is also reached through the final
     * cache read.
     */
    public List<GroupSubscription> getGroupSubscriptionsSubscribed() {
        if (NetworkHelper.isConnected(getContext())) {
            try {
                urlConnection = getUrlConnection("/servico/rest/v1/grupo/inscritos");
                statusCode = urlConnection.getResponseCode();

                // getErrorStream is non-null only when the server sent an error body, so failures
                // are logged before the status is acted on.
                if (urlConnection.getErrorStream() != null) {
                    printUrlConnectionError(TAG, urlConnection.getErrorStream());
                }

                if (statusCode == HttpsURLConnection.HTTP_OK) {
                    insertGroupSubscriptionListSubscribed(urlConnection);
                }
                if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    if (!retrying && goviSecurityService.refreshToken()) {
                        retrying = true;
                        try {
                            getGroupSubscriptionsSubscribed();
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
        return getDb().getGroupSubscriptions(true);
    }

    /**
     * Returns true only on 204, or when the single retry after a 401 succeeds. Being offline,
     * other codes and exceptions all give false. On success the local copy stores muted as the
     * opposite of value: value false turns notifications off and stores muted true.
     */
    public boolean notifyGroup(GroupSubscription groupSubscription, boolean value) {
        if (NetworkHelper.isConnected(getContext())) {
            try {
                path = "/servico/rest/v1/grupo/ativarnotificacoes/"
                        + groupSubscription.getGroup().getName()
                        + "?v=" + value;

                urlConnection = getPostUrlConnection(path);
                urlConnection.connect();
                statusCode = urlConnection.getResponseCode();

                if (urlConnection.getErrorStream() != null) {
                    printUrlConnectionError(TAG, urlConnection.getErrorStream());
                }

                if (statusCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                    groupSubscription.setMuted(!value);
                    getDb().insertGroupSubscription(groupSubscription);
                    return true;
                }

                if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    if (!retrying && goviSecurityService.refreshToken()) {
                        retrying = true;
                        try {
                            // The finally block runs before the retry's result is returned, so the
                            // flag is already cleared when the caller sees the result.
                            return notifyGroup(groupSubscription, value);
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
        return false;
    }

    public List<GroupSubscription> searchSubscribedGroup(String query) {
        return getDb().searchSubscribedGroup(query);
    }

    /**
     * Unlike the other reads, this starts from an empty list and never falls back to the cache. An
     * invalid query, no connection, a failure or a failed retry all give an empty result.
     */
    public List<GroupSubscription> searchAvailableGroup(String query) {
        List<GroupSubscription> groupSubscriptions = new ArrayList<>();
        if (EditTextValidator.isQueryValid(query) && NetworkHelper.isConnected(getContext())) {
            try {
                // The query is URL-encoded as UTF-8, so "rede local" is sent as "q=rede+local".
                urlConnection = getUrlConnection("/servico/rest/v1/grupo/disponiveis?q="
                        + URLEncoder.encode(query, "utf-8"));
                statusCode = urlConnection.getResponseCode();

                if (urlConnection.getErrorStream() != null) {
                    printUrlConnectionError(TAG, urlConnection.getErrorStream());
                }
                if (statusCode == HttpsURLConnection.HTTP_OK) {
                    // On 200 the available cache is replaced, and groups already subscribed
                    // locally are left out of the result.
                    groupSubscriptions = getGroupSubscriptionListAvailable(urlConnection);
                }
                if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    if (!retrying && goviSecurityService.refreshToken()) {
                        retrying = true;
                        try {
                            groupSubscriptions = searchAvailableGroup(query);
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
        return groupSubscriptions;
    }

    /**
     * A 204 stores the group with subscribed set to value and returns true. A 403 throws
     * GoviAPIExceptionPrivateGroup to the caller, and a 401 refreshes the token and retries once.
     * Every other outcome, and any other exception, returns false.
     */
    public boolean subscribeGroup(GroupSubscription groupSubscription, boolean value)
            throws GoviAPIExceptionPrivateGroup {
        if (NetworkHelper.isConnected(getContext())) {
            try {

                path = "/servico/rest/v1/grupo/assinar/"
                        + groupSubscription.getGroup().getName()
                        + "?v=" + value;

                urlConnection = getPostUrlConnection(path);
                urlConnection.connect();

                int statusCode = urlConnection.getResponseCode();

                if (urlConnection.getErrorStream() != null) {
                    printUrlConnectionError(TAG, urlConnection.getErrorStream());
                }


                if (statusCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                    groupSubscription.setSubscribed(value);
                    getDb().insertGroupSubscription(groupSubscription);
                    return true;
                }

                if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    if (!retrying && goviSecurityService.refreshToken()) {
                        retrying = true;
                        try {
                            return subscribeGroup(groupSubscription, value);
                        } finally {
                            retrying = false;
                        }
                    }
                }

                // This test is reached on a 403. It is also reached after a 401 whose refresh
                // failed or was already retried; in that case it does not match and the method
                // returns false.
                if (statusCode == HttpsURLConnection.HTTP_FORBIDDEN) {
                    throw new GoviAPIExceptionPrivateGroup(
                            "Açao negada. Favor contatar gestor do grupo.");
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            } catch (GoviAPIExceptionPrivateGroup e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Both wrappers share insertGroupSubscriptionList and differ only in the flag. Only the
     * available variant hands its list back.
     */
    private List<GroupSubscription> getGroupSubscriptionListAvailable(
            HttpsURLConnection urlConnection) throws IOException {
        return insertGroupSubscriptionList(urlConnection, false);
    }

    private void insertGroupSubscriptionListSubscribed(HttpsURLConnection urlConnection)
            throws IOException {
        insertGroupSubscriptionList(urlConnection, true);
    }

    /**
     * With subscribed true, every returned group is marked subscribed and stored. With it false,
     * groups already subscribed locally are skipped, so the available list never repeats them.
     * This relies on the subscribed cache being current. The returned list holds only the groups
     * that were stored.
     */
    private List<GroupSubscription> insertGroupSubscriptionList(
            HttpsURLConnection urlConnection, boolean subscribed) throws IOException {
        List<GroupSubscription> groupSubscriptions = new ArrayList<>();
        List<GroupSubscription> groupSubscriptionsResponse =
                GroupSubscriptionParser.readGroupSubscriptions(urlConnection);
        // The cache is cleared only once the answer has been read, so a failed read keeps it.
        if (subscribed) {
            getDb().clearGroupSubscriptionSubscribed();
        } else {
            getDb().clearGroupSubscriptionAvailable();
        }

        for (GroupSubscription groupSubscription : groupSubscriptionsResponse) {
            if (subscribed) {
                groupSubscription.setSubscribed(subscribed);
                getDb().insertGroupSubscription(groupSubscription);
                groupSubscriptions.add(groupSubscription);
            } else if (!getDb().isGroupSubscriptionSubscribed(groupSubscription.getGroup())) {
                groupSubscription.setSubscribed(subscribed);
                getDb().insertGroupSubscription(groupSubscription);
                groupSubscriptions.add(groupSubscription);
            }
        }
        return groupSubscriptions;
    }

    /**
     * These cached reads use only the local database and never contact the server.
     */
    public List<GroupSubscription> getCachedGroupSubscriptionsSubscribed() {
        return getDb().getGroupSubscriptions(true);
    }

    public List<GroupSubscription> getCachedGroupSubscriptionsAvailable() {
        return getDb().getGroupSubscriptions(false);
    }

    public GroupSubscription getCachedGroupSubscription(Group group) {
        return getDb().getGroupSubscription(group);
    }
}
