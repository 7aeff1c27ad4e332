/*
 * Checked exception whose four constructors pass the message, the cause or both unchanged to
 * Exception; the typed API exceptions below extend it.
 */
package br.gov.tordetra.govi.exceptions;

public class GoviAPIException extends Exception {

    public GoviAPIException() {
    }

    public GoviAPIException(String message) {
        super(message);
    }

    public GoviAPIException(String message, Throwable cause) {
        super(message, cause);
    }

    public GoviAPIException(Throwable cause) {
        super(cause);
    }

}
