/*
 * Reads the body of an HTTPS connection as UTF-8 JSON and returns the "nome" value of each object
 * in its "pessoas" array, in array order.
 */
package br.gov.tordetra.govi.parser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public abstract class GroupPersonParser extends Parser{
    public static List<String> readGroupPersons(HttpsURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8" );
        JsonParser parser = new JsonParser();
        // The top-level value must be a JSON object. Gson's getAsJsonArray returns null when
        // "pessoas" is absent, and the check below then yields an empty list.
        JsonArray jsonGroupPersons = ((JsonObject) parser.parse(reader))
                .getAsJsonArray("pessoas");

        List<String> listaPessoas = new ArrayList<String>();

        if(jsonGroupPersons != null)
            for (int i = 0; i < jsonGroupPersons.size(); i++) {
                // A person whose "nome" is JSON null is added as "".
                listaPessoas.add(getAsStringOrNull(jsonGroupPersons.get(i).getAsJsonObject().get("nome")));
            }

        return listaPessoas;
    }
}
