/*
 * Parses the "janelasMudanca" array of a UTF-8 JSON stream into JanelaMudanca objects, each with
 * an id, name, description and start and end dates. readJanelasMudanca handles the stream and the
 * iteration. readJanelaMudancaJson maps a single object and, being public, also works on an object
 * parsed elsewhere.
 */
package br.gov.tordetra.govi.parser;

import br.gov.tordetra.govi.model.JanelaMudanca;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public abstract class JanelaMudancaParser extends Parser{
    public static List<JanelaMudanca> readJanelasMudanca(InputStream in)throws IOException{
        List<JanelaMudanca> listaJanelasMudanca = new ArrayList<JanelaMudanca>();

        InputStreamReader reader = new InputStreamReader(in, "UTF-8" );
        JsonParser parser = new JsonParser();
        // The root must be a JSON object. A missing "janelasMudanca" key gives null, and the list
        // returned is then empty.
        JsonArray jsonJanelasMudanca = ((JsonObject) parser.parse(reader))
                .getAsJsonArray("janelasMudanca");

        if(jsonJanelasMudanca != null)
            for (int i = 0; i < jsonJanelasMudanca.size(); i++) {
                JsonObject jsonJanelaMudanca = jsonJanelasMudanca.get(i).getAsJsonObject();

                listaJanelasMudanca.add(readJanelaMudancaJson(jsonJanelaMudanca));
            }

        return listaJanelasMudanca;
    }

    public static JanelaMudanca readJanelaMudancaJson(JsonObject jsonJanelaMudanca) {
        JanelaMudanca janelaMudanca = new JanelaMudanca();

        if (jsonJanelaMudanca.has("id")) {
            // The id is read through getAsInt, so a numeric string converts and JSON null becomes
            // 0.
            janelaMudanca.setId(getAsIntOrNull(jsonJanelaMudanca.get("id")));
        }
        if (jsonJanelaMudanca.has("nome")) {
            janelaMudanca.setNome(getAsStringOrNull(jsonJanelaMudanca.get("nome")));
        }
        if (jsonJanelaMudanca.has("descricao")) {
            janelaMudanca.setDescricao(getAsStringOrNull(jsonJanelaMudanca.get("descricao")));
        }
        // Start and end are read independently. A window carrying only one of them keeps the other
        // at the model default, and JSON null gives 0.
        if (jsonJanelaMudanca.has("dataInicio")) {
            janelaMudanca.setDataInicio(getAsLongOrNull(jsonJanelaMudanca.get("dataInicio")));
        }
        if (jsonJanelaMudanca.has("dataTermino")) {
            janelaMudanca.setDataTermino(getAsLongOrNull(jsonJanelaMudanca.get("dataTermino")));
        }

        return janelaMudanca;
    }
}
