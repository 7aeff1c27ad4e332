/*
 * Builds activity model objects from already-parsed Gson JSON rather than from a stream.
 * readAtividades walks an array and hands each element to readAtividadeJson, which copies up to
 * five optional keys onto a fresh Atividade. MudancaParser calls it for the activity list nested
 * inside each change.
 */
package br.gov.tordetra.govi.parser;

import br.gov.tordetra.govi.model.Atividade;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public abstract class AtividadeParser extends Parser{
    public static List<Atividade> readAtividades(JsonArray jsonAtividades) {
        List<Atividade> listaAtividades = new ArrayList<Atividade>();

        // A null array gives an empty list instead of null, so callers can iterate the result
        // directly.
        if(jsonAtividades != null)
            for (int i = 0; i < jsonAtividades.size(); i++) {
                // Each element must be a JSON object, because getAsJsonObject throws
                // IllegalStateException for any other kind.
                JsonObject jsonAtividade = jsonAtividades.get(i).getAsJsonObject();
                listaAtividades.add(readAtividadeJson(jsonAtividade));
            }

        return listaAtividades;
    }

    public static Atividade readAtividadeJson(JsonObject jsonAtividade) {
        Atividade atividade = new Atividade();

        // A missing key leaves that Atividade field at its default. A key holding JSON null
        // becomes "" for the text fields or 0 for the status date, through the Parser helpers.
        if(jsonAtividade.has("ticketId")){
            atividade.setTicketId(getAsStringOrNull(jsonAtividade.get("ticketId")));
        }
        if(jsonAtividade.has("descricao")){
            atividade.setDescricao(getAsStringOrNull(jsonAtividade.get("descricao")));
        }
        if(jsonAtividade.has("grupoProprietario")){
            atividade.setGrupoProprietario(getAsStringOrNull(jsonAtividade.get("grupoProprietario")));
        }
        if(jsonAtividade.has("status")){
            atividade.setStatus(getAsStringOrNull(jsonAtividade.get("status")));
        }
        if(jsonAtividade.has("dataStatus")){
            atividade.setDataStatus(getAsLongOrNull(jsonAtividade.get("dataStatus")));
        }

        return atividade;
    }
}
