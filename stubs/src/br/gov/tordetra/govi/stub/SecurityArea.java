/*
 * Part of the stand-in for the Govi REST server (stubs/, test use only; see README): login by CPF
 * and by QR code, profile check, forgot password, public-user registration, token refresh, API
 * version, revoke, push id and the app version status.
 */
package br.gov.tordetra.govi.stub;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import static br.gov.tordetra.govi.stub.GoviStubServer.date;
import static br.gov.tordetra.govi.stub.GoviStubServer.message;
import static br.gov.tordetra.govi.stub.GoviStubServer.str;

class SecurityArea implements GoviStubServer.Area {
    private static final String SECURITY = "/servico/rest/v1/seguranca/";
    private final GoviStubServer stub;

    SecurityArea(GoviStubServer stub) {
        this.stub = stub;
    }

    @Override
    public boolean handle(GoviStubServer.Call call) throws IOException {
        String cpf;
        if (call.is("POST", SECURITY + "login")) {
            Map<String, Object> body = call.json();
            Map<String, Object> user = stub.find("users", "cpf", body.get("usuario"));
            if (user == null || !str(user.get("senha")).equals(body.get("pwd"))) {
                call.unauthorized();
            } else {
                loggedIn(call, user, body);
            }
        } else if (call.is("POST", SECURITY + "token")) {
            qrLogin(call);
        } else if ((cpf = call.after("GET", SECURITY + "check/")) != null) {
            profile(call, cpf);
        } else if ((cpf = call.after("GET", SECURITY + "senha/")) != null) {
            Map<String, Object> user = stub.find("users", "cpf", cpf);
            if (user == null) {
                call.respond(404, message("CPF não encontrado."));
            } else {
                user.put("senhaReenviada", true);
                call.respond(204);
            }
        } else if (call.is("POST", "/SCCDPortalWEB/service/formulario/usuario")) {
            register(call);
        } else if (call.is("POST", SECURITY + "refresh")) {
            GoviStubServer.Session session = stub.refresh(str(call.json().get("refresh_token")));
            if (session == null) {
                call.unauthorized();
            } else {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("access_token", session.accessToken);
                call.respond(200, answer);
            }
        } else if (call.is("PUT", SECURITY + "apiversion")) {
            GoviStubServer.Session session = stub.session(call.jwt());
            if (staleToken(call, session)) {
                call.unauthorized();
            } else {
                if (session != null) {
                    session.user.put("apiVersion", call.json().get("version"));
                }
                call.respond(204);
            }
        } else if (call.is("DELETE", SECURITY + "authorization")) {
            GoviStubServer.Session session = call.session();
            if (session != null) {
                stub.revoke(session);
                call.respond(204);
            }
        } else if (call.is("PUT", SECURITY + "token")) {
            GoviStubServer.Session session = call.session();
            if (session != null) {
                session.pushId = str(call.json().get("push_id"));
                call.respond(204);
            }
        } else if (call.is("GET", "/servico/rest//versao/status/v1")) {
            if (staleToken(call, stub.session(call.jwt()))) {
                call.unauthorized();
            } else {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("status", stub.data().get("versionStatus"));
                answer.put("message", stub.data().get("versionMessage"));
                call.respond(200, answer);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * The API version update and the version status need no session, since public users call them
     * with "JWT null"; but a token that is sent and has run out or was revoked is refused.
     */
    private static boolean staleToken(GoviStubServer.Call call, GoviStubServer.Session session) {
        return session == null && call.jwt() != null && !call.jwt().equals("null");
    }

    /** The QR body travels as "Authorization: JWT <code>" and must be a known, unexpired code. */
    private void qrLogin(GoviStubServer.Call call) throws IOException {
        String code = call.jwt();
        for (Map<String, Object> user : stub.records("users")) {
            for (Map<String, Object> qr : GoviStubServer.asRecords(user.get("qrCodes"))) {
                if (str(qr.get("code")).equals(code)) {
                    if (date(qr.get("validade")) < System.currentTimeMillis()) {
                        call.unauthorized();
                    } else {
                        loggedIn(call, user, call.json());
                    }
                    return;
                }
            }
        }
        call.unauthorized();
    }

    private void loggedIn(GoviStubServer.Call call, Map<String, Object> user, Map<String, Object> body) throws IOException {
        GoviStubServer.Session session = stub.login(user);
        Object device = body.get("device_info");
        if (device instanceof Map) {
            session.pushId = str(((Map<?, ?>) device).get("push_id"));
        }
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("nome", user.get("nome"));
        profile.put("id_usuario", user.get("id"));
        profile.put("cpf", user.get("cpf"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", session.accessToken);
        answer.put("refresh_token", session.refreshToken);
        answer.put("user", profile);
        call.respond(200, answer);
    }

    private void profile(GoviStubServer.Call call, String cpf) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        Map<String, Object> publicUser = stub.find("publicUsers", "cpf", cpf);
        if (stub.find("users", "cpf", cpf) != null) {
            answer.put("status", "USUARIO_SCCD");
        } else if (publicUser != null) {
            answer.put("status", "SEM_ACESSO_SCCD");
            answer.put("identity", publicUser.get("cpf"));
            answer.put("nome", publicUser.get("nome"));
        } else {
            answer.put("status", "NAO_EXISTE_SCCD");
        }
        call.respond(200, answer);
    }

    private void register(GoviStubServer.Call call) throws IOException {
        Map<String, Object> body = call.json();
        Object cpf = body.get("cpf");
        if (cpf == null || str(cpf).isEmpty()) {
            call.respond(500, message("CPF não informado."));
        } else if (stub.find("users", "cpf", cpf) != null || stub.find("publicUsers", "cpf", cpf) != null) {
            call.respond(500, message("CPF já cadastrado."));
        } else {
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("cpf", cpf);
            user.put("nome", body.get("nomeIntegralDoUsuario"));
            user.put("email", body.get("email"));
            user.put("cep", body.get("cep"));
            user.put("telefone", body.get("telefone"));
            stub.records("publicUsers").add(user);
            call.respond(200, new LinkedHashMap<>());
        }
    }
}
