/*
 * Part of the stand-in for the Govi REST server (stubs/, test use only; see README): incidents,
 * the incidents changed after a date, and the history of one incident, behind the JWT session.
 * Records: "incidentes" (the app's incident shape; groups as {"nome"}) and "historicosIncidente"
 * (the app's history shape, filed under an incident by "ticketId"). Relative dates of the data
 * file are fixed when the stand-in starts, so that "changed after" keeps its meaning.
 */
package br.gov.tordetra.govi.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static br.gov.tordetra.govi.stub.GoviStubServer.message;
import static br.gov.tordetra.govi.stub.GoviStubServer.num;

class IncidentArea implements GoviStubServer.Area {
    private static final String INCIDENTS = "/servico/rest/v1/incidente";
    private static final String HISTORY = INCIDENTS + "/historico/";
    private final GoviStubServer stub;

    IncidentArea(GoviStubServer stub) {
        this.stub = stub;
        stub.fixDates("incidentes", "dataCriacao", "dataAlteracao", "dataValidade");
        stub.fixDates("historicosIncidente", "dataCriacao");
    }

    @Override
    public boolean handle(GoviStubServer.Call call) throws IOException {
        String ri;
        if (call.is("GET", INCIDENTS)) {
            if (call.session() != null) {
                incidents(call);
            }
        } else if ((ri = call.after("GET", HISTORY)) != null) {
            if (call.session() != null) {
                history(call, ri);
            }
        } else {
            return false;
        }
        return true;
    }

    /** All incidents, or with atualizado_apos only those created or changed after that time. */
    private void incidents(GoviStubServer.Call call) throws IOException {
        String after = call.query.get("atualizado_apos");
        List<Map<String, Object>> answer = new ArrayList<>();
        for (Map<String, Object> incident : stub.records("incidentes")) {
            long changed = Math.max(num(incident.get("dataCriacao")), num(incident.get("dataAlteracao")));
            if (after == null || changed > Long.parseLong(after)) {
                answer.add(incident);
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("incidentes", answer);
        call.respond(200, body);
    }

    /** The newest entries of one incident (at most limit), with date only those after it. */
    private void history(GoviStubServer.Call call, String ri) throws IOException {
        if (stub.find("incidentes", "ticketId", ri) == null) {
            call.respond(404, message("Incidente não encontrado: " + ri));
            return;
        }
        String limit = call.query.get("limit");
        String after = call.query.get("date");
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Map<String, Object> history : stub.records("historicosIncidente")) {
            if (ri.equals(history.get("ticketId")) && (after == null || num(history.get("dataCriacao")) > Long.parseLong(after))) {
                entries.add(history);
            }
        }
        entries.sort((a, b) -> Long.compare(num(b.get("dataCriacao")), num(a.get("dataCriacao"))));
        if (limit != null && Integer.parseInt(limit) > 0 && entries.size() > Integer.parseInt(limit)) {
            entries = entries.subList(0, Integer.parseInt(limit));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("historicos", entries);
        call.respond(200, body);
    }
}
