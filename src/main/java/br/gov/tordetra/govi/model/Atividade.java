/*
 * Mutable holder for five values (ticketId, descricao, grupoProprietario, status and the long
 * dataStatus), each with a plain getter and setter and no checks. The strings start null and
 * dataStatus starts at 0 until a setter runs, and the class has no other logic.
 */
package br.gov.tordetra.govi.model;

public class Atividade {

    private String ticketId;
    private String descricao;
    private String grupoProprietario;
    private String status;
    private long dataStatus;

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getGrupoProprietario() {
        return grupoProprietario;
    }

    public void setGrupoProprietario(String grupoProprietario) {
        this.grupoProprietario = grupoProprietario;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(long dataStatus) {
        this.dataStatus = dataStatus;
    }
}
