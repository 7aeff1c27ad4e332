/*
 * Part of the stand-in for the Govi REST server (stubs/, test use only; see README): the notices
 * ("informes"), behind the JWT session. The list, the newer-than list and the detail
 * are computed from the "informes" records of the data file; a notice counts as read ("lida") for
 * the users whose CPF its "lidaPor" holds, and fetching its detail marks it read for the caller.
 */
package br.gov.tordetra.govi.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static br.gov.tordetra.govi.stub.GoviStubServer.date;
import static br.gov.tordetra.govi.stub.GoviStubServer.message;

class NotificationArea implements GoviStubServer.Area {
    private static final String INFORME = "/servico/rest/v1/informe";
    private final GoviStubServer stub;

    NotificationArea(GoviStubServer stub) {
        this.stub = stub;
        stub.fixDates("informes", "dataPostagem", "dataAlteracao", "dataValidade");
    }

    @Override
    public boolean handle(GoviStubServer.Call call) throws IOException {
        String id;
        if (call.is("GET", INFORME)) {
            GoviStubServer.Session session = call.session();
            if (session != null) {
                list(call, session);
            }
        } else if ((id = call.after("GET", INFORME + "/")) != null) {
            GoviStubServer.Session session = call.session();
            if (session != null) {
                detail(call, session, id);
            }
        } else {
            return false;
        }
        return true;
    }

    /** The notices, or when "atualizado_apos" is given those changed after that time. */
    private void list(GoviStubServer.Call call, GoviStubServer.Session session) throws IOException {
        String after = call.query.get("atualizado_apos");
        List<Object> informes = new ArrayList<>();
        for (Map<String, Object> record : stub.records("informes")) {
            if (after == null || date(record.get("dataAlteracao")) > Long.parseLong(after)) {
                informes.add(summary(record, session));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("informes", informes);
        call.respond(200, answer);
    }

    /** The notice with its message and groups; it is read for the caller from now on. */
    private void detail(GoviStubServer.Call call, GoviStubServer.Session session, String id) throws IOException {
        Map<String, Object> record = stub.find("informes", "id", id);
        if (record == null) {
            call.respond(404, message("Aviso não encontrado."));
            return;
        }
        List<Object> readers = new ArrayList<>();
        if (record.get("lidaPor") instanceof List) {
            readers.addAll((List<?>) record.get("lidaPor"));
        }
        if (!readers.contains(session.user.get("cpf"))) {
            readers.add(session.user.get("cpf"));
        }
        record.put("lidaPor", readers);
        Map<String, Object> answer = summary(record, session);
        answer.put("mensagem", record.get("mensagem"));
        List<Object> grupos = new ArrayList<>();
        for (Object name : (List<?>) record.getOrDefault("grupos", new ArrayList<>())) {
            Map<String, Object> grupo = new LinkedHashMap<>();
            grupo.put("nome", name);
            grupos.add(grupo);
        }
        answer.put("grupos", grupos);
        call.respond(200, answer);
    }

    private static Map<String, Object> summary(Map<String, Object> record, GoviStubServer.Session session) {
        Map<String, Object> informe = new LinkedHashMap<>();
        informe.put("id", record.get("id"));
        informe.put("assunto", record.get("assunto"));
        informe.put("tipo", record.get("tipo"));
        informe.put("lida", record.get("lidaPor") instanceof List && ((List<?>) record.get("lidaPor")).contains(session.user.get("cpf")));
        informe.put("dataPostagem", date(record.get("dataPostagem")));
        informe.put("dataAlteracao", date(record.get("dataAlteracao")));
        informe.put("dataValidade", date(record.get("dataValidade")));
        return informe;
    }
}
