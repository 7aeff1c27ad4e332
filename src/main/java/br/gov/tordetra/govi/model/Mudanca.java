/*
 * Holds one change record: its dates as longs, a PessoaResumo, an Atividade list and two IC lists.
 * It also maps the free-text status onto the five-value CategoriaStatus. getCategoriaStatus tries
 * the four isStatus checks in turn and falls back to INDETERMINADO. Each check is a string switch
 * on String.valueOf(getStatus()), and no status string appears in more than one switch, so
 * reordering the checks would not change any result. resumo starts as a failure message and the
 * three lists start empty, and the getters return those until a setter replaces them.
 */
package br.gov.tordetra.govi.model;

import java.util.ArrayList;
import java.util.List;

public class Mudanca {

	public enum CategoriaStatus {NAOINICIADA, EMANDAMENTO, CONCLUIDA, CANCELADA, INDETERMINADO}
	
	private String ticketId;
	/**
	 * This placeholder stays in place whenever setResumo is never called. It is the only String
	 * field with a default; the others start null.
	 */
	private String resumo = "Falha ao obter mudança. Favor verificar conexão Internet.";
	private String descricao;
	private int impacto;
	private int prioridade;
	private long dataInicioProgramado;
	private long dataTerminoProgramado;
	private long dataTerminoEfetivo;
	private String status;
	private long dataStatus;
	private PessoaResumo demandante;
	private String categoria;
	/**
	 * The three lists start as empty ArrayLists, so callers can iterate them without null checks.
	 * A setter given null breaks that, since the setters store the argument as-is.
	 */
	private List<Atividade> atividades = new ArrayList<>();
	private List<IC> icsDestinados = new ArrayList<>();
	private List<IC> icsImpactados = new ArrayList<>();
	
	public String getTicketId() {
		return ticketId;
	}
	
	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}
	
	public String getResumo() {
		return resumo;
	}
	
	public void setResumo(String resumo) {
		this.resumo = resumo;
	}
	
	public String getDescricao() {
		return descricao;
	}
	
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	
	public int getImpacto() {
		return impacto;
	}
	
	public void setImpacto(int impacto) {
		this.impacto = impacto;
	}
	
	public int getPrioridade() {
		return prioridade;
	}
	
	public void setPrioridade(int prioridade) {
		this.prioridade = prioridade;
	}
	
	public long getDataInicioProgramado() {
		return dataInicioProgramado;
	}
	
	public void setDataInicioProgramado(long dataInicioProgramado) {
		this.dataInicioProgramado = dataInicioProgramado;
	}
	
	public long getDataTerminoProgramado() {
		return dataTerminoProgramado;
	}
	
	public void setDataTerminoProgramado(long dataTerminoProgramado) {
		this.dataTerminoProgramado = dataTerminoProgramado;
	}
	
	public long getDataTerminoEfetivo() {
		return dataTerminoEfetivo;
	}
	
	public void setDataTerminoEfetivo(long dataTerminoEfetivo) {
		this.dataTerminoEfetivo = dataTerminoEfetivo;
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
	
	public PessoaResumo getDemandante() {
		return demandante;
	}
	
	public void setDemandante(PessoaResumo demandante) {
		this.demandante = demandante;
	}
	
	public List<Atividade> getAtividades() {
		return atividades;
	}
	
	public void setAtividades(List<Atividade> atividades) {
		this.atividades = atividades;
	}

	public String getCategoria() {
		return categoria;
	}

	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}

	public List<IC> getIcsDestinados() {
		return icsDestinados;
	}

	public void setIcsDestinados(List<IC> icsDestinados) {
		this.icsDestinados = icsDestinados;
	}

	public List<IC> getIcsImpactados() {
		return icsImpactados;
	}

	public void setIcsImpactados(List<IC> icsImpactados) {
		this.icsImpactados = icsImpactados;
	}
	/**
	 * Example: "Revisar" fails the first two checks and matches isStatusConcluida, giving
	 * CONCLUIDA. "Em Execucao" without accents matches no switch and gives INDETERMINADO. Adding a
	 * status means adding it to exactly one of the four switches.
	 */
	public CategoriaStatus getCategoriaStatus() {
		if (isStatusNaoIniciada())
			return CategoriaStatus.NAOINICIADA;
		else if (isStatusEmAndamento())
			return CategoriaStatus.EMANDAMENTO;
		else if (isStatusConcluida())
			return CategoriaStatus.CONCLUIDA;
		else if (isStatusCancelada())
			return CategoriaStatus.CANCELADA;
		else
			return CategoriaStatus.INDETERMINADO; 
	}

	public boolean isStatusNaoIniciada() {
		// An unset status reads as "null", which matches no case here or below, so getCategoriaStatus
		// gives INDETERMINADO for it. Matching is exact, case- and accent-sensitive.
		switch (String.valueOf(getStatus())) {
			case "Novo":
			case "Nova":
			case "Em Demanda":
			case "Em Análise":
			case "Em Planejamento":
			case "Em Aprovação":
			case "Aprovado":
			case "Aprovada":
			// This entry is spelled without accents and with a lowercase "e". A status of
			// "Aguardando Execução" would therefore not match, and would end as INDETERMINADO.
			case "Aguardando execucao": return true;
			default: return false;
		}
	}

	public boolean isStatusEmAndamento() {
		switch (String.valueOf(getStatus())) {
			case "Em Execução":
			case "Aguardando Fornecedor":
			case "Aguardando Cliente": return true;
			default: return false;
		}
	}

	public boolean isStatusConcluida() {
		switch (String.valueOf(getStatus())) {
			case "Concluído":
			case "Concluída":
			case "Fechado":
			case "Fechada":
			// "Revisar" counts as concluded here, not as in progress.
			case "Revisar": return true;
			default: return false;
		}
	}

	public boolean isStatusCancelada() {
		switch (String.valueOf(getStatus())) {
			case "Cancelado":
			case "Cancelada": return true;
			default: return false;
		}
	}
}
