package br.gov.tordetra.govi.model;

/**
 * Plain data holder for a configuration item. Mudanca keeps lists of these.
 */
public class IC {

    private String numero;
    private String nome;
    private String descricao;

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }
}
