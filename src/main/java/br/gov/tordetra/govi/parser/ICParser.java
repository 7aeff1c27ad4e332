/*
 * Maps a JSON array of objects into IC models by copying each object's number, name and
 * description keys. A null array gives an empty list, and JSON null values become "".
 */
package br.gov.tordetra.govi.parser;

import br.gov.tordetra.govi.model.IC;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public abstract class ICParser extends Parser {
    public static List<IC> readICs(JsonArray jsonICs) {
        List<IC> lista = new ArrayList<IC>();

        if(jsonICs != null)
            for (int i = 0; i < jsonICs.size(); i++) {
                // Elements keep their array order in the list. A non-object element makes
                // getAsJsonObject throw IllegalStateException.
                JsonObject jsonIC = jsonICs.get(i).getAsJsonObject();
                lista.add(readIcJson(jsonIC));
            }

        return lista;
    }

    public static IC readIcJson(JsonObject jsonIc) {
        IC ic = new IC();

        if (jsonIc.has("numero")) {
            ic.setNumero(getAsStringOrNull(jsonIc.get("numero")));
        }
        if (jsonIc.has("nome")) {
            ic.setNome(getAsStringOrNull(jsonIc.get("nome")));
        }
        if (jsonIc.has("descricao")) {
            ic.setDescricao(getAsStringOrNull(jsonIc.get("descricao")));
        }

        return ic;
    }
}
