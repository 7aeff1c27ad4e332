package br.gov.tordetra.govi.model;

/**
 * Plain data holder for a person's id and name. Mudanca keeps one as its requester.
 */
public class PessoaResumo {

    private String id;
    private String nome;

    public void setId(String id) {
        this.id = id;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }
}
