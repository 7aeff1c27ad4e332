/*
 * Builds a single TrustManagerFactory for the process, whose keystore holds only the X.509
 * certificates read from a bundled raw resource. The class lock makes concurrent first calls build
 * it just once. Later calls return the cached factory and ignore their Resources argument.
 */
package br.gov.tordetra.govi.util;

import android.content.res.Resources;

import br.gov.tordetra.govi.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.net.ssl.TrustManagerFactory;

public class TrustManagerUtil {

    private static TrustManagerFactory trustManagerFactory = null;

    public static TrustManagerFactory getTrustManagerFactory(Resources resources) throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException {
        synchronized (TrustManagerUtil.class) {

            if (trustManagerFactory == null) {

                InputStream inCas = resources.openRawResource(R.raw.cadeia);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Collection<? extends Certificate> cas = cf.generateCertificates(inCas);

                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty keystore, which must happen before any entry
                // can be set.
                keyStore.load(null, null);
                int i=0;

                for (Certificate ca : cas) {
                    // The aliases ca0, ca1 and so on keep each certificate from replacing the one
                    // stored before it.
                    keyStore.setCertificateEntry("ca" + i++, ca);
                }

                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);
            }
        }

        return trustManagerFactory;
    }

}
