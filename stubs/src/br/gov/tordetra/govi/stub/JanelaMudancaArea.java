/*
 * Part of the stand-in for the Govi REST server (stubs/, test use only; see README): change
 * windows and the changes of one window, behind the JWT session. Records: "janelasMudanca"
 * (id, nome, descricao, dataInicio, dataTermino), "mudancas" (the app's change shape, filed under
 * a window by "janela", with the requester's id in "demandante" and IC numbers in "icsDestinados"
 * and "icsImpactados"), "atividadesMudanca" (filed under a change by "mudanca"), "ics" (numero,
 * nome, descricao) and "demandantes" (id, nome). Relative dates are fixed when the stand-in starts.
 */
package br.gov.tordetra.govi.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static br.gov.tordetra.govi.stub.GoviStubServer.message;
import static br.gov.tordetra.govi.stub.GoviStubServer.str;

class JanelaMudancaArea implements GoviStubServer.Area {
    private static final String CHANGES = "/servico/rest/v1/mudanca/";
    private static final String[] WINDOW_FIELDS = {"id", "nome", "descricao", "dataInicio", "dataTermino"};
    private static final String[] CHANGE_FIELDS = {"ticketId", "resumo", "descricao", "status", "categoria", "impacto",
            "prioridade", "dataInicioProgramado", "dataTerminoProgramado", "dataTerminoEfetivo", "dataStatus"};
    private static final String[] CHANGE_DATES = {"dataInicioProgramado", "dataTerminoProgramado", "dataTerminoEfetivo", "dataStatus"};
    private static final String[] ACTIVITY_FIELDS = {"ticketId", "descricao", "grupoProprietario", "status", "dataStatus"};
    private final GoviStubServer stub;

    JanelaMudancaArea(GoviStubServer stub) {
        this.stub = stub;
        stub.fixDates("janelasMudanca", "dataInicio", "dataTermino");
        stub.fixDates("mudancas", CHANGE_DATES);
        stub.fixDates("atividadesMudanca", "dataStatus");
    }

    @Override
    public boolean handle(GoviStubServer.Call call) throws IOException {
        String janela;
        if (call.is("GET", CHANGES + "janelas")) {
            if (call.session() != null) {
                List<Map<String, Object>> windows = new ArrayList<>();
                for (Map<String, Object> window : stub.records("janelasMudanca")) {
                    windows.add(copy(window, WINDOW_FIELDS));
                }
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("janelasMudanca", windows);
                call.respond(200, body);
            }
        } else if ((janela = call.after("GET", CHANGES + "janela/")) != null) {
            if (call.session() != null) {
                changes(call, janela);
            }
        } else {
            return false;
        }
        return true;
    }

    private void changes(GoviStubServer.Call call, String janela) throws IOException {
        if (stub.find("janelasMudanca", "id", janela) == null) {
            call.respond(404, message("Janela de mudança não encontrada: " + janela));
            return;
        }
        List<Map<String, Object>> changes = new ArrayList<>();
        for (Map<String, Object> record : stub.records("mudancas")) {
            if (janela.equals(str(record.get("janela")))) {
                Map<String, Object> change = copy(record, CHANGE_FIELDS);
                Map<String, Object> requester = stub.find("demandantes", "id", record.get("demandante"));
                if (requester != null) {
                    change.put("demandante", copy(requester, new String[] {"id", "nome"}));
                }
                List<Map<String, Object>> activities = new ArrayList<>();
                for (Map<String, Object> activity : stub.records("atividadesMudanca")) {
                    if (str(record.get("ticketId")).equals(activity.get("mudanca"))) {
                        activities.add(copy(activity, ACTIVITY_FIELDS));
                    }
                }
                change.put("atividades", activities);
                change.put("icsdestinados", ics(record.get("icsDestinados")));
                change.put("icsimpactados", ics(record.get("icsImpactados")));
                changes.add(change);
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("mudancas", changes);
        call.respond(200, body);
    }

    /** The IC records of a list of IC numbers. */
    private List<Map<String, Object>> ics(Object numbers) {
        List<Map<String, Object>> ics = new ArrayList<>();
        if (numbers != null) {
            for (Object number : (List<?>) numbers) {
                Map<String, Object> ic = stub.find("ics", "numero", number);
                if (ic != null) {
                    ics.add(copy(ic, new String[] {"numero", "nome", "descricao"}));
                }
            }
        }
        return ics;
    }

    private static Map<String, Object> copy(Map<String, Object> record, String[] fields) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (String field : fields) {
            if (record.containsKey(field)) {
                copy.put(field, record.get(field));
            }
        }
        return copy;
    }
}
