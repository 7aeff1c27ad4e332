/*
 * Holds a change window, with its id, name, description and start and end dates as long values. It
 * derives two things from those dates through TimeHelper: a display interval and whether the
 * window has closed.
 */
package br.gov.tordetra.govi.model;

import br.gov.tordetra.govi.ui.helper.TimeHelper;

public class JanelaMudanca {

    private int id;
    private String nome;
    private String descricao;
    /**
     * The two dates are only handed to TimeHelper and are never compared here, so nothing checks
     * that the start comes before the end.
     */
    private long dataInicio;
    private long dataTermino;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public long getDataInicio() {
        return dataInicio;
    }

    public void setDataInicio(long dataInicio) {
        this.dataInicio = dataInicio;
    }

    public long getDataTermino() {
        return dataTermino;
    }

    public void setDataTermino(long dataTermino) {
        this.dataTermino = dataTermino;
    }

    /**
     * Start and end in the format the change dates are shown in, e.g.
     * "01/07/2024 às 00:00 - 01/07/2024 às 04:00".
     */
    public String getIntervalo() {
        return TimeHelper.dateToString(getDataInicio()) + " - " + TimeHelper.dateToString(getDataTermino());
    }

    /**
     * A window is closed once its end date has passed.
     */
    public boolean isEncerrada() {
        // Only the end date is consulted, so the start date plays no part in whether a window
        // counts as closed.
        return TimeHelper.isExpired(getDataTermino());
    }
}
