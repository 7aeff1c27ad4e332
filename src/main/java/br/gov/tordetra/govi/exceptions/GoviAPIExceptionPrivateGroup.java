/*
 * Message-only GoviAPIException subtype that callers can catch apart from the base type.
 */
package br.gov.tordetra.govi.exceptions;

public class GoviAPIExceptionPrivateGroup extends GoviAPIException {

    public GoviAPIExceptionPrivateGroup(String message) {
        super(message);
    }

}
