/*
 * Message-only GoviAPIException subtype, so handlers can tell this case apart by type.
 */
package br.gov.tordetra.govi.exceptions;

public class GoviAPIExceptionUnauthorized extends GoviAPIException {

    public GoviAPIExceptionUnauthorized(String message) {
        super(message);
    }

}
