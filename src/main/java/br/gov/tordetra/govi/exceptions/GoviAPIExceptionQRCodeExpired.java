/*
 * GoviAPIException subtype that takes just a message and adds no state of its own.
 */
package br.gov.tordetra.govi.exceptions;

public class GoviAPIExceptionQRCodeExpired extends GoviAPIException {

    public GoviAPIExceptionQRCodeExpired(String message) {
        super(message);
    }

}
