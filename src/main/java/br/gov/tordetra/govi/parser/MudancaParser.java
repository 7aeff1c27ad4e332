/*
 * Builds Mudanca change records from a UTF-8 JSON stream whose root holds a "mudancas" array.
 * readMudancaJson copies the scalar keys itself and delegates nested structures to sibling
 * parsers. PessoaResumoParser handles the requester object, AtividadeParser the activity list, and
 * ICParser both IC lists. Those delegates take pre-parsed Gson elements, so this class is the only
 * one of them that touches the stream.
 */
package br.gov.tordetra.govi.parser;

import br.gov.tordetra.govi.model.Mudanca;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public abstract class MudancaParser extends Parser{

    public static List<Mudanca> readMudancas(InputStream in)throws IOException{
        List<Mudanca> listaMudancas = new ArrayList<Mudanca>();

        InputStreamReader reader = new InputStreamReader(in, "UTF-8" );
        JsonParser parser = new JsonParser();
        // The root must be a JSON object. A missing "mudancas" key gives null, which leads to an
        // empty list.
        JsonArray jsonMudancas = ((JsonObject) parser.parse(reader))
                .getAsJsonArray("mudancas");

        if(jsonMudancas != null)
            for (int i = 0; i < jsonMudancas.size(); i++) {
                JsonObject jsonMudanca = jsonMudancas.get(i).getAsJsonObject();
                listaMudancas.add(readMudancaJson(jsonMudanca));
            }

        return listaMudancas;
    }

    public static Mudanca readMudancaJson(JsonObject jsonMudanca) {
        Mudanca mudanca = new Mudanca();

        if(jsonMudanca.has("ticketId")){
            mudanca.setTicketId(getAsStringOrNull(jsonMudanca.get("ticketId")));
        }
        if(jsonMudanca.has("resumo")){
            mudanca.setResumo(getAsStringOrNull(jsonMudanca.get("resumo")));
        }
        if(jsonMudanca.has("descricao")){
            mudanca.setDescricao(getAsStringOrNull(jsonMudanca.get("descricao")));
        }
        if(jsonMudanca.has("impacto")){
            // Impact and priority are read as ints, with JSON null giving 0. A string such as "3"
            // also converts through getAsInt.
            mudanca.setImpacto(getAsIntOrNull(jsonMudanca.get("impacto")));
        }
        if(jsonMudanca.has("prioridade")){
            mudanca.setPrioridade(getAsIntOrNull(jsonMudanca.get("prioridade")));
        }
        if(jsonMudanca.has("dataInicioProgramado")){
            mudanca.setDataInicioProgramado(getAsLongOrNull(jsonMudanca.get("dataInicioProgramado")));
        }
        if(jsonMudanca.has("dataTerminoProgramado")){
            mudanca.setDataTerminoProgramado(getAsLongOrNull(jsonMudanca.get("dataTerminoProgramado")));
        }
        // Scheduled and actual end dates are separate keys. Each falls back to 0 on JSON null on
        // its own.
        if(jsonMudanca.has("dataTerminoEfetivo")){
            mudanca.setDataTerminoEfetivo(getAsLongOrNull(jsonMudanca.get("dataTerminoEfetivo")));
        }
        if(jsonMudanca.has("status")){
            mudanca.setStatus(getAsStringOrNull(jsonMudanca.get("status")));
        }
        if(jsonMudanca.has("dataStatus")){
            mudanca.setDataStatus(getAsLongOrNull(jsonMudanca.get("dataStatus")));
        }
        if(jsonMudanca.has("demandante")){
            // A JSON null requester becomes an empty JsonObject. readPessoaResumoJson then returns
            // a PessoaResumo with no fields set instead of failing.
            mudanca.setDemandante(PessoaResumoParser.readPessoaResumoJson(getAsJsonObjectOrNull(jsonMudanca.get("demandante"))));
        }
        if(jsonMudanca.has("atividades")){
            // A JSON null activity list becomes an empty JsonArray and so an empty list.
            // readAtividades' own null check is therefore not what handles JSON null here.
            mudanca.setAtividades(AtividadeParser.readAtividades(getAsJsonArrayOrNull(jsonMudanca.get("atividades"))));
        }
        if(jsonMudanca.has("categoria")){
            mudanca.setCategoria(getAsStringOrNull(jsonMudanca.get("categoria")));
        }
        if(jsonMudanca.has("icsdestinados")){
            // These two keys are all lowercase, "icsdestinados" and "icsimpactados", and both
            // lists go through the same ICParser.readICs.
            mudanca.setIcsDestinados(ICParser.readICs(getAsJsonArrayOrNull(jsonMudanca.get("icsdestinados"))));
        }
        if(jsonMudanca.has("icsimpactados")){
            mudanca.setIcsImpactados(ICParser.readICs(getAsJsonArrayOrNull(jsonMudanca.get("icsimpactados"))));
        }

        return mudanca;
    }
}
