/*
 * GoviAPIException subtype built from a message only, so callers can catch it on its own.
 */
package br.gov.tordetra.govi.exceptions;

public class GoviAPIExceptionInvalidField extends GoviAPIException {

    public GoviAPIExceptionInvalidField(String message) {
        super(message);
    }

}
