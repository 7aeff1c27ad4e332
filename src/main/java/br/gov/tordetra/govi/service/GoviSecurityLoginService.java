/*
 * Signs the user in through the security endpoints and also requests password resets. Each call
 * sets a 15000 ms timeout, opens a connection through the inherited helpers, and branches on the
 * HTTP status. A 200 from either login is passed to saveUser, which stores the tokens and user
 * fields through the inherited preferences editor. loginCPF and forgetPassword report every
 * failure as a GoviAPIException carrying a message for the user, while loginQRCode catches its own
 * failures and returns false.
 */
package br.gov.tordetra.govi.service;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.Log;

import br.gov.tordetra.govi.exceptions.GoviAPIException;
import br.gov.tordetra.govi.exceptions.GoviAPIExceptionQRCodeExpired;
import br.gov.tordetra.govi.exceptions.GoviAPIExceptionUnauthorized;
import br.gov.tordetra.govi.ui.helper.NetworkHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GoviSecurityLoginService extends GoviSecurityService {

    private static final String TAG = GoviSecurityLoginService.class.getCanonicalName();

    private URL url;
    private JsonObject jsonObject;
    private HttpsURLConnection urlConnection;
    private String jsonString;
    private InputStreamReader inputStreamReader;
    private JsonParser jsonParser;
    private int statusCode;

    public GoviSecurityLoginService(Context context, Resources currentResources) {
        super(context, currentResources);
    }

    /**
     * Throws before opening any connection when offline. A 401 maps to the wrong-credentials
     * message. Every other non-200 status, and any error that is not a GoviAPIException, maps to
     * the connection message.
     */
    public void loginCPF(String cpf, String pw) throws GoviAPIException, IOException {

        timeout = 15000;

        if (!NetworkHelper.isConnected(getContext()))
            throw new GoviAPIException("Falha ao realizar login. Favor verificar conexão Internet.");

        try {


            url = new URL("https://app.example/servico/rest/v1/seguranca/login");

            urlConnection = getUrlConnection("POST", url);

            // The request body has three members: usuario, pwd and device_info.
            jsonObject = new JsonObject();
            jsonObject.addProperty("usuario", cpf);
            jsonObject.addProperty("pwd", pw);
            jsonObject.add("device_info", getDeviceInfo());

            jsonString = jsonObject.toString();

            sendJsonString(urlConnection, jsonString);

            statusCode = urlConnection.getResponseCode();
            if (urlConnection.getErrorStream() != null) printUrlConnectionError(TAG, urlConnection.getErrorStream());

            if (statusCode == HttpURLConnection.HTTP_OK) {
                saveUser(urlConnection.getInputStream());
            } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new GoviAPIException("CPF ou Senha estão incorretos. Favor verificar.");
            } else {
                throw new GoviAPIException("Falha ao realizar login. Favor verificar conexão Internet.");
            }

        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" before logging.
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();

            // This also catches the GoviAPIException thrown inside the try. Rethrowing it keeps
            // its specific message, while anything else is replaced by the generic one.
            if (e instanceof GoviAPIException) {
                throw e;
            } else {
                throw new GoviAPIException("Falha ao realizar login. Favor verificar conexão Internet.");
            }
        }
    }

    /**
     * Posts the token object with the refresh token in a JWT Authorization header and returns true
     * only on 200. The 401 and 403 exceptions are caught by the catch below and logged, so they
     * end as false like every other status or error.
     */
    public boolean loginQRCode(JsonObject token, String refreshToken) {

        timeout = 15000;

        try {
            // Autenticacao
            url = getBaseUrl("/servico/rest/v1/seguranca/token");

            urlConnection = getUrlConnection("POST", url);
            urlConnection.setRequestProperty("Authorization", "JWT " + refreshToken);

            jsonString = token.toString();
            sendJsonString(urlConnection, jsonString);

            Log.d(TAG, "Json loginQRCode token sent");

            statusCode = urlConnection.getResponseCode();
            if (urlConnection.getErrorStream() != null) printUrlConnectionError(TAG, urlConnection.getErrorStream());

            if (statusCode == HttpURLConnection.HTTP_OK) {
                saveUser(urlConnection.getInputStream());
                return true;
            } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new GoviAPIExceptionQRCodeExpired("QR Code expirado");
            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new GoviAPIExceptionUnauthorized("Sem autorização de acesso.");
            }

        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Only 204 counts as success. The user name is appended to the path as given, and any other
     * status or error becomes a GoviAPIException.
     */
    public void forgetPassword(String userName) throws GoviAPIException {

        timeout = 15000;

        if (!NetworkHelper.isConnected(getContext()))
            throw new GoviAPIException("Falha ao reenviar senha. Favor verificar conexão Internet.");

        try {
            url = new URL("https://app.example/servico/rest/v1/seguranca/senha/" + userName);

            urlConnection = getUrlConnection("GET", url);

            statusCode = urlConnection.getResponseCode();

            if (urlConnection.getErrorStream() != null) printUrlConnectionError(TAG, urlConnection.getErrorStream());

            if (statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
                Log.e(TAG, "Status code " + statusCode);
                throw new GoviAPIException("Falha ao reenviar senha. Favor verificar conexão Internet.");
            }

        } catch (GoviAPIException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            throw new GoviAPIException("Falha ao reenviar senha. Favor verificar conexão Internet.");
        }
    }

    /**
     * Before parsing, rewrites the stored BASE_URL setting when it is missing or holds the old
     * address, and applies that change on its own. It then parses the login response and queues
     * the tokens and user fields on the editor.
     */
    @NonNull
    private void saveUser(InputStream inputStream) throws UnsupportedEncodingException {
        String url = getSettings().getString("BASE_URL", null);

        boolean isOldUrl = (url != null && url.equals("https://old-app.example"));

        if (url == null || isOldUrl) {
            Log.d(TAG, "Updating URL or baseUrl == null");
            editor.putString("BASE_URL", "https://app.example");
            editor.apply();
        }

        inputStreamReader = new InputStreamReader(inputStream, "UTF-8");

        // inicia o parser json
        jsonParser = new JsonParser();

        // The cast requires the response root to be a JSON object. Otherwise the
        // ClassCastException reaches the calling login method's catch.
        jsonObject = (JsonObject) jsonParser.parse(inputStreamReader);

        // grava tokens e dados do usuario nas preferencias

        editor.putString("access_token", jsonObject.get("access_token").getAsString());
        editor.putString("refresh_token", jsonObject.get("refresh_token").getAsString());

        // A missing key makes get return null, and the following getAs call throws. When that
        // happens, this method's final apply is skipped.
        JsonObject usuarioObj = jsonObject.get("user").getAsJsonObject();

        String nameUser = usuarioObj.get("nome").getAsString();
        String userId = usuarioObj.get("id_usuario").getAsString();
        String countryId = usuarioObj.get("cpf").getAsString();

        editor.putString("userDisplayName", nameUser);
        editor.putString("userid", userId);
        editor.putString("countryid", countryId);

        // Always stored as v1, whatever the response contains.
        editor.putString("version", "v1");

        // A single apply commits all the edits queued since the BASE_URL update.
        editor.apply();
    }

}
