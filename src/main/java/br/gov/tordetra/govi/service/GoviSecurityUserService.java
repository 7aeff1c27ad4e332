/*
 * Checks users and signs them up against two fixed hosts, bypassing the stored BASE_URL.
 * getUserProfile GETs the check endpoint for an email and returns the status text of the reply.
 * For the SEM_ACESSO_SCCD status it also saves the public user parsed from the same JSON into the
 * settings. registerPublicUser POSTs a PublicUser, saves it locally on 200, and surfaces the
 * server's message on 500. Both methods use a 15000 ms timeout, send no Authorization header, and
 * report every failure as a GoviAPIException.
 */
package br.gov.tordetra.govi.service;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import br.gov.tordetra.govi.exceptions.GoviAPIException;
import br.gov.tordetra.govi.model.PublicUser;
import br.gov.tordetra.govi.parser.PublicUserParser;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GoviSecurityUserService extends GoviSecurityService {

    private static final String TAG = GoviSecurityUserService.class.getCanonicalName();

    private URL url;
    private HttpsURLConnection urlConnection;
    private int statusCode;
    private JsonObject jsonObject;
    private JsonParser jsonParser;
    private String jsonString;
    private InputStream inputStream;
    private InputStreamReader inputStreamReader;
    private String userProfile;

    public GoviSecurityUserService(final Context context, final Resources currentResources) {
        super(context, currentResources);
    }

    /**
     * Returns the status string of a 200 reply, or an empty string when the reply has no status
     * key. Any non-200 status or exception, including a parse error, ends in the same
     * connection-failure GoviAPIException, so callers cannot tell a rejected email from a network
     * fault.
     */
    public String getUserProfile(String email) throws GoviAPIException {
        timeout = 15000;
        try {
            url = new URL("https://p-app.shipyard.example/servico/rest/v1/seguranca/check/" + email);
            /* GET METHOD */
            urlConnection = getUrlConnection("GET", url);
            statusCode = urlConnection.getResponseCode();
            if (urlConnection.getErrorStream() != null) {
                printUrlConnectionError(TAG, urlConnection.getErrorStream());
            }
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                userProfile = readUserProfile(urlConnection);
                if(userProfile.equals("SEM_ACESSO_SCCD")){
                    // The body was consumed by readUserProfile: read the user from the same object.
                    PublicUserParser.readPublicUserProfile(jsonObject).save(getSettings());
                }
            } else {
                Log.d(TAG, "Status code " + statusCode);
                throw new GoviAPIException("Falha ao realizar login. Favor verificar conexão Internet.");
            }
        }  catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
            throw new GoviAPIException("Falha ao realizar login. Favor verificar conexão Internet.");
        }
        return userProfile;
    }

    /**
     * Parses the body into the jsonObject field and also sets userProfile, so getUserProfile can
     * reuse the parsed object afterwards. A body that is not a JSON object throws
     * ClassCastException, which getUserProfile converts into its failure exception.
     */
    private String readUserProfile(HttpsURLConnection urlConnection) throws IOException {
        userProfile = "";
        inputStream = urlConnection.getInputStream();
        inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        jsonParser = new JsonParser();
        jsonObject = (JsonObject)jsonParser.parse(inputStreamReader);
        if(jsonObject.has("status")){
            userProfile = jsonObject.get("status").getAsString();
        }
        return userProfile;
    }

    /**
     * Sends publicUser.toJson() as the body; on 200 it saves the user in the settings and returns
     * normally. A 500 reply is read as a JSON error with a message field, and that message is
     * thrown. Any other status logs the error body and throws the sign-up failure text. The catch
     * rethrows a GoviAPIException unchanged and wraps anything else, such as a malformed 500 body,
     * in the login-failure text also used by getUserProfile.
     */
    public void registerPublicUser(PublicUser publicUser) throws Exception {
        timeout = 15000;
        try {
            url = new URL("https://forms.example/SCCDPortalWEB/service/formulario/usuario");
            urlConnection = getUrlConnection("POST", url);
            jsonObject = publicUser.toJson();
            jsonString = jsonObject.toString();
            sendJsonString(urlConnection, jsonString);
            statusCode = urlConnection.getResponseCode();
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                publicUser.save(getSettings());
            }else if (statusCode == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
                String errorMessage = "";
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (IOException e) {
                    // If reading fails, whatever lines were read so far are kept, and the parse
                    // below works on that text.
                    Log.d(TAG, "Error reading ErrorStream");
                }
                jsonParser = new JsonParser();
                Log.d(TAG, sb.toString());
                jsonObject = (JsonObject)jsonParser.parse(sb.toString());
                errorMessage = jsonObject.get("message").getAsString();
                throw new GoviAPIException(errorMessage);
            }else {
                if (urlConnection.getErrorStream() != null) {
                    printUrlConnectionError(TAG, urlConnection.getErrorStream());
                }
                throw new GoviAPIException("Falha ao realizar cadastro. Favor verificar conexão Internet.");
            }
        }  catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
            if(e instanceof GoviAPIException){
                throw e;
            }else {
                throw new GoviAPIException("Falha ao realizar login. Favor verificar conexão Internet.");
            }
        }
    }
}
