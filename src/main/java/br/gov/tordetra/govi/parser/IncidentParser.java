/*
 * Converts an "incidentes" JSON document, read as UTF-8 from any InputStream, into Incident
 * models. readIncidents parses the whole document, then calls readIncidentJson for each element.
 * That method logs the raw object at debug level and copies dates, SLA values, status and text
 * fields. It then builds a set of Group objects from the nested "grupos" array. The groups step
 * runs on every call, so an incident without groups gets an empty set, not null.
 */
package br.gov.tordetra.govi.parser;

import android.util.Log;

import br.gov.tordetra.govi.model.Group;
import br.gov.tordetra.govi.model.Incident;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class IncidentParser extends Parser {
    public static Incident readIncidentJson(JsonObject jsonIncident) {
        Incident incident = new Incident();
	    // Starts empty so the group loop runs zero times when "grupos" is absent.
	    // getAsJsonArrayOrNull likewise substitutes an empty array for JSON null.
	    JsonArray jsonGroups = new JsonArray();

        // Writes the whole incident object to the debug log under a fixed tag on every call.
        Log.d("JSONPARSERINCIDENTE", jsonIncident.toString());

        if (jsonIncident.has("dataAlteracao")) {
            incident.setChangedDate(getAsLongOrNull(jsonIncident.get("dataAlteracao")));
        }
        if (jsonIncident.has("dataCriacao")) {
            incident.setPostedDate(getAsLongOrNull(jsonIncident.get("dataCriacao")));
        }
        if (jsonIncident.has("dataValidade")) {
            incident.setExpiresDate(getAsLongOrNull(jsonIncident.get("dataValidade")));
        }
        if (jsonIncident.has("descricao")) {
            incident.setDemand(getAsStringOrNull(jsonIncident.get("descricao")));
        }
        if (jsonIncident.has("descricaoIC")) {
            incident.setAffectedIc(getAsStringOrNull(jsonIncident.get("descricaoIC")));
        }
        if (jsonIncident.has("ticketId")) {
            incident.setRiNumber(getAsStringOrNull(jsonIncident.get("ticketId")));
        }
        // Consumed and maximum SLA values are read as plain longs with 0 for JSON null. No unit
        // conversion happens here, so consumed 3600 and maximum 7200 are stored as 3600 and 7200.
        if (jsonIncident.has("slaConsumidoAteUltimoStatus")) {
            incident.setConsumedTime(getAsLongOrNull(jsonIncident.get("slaConsumidoAteUltimoStatus")));
        }
        if (jsonIncident.has("slaMaximo")) {
            incident.setMaximumTime(getAsLongOrNull(jsonIncident.get("slaMaximo")));
        }
        if (jsonIncident.has("status")) {
            incident.setStatus(getAsStringOrNull(jsonIncident.get("status")));
        }
        if (jsonIncident.has("titulo")) {
            incident.setClassification(getAsStringOrNull(jsonIncident.get("titulo")));
        }
        if (jsonIncident.has("grupos")) {
            jsonGroups = getAsJsonArrayOrNull(jsonIncident.get("grupos"));
        }

        // Groups go into a HashSet. Whether two groups with the same name merge depends on how
        // Group defines equals and hashCode.
        Set<Group> lista = new HashSet<Group>();

        for (JsonElement grupo : jsonGroups) {
            JsonObject jsonGroup = grupo.getAsJsonObject();
            Group group = new Group();

            // Each group entry must be an object with a non-null "nome" string. Only the name is
            // copied, and any other keys of the group are ignored.
            group.setName(jsonGroup.get("nome").getAsString());
            lista.add(group);
        }

        incident.setGroups(lista);

        return incident;
    }

    public static List<Incident> readIncidents(InputStream in) throws IOException{
        List<Incident> listaIncidents = new ArrayList<Incident>();

        InputStreamReader reader = new InputStreamReader(in, "UTF-8" );
        JsonParser parser = new JsonParser();
        // The root must be a JSON object. A missing "incidentes" key gives null here, and the
        // method returns an empty list.
        JsonArray jsonIncidents = ((JsonObject) parser.parse(reader))
                .getAsJsonArray("incidentes");

        if(jsonIncidents != null)
            for (int i = 0; i < jsonIncidents.size(); i++) {
                JsonObject jsonIncident = jsonIncidents.get(i).getAsJsonObject();

                listaIncidents.add(readIncidentJson(jsonIncident));
            }

        return listaIncidents;
    }
}
