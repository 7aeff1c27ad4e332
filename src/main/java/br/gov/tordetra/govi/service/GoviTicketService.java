/*
 * Handles ticket operations against the forms service. createTicket posts a ticket's JSON and
 * returns a Ticket holding the id from the server's reply. getTickets downloads a user's tickets
 * into the local database and returns the database contents. The remaining methods only read or
 * update that database. The getBaseUrl override points every request at the forms service and uses
 * the stored BASE_URL only when it lacks the text checked there. setUrlConnection fills the shared
 * urlConnection field, which each request then reads, with this class's own 30000 ms timeout and
 * no Authorization header.
 */
package br.gov.tordetra.govi.service;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import br.gov.tordetra.govi.exceptions.GoviAPIException;
import br.gov.tordetra.govi.model.Ticket;
import br.gov.tordetra.govi.parser.TicketParser;
import br.gov.tordetra.govi.ui.helper.NetworkHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class acts as a bridge between the data sent and received from the Govi backend.
 */

public class GoviTicketService extends GoviService {
    private static final String TAG = GoviTicketService.class.getCanonicalName();
    private HttpsURLConnection urlConnection;
    private int statusCode;
    /**
     * Hides GoviService.timeout, so connections built here use this 30000 ms value; setting the
     * inherited field would not change them.
     */
    private int timeout = 30000;

    public GoviTicketService(final Context context, final Resources currentResources) {
        super(context, currentResources);
    }

    /**
     * Only POST and GET are configured, matched in any letter case, and POST also enables a
     * request body. Any other requestType, or null, leaves an opened connection with the default
     * method and socket factory.
     */
    private void setUrlConnection(final String requestType, final String urlPath) throws IOException {
        urlConnection = (HttpsURLConnection) getBaseUrl(urlPath).openConnection();
        if (requestType != null && requestType.equalsIgnoreCase("POST")) {
            urlConnection.setSSLSocketFactory(getSslContext().getSocketFactory());
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
        }
        if (requestType != null && requestType.equalsIgnoreCase("GET")) {
            urlConnection.setSSLSocketFactory(getSslContext().getSocketFactory());
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
        }
    }

    @Override
    protected URL getBaseUrl(String urlPath) throws MalformedURLException {
        URL url;
        String baseURL = getSettings().getString("BASE_URL", null);
        url = new URL("https://forms.example/SCCDPortalWEB/service/formulario" + urlPath);
        if (baseURL != null) {
            if (baseURL.contains("shipyard")) {
                url = new URL("https://forms.example/SCCDPortalWEB/service/formulario" + urlPath);
            } else {
                url = new URL(baseURL + "/SCCDPortalWEB/service/formulario" + urlPath);
            }
        }
        Log.d(TAG, "GETBASEURL: " + url);
        return url;
    }

    private void insertTicket(final Ticket ticket) {
        getDb().insertTicket(ticket);
    }

    /**
     * Parses the response through TicketParser and inserts each ticket into the local database.
     */
    private void insertTicketList(final HttpsURLConnection ticketConnection) throws IOException {
        for (Ticket ticket : TicketParser.readTickets(ticketConnection)) {
            insertTicket(ticket);
        }
    }

    /**
     * Sends jsonString as given, encoded as UTF-8. On 200 the reply is parsed with
     * TicketParser.readNewTicketMessage, and its text becomes the new ticket's id; no other field
     * of the returned Ticket is set here. Any other status throws a GoviAPIException with the
     * parsed server message. Any other exception becomes the generic creation-failure message.
     */
    public Ticket createTicket(String jsonString) throws GoviAPIException {
        final Ticket newTicket = new Ticket();
        try {
            setUrlConnection("POST", "/ticket");
            Log.d(TAG, jsonString);
            final OutputStream outputStream = urlConnection.getOutputStream();
            final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(jsonString);
            writer.flush();
            writer.close();
            outputStream.close();
            urlConnection.connect();

            statusCode = urlConnection.getResponseCode();
            if (statusCode != HttpsURLConnection.HTTP_OK) {
                String body = getErrorStream(urlConnection, "");
                // The body is already a String, so it is wrapped back into a stream for the same
                // parser that reads the success reply.
                String message = TicketParser.readNewTicketMessage(new ByteArrayInputStream(body.getBytes("UTF-8")));
                // Falls back to the raw body only when the parser gave an empty message.
                if (message.isEmpty()) {
                    message = body;
                }
                throw new GoviAPIException(message);
            } else {
                final InputStream inputStream = urlConnection.getInputStream();
                final String newTicketId = TicketParser.readNewTicketMessage(inputStream);
                newTicket.setId(newTicketId);
                Log.d(TAG, "Ticket creation: " + newTicket.toString());
            }
        } catch (GoviAPIException exception) {
            Log.e(TAG, exception.getMessage());
            throw new GoviAPIException(exception.getMessage());
        } catch (Exception exception) {
            Log.e(TAG, String.valueOf(exception.getMessage()));
            exception.printStackTrace();
            throw new GoviAPIException("Falha ao criar acionamento. Favor verificar conexão Internet.");
        }

        return newTicket;
    }

    /**
     * Reads the error body into one string with the line breaks dropped, and returns message
     * unchanged if reading fails. createTicket passes an empty string, so a read failure there
     * yields an empty body.
     */
    private String getErrorStream(HttpsURLConnection ticketConnection, String message) {
        BufferedReader br = new BufferedReader(new InputStreamReader(ticketConnection.getErrorStream()));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            message = sb.toString();
        } catch (IOException e) {
            Log.d(TAG, "Error reading ErrorStream");
        }
        return message;
    }

    /**
     * Offline, it skips the request and returns the cached tickets. Online, a non-200 status or
     * any error is only logged, so the caller gets the database contents either way and cannot
     * tell a failed refresh from an empty one.
     */
    public List<Ticket> getTickets(String email) {
        if (NetworkHelper.isConnected(getContext())) {
            try {
                setUrlConnection("GET", "/tickets/" + email);
                statusCode = urlConnection.getResponseCode();
                // Logging the error body consumes it before the status decides the outcome.
                if (urlConnection.getErrorStream() != null) {
                    printUrlConnectionError(TAG, urlConnection.getErrorStream());
                }
                if (statusCode != HttpsURLConnection.HTTP_OK) {
                    throw new GoviAPIException("Status code: " + statusCode);
                } else {
                    // When everything works
                    insertTicketList(urlConnection);
                }
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
        }
        return getDb().getAllTickets();
    }

    /**
     * Reads only the local database, without any network access.
     */
    public List<Ticket> getCachedTickets() {
        return getDb().getAllTickets();
    }

    /**
     * Searches the local database by protocol; the matching rules belong to DbHelper.
     */
    public List<Ticket> searchTickets(String protocol) {
        return getDb().searchTickets(protocol);
    }

    /**
     * Marks the ticket as read in the local database only; nothing is sent to the server.
     */
    public void setTicketRead(final Ticket ticket) {
        getDb().setTicketRead(ticket);
    }
}
