/*
 * Holds one permission name as a constant, reached as Manifest.permission.C2D_MESSAGE.
 */
package br.gov.tordetra.govi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "br.gov.tordetra.govi.permission.C2D_MESSAGE";
    }
}
