/*
 * Part of the stand-in for the Govi REST server (stubs/, test use only; see README): the groups.
 * Subscribed groups of the user, search of the available ones, subscribe / leave, mute / unmute
 * and the members of a group. Groups are the "groups" records of the data file (nome, descricao,
 * nomeGestor, privado, obrigatorio, membros); each user keeps its subscriptions in its own record
 * under "gruposInscritos" ({"nome", "silenciado"}).
 */
package br.gov.tordetra.govi.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static br.gov.tordetra.govi.stub.GoviStubServer.asRecords;
import static br.gov.tordetra.govi.stub.GoviStubServer.message;
import static br.gov.tordetra.govi.stub.GoviStubServer.str;

class GroupArea implements GoviStubServer.Area {
    private static final String GROUP = "/servico/rest/v1/grupo/";
    private final GoviStubServer stub;

    GroupArea(GoviStubServer stub) {
        this.stub = stub;
    }

    @Override
    public boolean handle(GoviStubServer.Call call) throws IOException {
        String name;
        if (call.is("GET", GROUP + "inscritos")) {
            GoviStubServer.Session session = call.session();
            if (session != null) {
                List<Object> groups = new ArrayList<>();
                for (Map<String, Object> subscription : subscriptions(session.user)) {
                    Map<String, Object> group = stub.find("groups", "nome", subscription.get("nome"));
                    if (group != null) {
                        groups.add(answer(group, Boolean.TRUE.equals(subscription.get("silenciado"))));
                    }
                }
                call.respond(200, wrap("grupos", groups));
            }
        } else if (call.is("GET", GROUP + "disponiveis")) {
            GoviStubServer.Session session = call.session();
            if (session != null) {
                String query = lower(call.query.get("q"));
                List<Object> groups = new ArrayList<>();
                for (Map<String, Object> group : stub.records("groups")) {
                    boolean matches = lower(group.get("nome")).contains(query) || lower(group.get("descricao")).contains(query);
                    if (matches && subscription(session.user, str(group.get("nome"))) == null) {
                        groups.add(answer(group, false));
                    }
                }
                call.respond(200, wrap("grupos", groups));
            }
        } else if ((name = call.after("POST", GROUP + "assinar/")) != null) {
            subscribe(call, name);
        } else if ((name = call.after("POST", GROUP + "ativarnotificacoes/")) != null) {
            GoviStubServer.Session session = call.session();
            if (session != null) {
                Map<String, Object> subscription = subscription(session.user, name);
                if (subscription == null) {
                    call.respond(404, message("Usuário não inscrito no grupo " + name + "."));
                } else if (!isFlag(call.query.get("v"))) {
                    call.respond(400, message("Parâmetro v inválido."));
                } else {
                    subscription.put("silenciado", !Boolean.parseBoolean(call.query.get("v")));
                    call.respond(204);
                }
            }
        } else if ((name = call.after("GET", GROUP + "pessoas/")) != null) {
            GoviStubServer.Session session = call.session();
            if (session != null) {
                Map<String, Object> group = stub.find("groups", "nome", name);
                if (group == null) {
                    call.respond(404, message("Grupo não encontrado."));
                } else {
                    List<Object> persons = new ArrayList<>();
                    for (Object person : (List<?>) group.get("membros")) {
                        persons.add(wrap("nome", person));
                    }
                    call.respond(200, wrap("pessoas", persons));
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /** v=true joins, v=false leaves; a private group refuses both, a mandatory one can't be left. */
    private void subscribe(GoviStubServer.Call call, String name) throws IOException {
        GoviStubServer.Session session = call.session();
        if (session == null) {
            return;
        }
        Map<String, Object> group = stub.find("groups", "nome", name);
        String value = call.query.get("v");
        if (group == null) {
            call.respond(404, message("Grupo não encontrado."));
        } else if (!isFlag(value)) {
            call.respond(400, message("Parâmetro v inválido."));
        } else if (Boolean.TRUE.equals(group.get("privado"))
                || (!Boolean.parseBoolean(value) && Boolean.TRUE.equals(group.get("obrigatorio")))) {
            call.respond(403, message("Ação negada."));
        } else {
            Map<String, Object> subscription = subscription(session.user, name);
            if (Boolean.parseBoolean(value) && subscription == null) {
                subscription = new LinkedHashMap<>();
                subscription.put("nome", group.get("nome"));
                subscription.put("silenciado", false);
                subscriptions(session.user).add(subscription);
            } else if (!Boolean.parseBoolean(value)) {
                subscriptions(session.user).remove(subscription);
            }
            call.respond(204);
        }
    }

    private static List<Map<String, Object>> subscriptions(Map<String, Object> user) {
        if (user.get("gruposInscritos") == null) {
            user.put("gruposInscritos", new ArrayList<>());
        }
        return asRecords(user.get("gruposInscritos"));
    }

    private static Map<String, Object> subscription(Map<String, Object> user, String name) {
        for (Map<String, Object> subscription : subscriptions(user)) {
            if (str(subscription.get("nome")).equals(name)) {
                return subscription;
            }
        }
        return null;
    }

    private static Map<String, Object> answer(Map<String, Object> group, boolean muted) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("nome", group.get("nome"));
        answer.put("descricao", group.get("descricao"));
        answer.put("nomeGestor", group.get("nomeGestor"));
        answer.put("obrigatorio", Boolean.TRUE.equals(group.get("obrigatorio")));
        answer.put("silenciado", muted);
        return answer;
    }

    private static Map<String, Object> wrap(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private static boolean isFlag(String value) {
        return "true".equals(value) || "false".equals(value);
    }

    private static String lower(Object value) {
        return value == null ? "" : str(value).toLowerCase(Locale.ROOT);
    }
}
