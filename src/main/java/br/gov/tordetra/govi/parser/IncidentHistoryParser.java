/*
 * Reads the "historicos" array from an HTTPS response body, decoded as UTF-8, into IncidentHistory
 * entries. readIncidentHistories reads the stream and walks the array. The private
 * readIncidentHistoryJson maps one object, renaming keys onto the model's English setters:
 * description to detail, creator to person name, creation date to posted date. Absent keys keep
 * the defaults, and JSON null turns strings into "" and numbers into 0.
 */
package br.gov.tordetra.govi.parser;

import br.gov.tordetra.govi.model.IncidentHistory;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public abstract class IncidentHistoryParser extends Parser{
    private static IncidentHistory readIncidentHistoryJson(JsonObject jsonIncidentHistory) {
        IncidentHistory incidentHistory = new IncidentHistory();

        if (jsonIncidentHistory.has("descricao")) {
            incidentHistory.setDetail(getAsStringOrNull(jsonIncidentHistory.get("descricao")));
        }
        if (jsonIncidentHistory.has("grupoProprietario")) {
            incidentHistory.setOwnerGroup(getAsStringOrNull(jsonIncidentHistory.get("grupoProprietario")));
        }
        if (jsonIncidentHistory.has("id")) {
            // Gson's getAsInt also converts a numeric string, so both 42 and "42" give 42. A
            // non-numeric string throws NumberFormatException.
            incidentHistory.setId(getAsIntOrNull(jsonIncidentHistory.get("id")));
        }
        if (jsonIncidentHistory.has("criadoPor")) {
            incidentHistory.setPersonName(getAsStringOrNull(jsonIncidentHistory.get("criadoPor")));
        }
        if (jsonIncidentHistory.has("dataCriacao")) {
            incidentHistory.setPostedDate(getAsLongOrNull(jsonIncidentHistory.get("dataCriacao")));
        }
        if (jsonIncidentHistory.has("ticketId")) {
            // Stored as riNumber, the same field IncidentParser fills from this key.
            incidentHistory.setRiNumber(getAsStringOrNull(jsonIncidentHistory.get("ticketId")));
        }

        return incidentHistory;
    }

    public static List<IncidentHistory> readIncidentHistories(HttpsURLConnection connection) throws IOException{
        List<IncidentHistory> listaIncidentHistory = new ArrayList<IncidentHistory>();

        InputStream in = connection.getInputStream();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8" );
        JsonParser parser = new JsonParser();
        // The root must be a JSON object. A missing "historicos" array comes back null, and the
        // method then returns an empty list.
        JsonArray jsonIncidentsHistory = ((JsonObject) parser.parse(reader))
                .getAsJsonArray("historicos");

        if(jsonIncidentsHistory != null)
            for (int i = 0; i < jsonIncidentsHistory.size(); i++) {
                JsonObject jsonIncidentHistory = jsonIncidentsHistory.get(i).getAsJsonObject();

                listaIncidentHistory.add(readIncidentHistoryJson(jsonIncidentHistory));
            }

        return listaIncidentHistory;
    }
}
