/*
 * Turns JSON bodies from the ticket endpoints into Ticket objects and strings, using the value
 * helpers inherited from Parser. readTickets reads a top-level array from a connection and maps
 * each element with readTicketListJson. readNewTicketJson maps a single creation response,
 * including its nested ticketDetails object and extra-field list. readNewTicketMessage pulls one
 * message string from a stream. Only keys that are present trigger a setter, so absent keys leave
 * the Ticket's own defaults in place, and all methods are static with no shared state.
 */
package br.gov.tordetra.govi.parser;

import br.gov.tordetra.govi.model.Ticket;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public abstract class TicketParser extends Parser{

    /**
     * The body must be a JSON array at top level, or the cast fails with ClassCastException. Each
     * element must be an object, or getAsJsonObject throws. Tickets come back in array order, and
     * an empty array gives an empty list.
     */
    public static List<Ticket> readTickets(HttpsURLConnection urlConnection) throws IOException {
        List<Ticket> tickets = new ArrayList<>();

        InputStream inputStream = urlConnection.getInputStream();

        // UTF-8 is named so decoding does not depend on the device's default charset.
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        JsonParser parser = new JsonParser();

        JsonArray jsonArray = (JsonArray) parser.parse(inputStreamReader);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

                Ticket ticket = readTicketListJson(jsonObject);
                tickets.add(ticket);
            }
        }
        return tickets;
    }

    /**
     * Maps the fields of one list entry. The description here comes from "descricao", while
     * readNewTicketJson fills the same field from "detalhamentoDemanda".
     */
    private static Ticket readTicketListJson(JsonObject jsonObject) {
        Ticket ticket = new Ticket();

        if (jsonObject.has("numero")) {
            ticket.setId(getAsStringOrNull(jsonObject.get("numero")));
        }
        if (jsonObject.has("classificacao")) {
            ticket.setClassification(getAsStringOrNull(jsonObject.get("classificacao")));
        }
        if (jsonObject.has("dtEmissao")) {
            ticket.setCreatedDate(getAsLongOrNull(jsonObject.get("dtEmissao")));
        }
        if (jsonObject.has("descricao")) {
            ticket.setDescription(getAsStringOrNull(jsonObject.get("descricao")));
        }
        if (jsonObject.has("status")) {
            ticket.setStatus(getAsStringOrNull(jsonObject.get("status")));
        }
        if (jsonObject.has("solucao")) {
            ticket.setSolution(getAsStringOrNull(jsonObject.get("solucao")));
        }
        // Every ticket parsed from a list is marked unread, whatever the JSON holds.
        ticket.setRead(false);

        return ticket;
    }

    /**
     * A body without a "message" key yields an empty string. The body must parse to a JSON object,
     * or the cast fails.
     */
    public static String readNewTicketMessage(InputStream inputStream) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        JsonParser parser = new JsonParser();

        JsonObject jsonObject = (JsonObject) parser.parse(inputStreamReader);
        return (jsonObject != null && jsonObject.has("message"))
                ? getAsStringOrNull(jsonObject.get("message")) : "";

    }

    /**
     * Signature, timestamp, message, system and timeout are read from the top level. Catalogue,
     * offer, description and extra fields come from the nested ticketDetails object.
     */
    public static Ticket readNewTicketJson(JsonObject jsonObject) {
        Ticket ticket = new Ticket();
        if (jsonObject.has("assinatura")) {
            ticket.setSignature(getAsStringOrNull(jsonObject.get("assinatura")));
        }
        if (jsonObject.has("timestamp")) {
            ticket.setTimestamp(getAsLongOrNull(jsonObject.get("timestamp")));
        }
        if (jsonObject.has("friendlyMessage")) {
            ticket.setFriendlyMessage(getAsStringOrNull(jsonObject.get("friendlyMessage")));
        }
        if (jsonObject.has("sistema")) {
            ticket.setSystem(getAsStringOrNull(jsonObject.get("sistema")));
        }
        if (jsonObject.has("validTimeout")) {
            ticket.setValidTimeout(getAsIntOrNull(jsonObject.get("validTimeout")));
        }
        if (jsonObject.has("ticketDetails")) {
            // The value is dereferenced right away, so when "ticketDetails" is present it must
            // hold an object.
            JsonObject ticketDetails = getAsJsonObjectOrNull(jsonObject.get("ticketDetails"));
            if (ticketDetails.has("catalogo")) {
                ticket.setCatalog(getAsStringOrNull(ticketDetails.get("catalogo")));
            }
            if (ticketDetails.has("offeringNumber")) {
                ticket.setOffer(getAsStringOrNull(ticketDetails.get("offeringNumber")));
            }
            if (ticketDetails.has("detalhamentoDemanda")) {
                ticket.setDescription(getAsStringOrNull(ticketDetails.get("detalhamentoDemanda")));
            }
            // Each array entry becomes one map entry, keyed by "pmscoffdialogid" with its "value",
            // and a missing part becomes "". Later entries overwrite earlier ones with the same
            // key: [{pmscoffdialogid:"a",value:"1"},{value:"2"},{value:"3"}] gives {a=1, ""=3}.
            if (ticketDetails.has("camposExtras")) {
                JsonArray extraFieldsArray = getAsJsonArrayOrNull(ticketDetails.get("camposExtras"));
                Map<String, String> extraFields = new HashMap<>();
                if (extraFieldsArray != null) {
                    for (int i = 0; i < extraFieldsArray.size(); i++) {
                        JsonObject field = extraFieldsArray.get(i).getAsJsonObject();
                        String key = "";
                        String value = "";
                        if (field.has("pmscoffdialogid"))
                            key = getAsStringOrNull(field.get("pmscoffdialogid"));
                        if (field.has("value"))
                            value = getAsStringOrNull(field.get("value"));
                        extraFields.put(key, value);
                    }
                    // The map is set only when the array helper gives a non-null result; otherwise
                    // the ticket's extra fields are left as they were.
                    ticket.setExtraFields(extraFields);
                }
            }
        }
        return ticket;
    }

}
