/*
 * Maps JSON person summaries, each an id and a name, into PessoaResumo objects, either singly or
 * from an array. Both keys are read as strings, so a numeric id becomes its text form, and JSON
 * null becomes "".
 */
package br.gov.tordetra.govi.parser;

import br.gov.tordetra.govi.model.PessoaResumo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public abstract class PessoaResumoParser extends Parser{
    public static List<PessoaResumo> readPessoaResumos(JsonArray jsonPessoas) {
        List<PessoaResumo> listaPessoas = new ArrayList<PessoaResumo>();

        // A null array yields an empty list rather than null.
        if(jsonPessoas != null)
            for (int i = 0; i < jsonPessoas.size(); i++) {
                JsonObject jsonPessoa= jsonPessoas.get(i).getAsJsonObject();
                listaPessoas.add(readPessoaResumoJson(jsonPessoa));
            }

        return listaPessoas;
    }

    public static PessoaResumo readPessoaResumoJson(JsonObject jsonPessoa) {
        PessoaResumo pessoa = new PessoaResumo();

        if(jsonPessoa.has("id")){
            pessoa.setId(getAsStringOrNull(jsonPessoa.get("id")));
        }
        if(jsonPessoa.has("nome")){
            pessoa.setNome(getAsStringOrNull(jsonPessoa.get("nome")));
        }

        return pessoa;
    }
}
