/*
 * Serves change windows, and the changes inside one window, from a REST endpoint. The window list
 * is written to the local store and then read back from it, so offline or failing calls still
 * return the cached windows. The changes of a window are never stored; they come only from the
 * network and are sorted by ticket id in descending order. Both methods retry once after a 401
 * when the security service refreshes the token, guarded by the inherited retrying flag.
 */
package br.gov.tordetra.govi.service;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import br.gov.tordetra.govi.model.JanelaMudanca;
import br.gov.tordetra.govi.model.Mudanca;
import br.gov.tordetra.govi.parser.JanelaMudancaParser;
import br.gov.tordetra.govi.parser.MudancaParser;
import br.gov.tordetra.govi.ui.helper.NetworkHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class GoviJanelaMudancaService extends GoviService {

    private static final String TAG = GoviJanelaMudancaService.class.getCanonicalName();
    private HttpsURLConnection urlConnection;
    private int statusCode;
    private String path;
    /**
     * Used here only to refresh the token after a 401.
     */
    private GoviSecurityService goviSecurityService = new GoviSecurityService(getContext(), getCurrentResources());


    public GoviJanelaMudancaService(Context context, Resources currentResources) {
        super(context, currentResources);
    }

    public List<JanelaMudanca> getJanelasMudanca() {

        if (NetworkHelper.isConnected(getContext())) {

                try {
                    urlConnection = getUrlConnection("/servico/rest/v1/mudanca/janelas");

                    statusCode = urlConnection.getResponseCode();

                    // Each parsed window is inserted separately. If the parser throws, the catch
                    // below skips every insert and the cached list is still returned.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        List<JanelaMudanca> janelasMudanca = JanelaMudancaParser.readJanelasMudanca(urlConnection.getInputStream());

                        for (JanelaMudanca janela : janelasMudanca) {
                            getDb().insertJanelaMudanca(janela);
                        }
                    }

                    // The rerun's result is ignored because the stored list is read at the end
                    // anyway.
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && !retrying && goviSecurityService.refreshToken()) {
                        retrying = true;
                        try {
                            getJanelasMudanca();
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

        return getDb().getAllJanelasMudanca();
    }

    /**
     * Starts with an empty list and only a 200 response replaces it, so offline calls, errors and
     * other statuses return an empty list rather than cached data.
     */
    public List<Mudanca> getMudancas(int janelaId) {
        List<Mudanca> mudancas = new ArrayList<>();

        if (NetworkHelper.isConnected(getContext())) {

                try {
                    urlConnection = getUrlConnection("/servico/rest/v1/mudanca/janela/" + janelaId);

                    statusCode = urlConnection.getResponseCode();

                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        mudancas = MudancaParser.readMudancas(urlConnection.getInputStream());
                    }

                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && !retrying && goviSecurityService.refreshToken()) {
                        retrying = true;
                        try {
                            // Unlike the window list, the retry returns the rerun's already sorted
                            // result directly. The finally block clears retrying before that value
                            // reaches the caller.
                            return getMudancas(janelaId);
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

        // Ordena por ticket em ordem decrescente
        Collections.sort(mudancas, new Comparator<Mudanca>() {
            @Override
            public int compare(Mudanca m1, Mudanca m2) {
                // Comparing m2 to m1 reverses the natural order. Example: tickets 5, 9, 7 end up
                // as 9, 7, 5.
                return m2.getTicketId().compareTo(m1.getTicketId());
            }
        });

        return mudancas;
    }

    /**
     * Both lookups below read only the store.
     */
    public List<JanelaMudanca> searchJanelasMudanca(String text) {
        return getDb().searchJanelasMudanca(text);
    }

    public List<JanelaMudanca> getCachedJanelasMudanca() {
        return getDb().getAllJanelasMudanca();
    }

}
