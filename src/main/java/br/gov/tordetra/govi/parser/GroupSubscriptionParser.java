/*
 * Turns the "grupos" array of an HTTPS response into GroupSubscription objects.
 * readGroupSubscriptions reads the body as UTF-8, parses it, and passes each object element to
 * readGroupSubscriptionsJson. That method fills a new Group from the name, description and manager
 * keys, then wraps it together with the mandatory and muted flags. Missing keys keep the model
 * defaults, and JSON null becomes "" or false.
 */
package br.gov.tordetra.govi.parser;

import br.gov.tordetra.govi.model.Group;
import br.gov.tordetra.govi.model.GroupSubscription;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public abstract class GroupSubscriptionParser extends Parser {
    /**
     * Each call builds its own Group, so no two subscriptions returned share a Group instance.
     */
    private static GroupSubscription readGroupSubscriptionsJson(JsonObject jsonGroupSubscription) {
        GroupSubscription groupSubscription = new GroupSubscription();
        Group group = new Group();
        if (jsonGroupSubscription.has("nome")) {
            group.setName(getAsStringOrNull(jsonGroupSubscription.get("nome")));
        }
        if (jsonGroupSubscription.has("descricao")) {
            group.setDescription(getAsStringOrNull(jsonGroupSubscription.get("descricao")));
        }
        if (jsonGroupSubscription.has("nomeGestor")) {
            group.setManager(getAsStringOrNull(jsonGroupSubscription.get("nomeGestor")));
        }
        // The group is attached even when none of its keys are present, so every returned
        // subscription carries a non-null Group.
        groupSubscription.setGroup(group);

        // JSON null for either flag maps to false through getAsBooleanOrNull.
        if (jsonGroupSubscription.has("obrigatorio")) {
            groupSubscription.setMandatory(getAsBooleanOrNull(jsonGroupSubscription.get("obrigatorio")));
        }
        if (jsonGroupSubscription.has("silenciado")) {
            groupSubscription.setMuted(getAsBooleanOrNull(jsonGroupSubscription.get("silenciado")));
        }

        return groupSubscription;
    }

    public static List<GroupSubscription> readGroupSubscriptions(HttpsURLConnection connection)throws IOException{
        List<GroupSubscription> listaGroupSubscriptions = new ArrayList<GroupSubscription>();

        InputStream in = connection.getInputStream();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8" );
        JsonParser parser = new JsonParser();
        // The body root must be a JSON object. A missing "grupos" key makes getAsJsonArray return
        // null, which the check below turns into an empty list.
        JsonArray jsonGroupSubscriptions= ((JsonObject) parser.parse(reader))
                .getAsJsonArray("grupos");

        if(jsonGroupSubscriptions != null)
            for (int i = 0; i < jsonGroupSubscriptions.size(); i++) {
                JsonObject jsonGroupSubscription = jsonGroupSubscriptions.get(i).getAsJsonObject();
                listaGroupSubscriptions.add(readGroupSubscriptionsJson(jsonGroupSubscription));
            }

        return listaGroupSubscriptions;

    }
}
