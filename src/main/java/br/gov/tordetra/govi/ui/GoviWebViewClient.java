/*
 * Handles TLS errors in a WebView by re-checking the server certificate against the trust managers
 * that TrustManagerUtil builds from the app resources. The page loads only when an X509 manager
 * accepts the certificate and the error is purely an unknown issuer. Every other case, including
 * any exception raised on the way, cancels the load and shows an alert. The alert text depends on
 * the primary SslError code.
 */
package br.gov.tordetra.govi.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.gov.tordetra.govi.util.TrustManagerUtil;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class GoviWebViewClient extends WebViewClient {

    private static final String TAG = GoviWebViewClient.class.getCanonicalName();

    /**
     * Package-private; resources feed the bundled trust store and context hosts the error dialog.
     */
    Resources resources;
    Context context;

    public GoviWebViewClient(Resources resources, Context context) {
        this.resources = resources;
        this.context = context;
    }

   /**
    * Called by the WebView for each certificate problem; the handler must be answered with proceed
    * or cancel, and each path below does one of them.
    */
   @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerUtil.getTrustManagerFactory(resources);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            CertificateFactory cf;
            boolean trusted = false;
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                    // SslCertificate.saveState packs the certificate into a Bundle; its encoded
                    // bytes are read back and parsed into an X509Certificate by
                    // CertificateFactory.
                    Bundle bundle = SslCertificate.saveState(error.getCertificate());
                    byte[] bytes = bundle.getByteArray("x509-certificate");
                    X509Certificate x509Certificate = null;
                    if (bytes != null) {
                        cf = CertificateFactory.getInstance("X.509");
                        Certificate ca = cf.generateCertificate(new ByteArrayInputStream(bytes));
                        x509Certificate = (X509Certificate) ca;
                    }
                    // Only the leaf certificate is checked, as a one-element chain with "ECDH_RSA"
                    // as the auth type; a rejection throws CertificateException and jumps to the
                    // catch.
                    x509TrustManager.checkServerTrusted(new X509Certificate[]{x509Certificate}, "ECDH_RSA");
                    trusted = true;
                }
            }
            // The bundled chain can only vouch for an issuer the system does not know: a hostname
            // mismatch or any other error still cancels the load, as does a factory without an
            // X509 manager.
            if (!trusted || error.getPrimaryError() != SslError.SSL_UNTRUSTED
                    || error.hasError(SslError.SSL_IDMISMATCH)) {
                // Throwing here sends a refusal through the same cancel-and-dialog path as a real
                // failure.
                throw new CertificateException("Certificate from " + error.getUrl() + " is not trusted.");
            }

            Log.d(TAG, "Certificate from " + error.getUrl() + " is trusted.");
            handler.proceed();
        } catch (Exception e) {
            Log.d(TAG,"Failed to access " + error.getUrl() + ". Error: " + error.getPrimaryError());
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            String message = "SSL Certificate error.";
            // Maps the primary error to a Portuguese message, for example SSL_EXPIRED gives "O
            // certificado expirou."; other codes keep the English default.
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "O certificado não é confiável.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "O certificado expirou.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "Hostname inválido para o certificado.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "O certificado é inválido.";
                    break;
            }
            // Cancelled before the dialog is built, so the load stops however the user closes the
            // alert.
            handler.cancel();

            builder.setTitle("Erro");
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The dialog is shown in the window of the constructor's context, which must therefore
            // be able to host a dialog.
            final android.support.v7.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
}
