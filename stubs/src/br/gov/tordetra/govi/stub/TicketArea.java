/*
 * Part of the stand-in for the Govi REST server (stubs/, test use only; see README): the service
 * desk portal's tickets (acionamentos). A ticket posted from a public_ticket QR code gets a new
 * number and is kept under the CPF of its ticketDetails; the list of a CPF is a top-level array.
 */
package br.gov.tordetra.govi.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static br.gov.tordetra.govi.stub.GoviStubServer.date;
import static br.gov.tordetra.govi.stub.GoviStubServer.message;
import static br.gov.tordetra.govi.stub.GoviStubServer.num;
import static br.gov.tordetra.govi.stub.GoviStubServer.str;

class TicketArea implements GoviStubServer.Area {
    private static final String FORM = "/SCCDPortalWEB/service/formulario/";
    private final GoviStubServer stub;

    TicketArea(GoviStubServer stub) {
        this.stub = stub;
    }

    @Override
    public boolean handle(GoviStubServer.Call call) throws IOException {
        String cpf;
        if (call.is("POST", FORM + "ticket")) {
            create(call);
        } else if ((cpf = call.after("GET", FORM + "tickets/")) != null) {
            List<Map<String, Object>> answer = new ArrayList<>();
            for (Map<String, Object> ticket : stub.records("tickets")) {
                if (cpf.equals(str(ticket.get("cpf")))) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("numero", ticket.get("numero"));
                    item.put("classificacao", ticket.get("classificacao"));
                    item.put("dtEmissao", date(ticket.get("dtEmissao")));
                    item.put("descricao", ticket.get("descricao"));
                    item.put("status", ticket.get("status"));
                    item.put("solucao", ticket.get("solucao"));
                    answer.add(item);
                }
            }
            call.respond(200, answer);
        } else {
            return false;
        }
        return true;
    }

    /** The QR code is valid for validTimeout seconds from its timestamp (epoch ms). */
    private void create(GoviStubServer.Call call) throws IOException {
        Map<String, Object> body = call.json();
        Object details = body.get("ticketDetails");
        Object cpf = details instanceof Map ? ((Map<?, ?>) details).get("cpf") : null;
        if (num(body.get("timestamp")) + num(body.get("validTimeout")) * 1000 < System.currentTimeMillis()) {
            call.respond(422, message("QR Code expirado. Gere um novo QR Code no sistema."));
        } else if (cpf == null || str(cpf).isEmpty()) {
            call.respond(422, message("CPF não informado."));
        } else {
            long last = 0;
            for (Map<String, Object> ticket : stub.records("tickets")) {
                last = Math.max(last, Long.parseLong(str(ticket.get("numero")).replaceAll("\\D", "")));
            }
            Map<String, Object> ticket = new LinkedHashMap<>();
            ticket.put("numero", String.format("SR%07d", last + 1));
            ticket.put("cpf", str(cpf));
            ticket.put("classificacao", body.get("sistema"));
            ticket.put("dtEmissao", System.currentTimeMillis());
            ticket.put("descricao", ((Map<?, ?>) details).get("detalhamentoDemanda"));
            ticket.put("status", "Aberto");
            ticket.put("solucao", "");
            stub.records("tickets").add(ticket);
            call.respond(200, message(str(ticket.get("numero"))));
        }
    }
}
