/*
 * Produces a PublicUser holding an identity value and a name from one of three inputs: an HTTPS
 * response body, an already parsed profile object, or a JSON object whose "body" string is a
 * dot-separated token. The connection variant delegates to readPublicUserProfile, while the token
 * variant decodes the token's payload itself. The two mappings differ on absent keys: the profile
 * mapping uses "" for both values, while the token mapping leaves the identity null and
 * substitutes a fixed default name.
 */
package br.gov.tordetra.govi.parser;

import android.util.Base64;

import br.gov.tordetra.govi.model.PublicUser;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.net.ssl.HttpsURLConnection;

public abstract class PublicUserParser extends Parser{
    public static PublicUser readPublicUserJson(HttpsURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8" );
        JsonParser parser = new JsonParser();

        // The response root must be a JSON object for this cast to succeed.
        return readPublicUserProfile((JsonObject) parser.parse(reader));
    }

    /** The profile-check answer ("identity", "nome") already parsed. */
    public static PublicUser readPublicUserProfile(JsonObject jsonUser) {
        PublicUser publicUser = new PublicUser();

        // Absent keys and JSON null both end up as "", so the result never carries a null identity
        // or name.
        String cpf = jsonUser.has("identity") ? getAsStringOrNull(jsonUser.get("identity")) : "";
        String nome = jsonUser.has("nome") ? getAsStringOrNull(jsonUser.get("nome")) : "";

        publicUser.setCPF(cpf);
        publicUser.setName(nome);

        return publicUser;
    }

    public static PublicUser readPublicUserJson(JsonObject jsonBody) throws UnsupportedEncodingException{
        JsonParser parser = new JsonParser();
        // Starts as an empty object, so when "body" is absent or empty the lookups below find
        // nothing and the defaults apply.
        JsonObject jsonUser = new JsonObject();

        PublicUser publicUser = new PublicUser();

        if(jsonBody.has("body")){
            String body = getAsStringOrNull(jsonBody.get("body"));

            // A non-empty body must hold at least two dot-separated segments. split takes a
            // regular expression, which is why the dot is escaped.
            if(!body.isEmpty()) {
                // The payload is the second dot-separated segment of the token, Base64url-encoded
                String payloadBase64 = body.split("\\.")[1];
                try {
                    // The URL_SAFE flag decodes the Base64url alphabet, which uses '-' and '_' in
                    // place of '+' and '/'.
                    byte[] decodeb64 = Base64.decode(payloadBase64.getBytes("UTF-8"), Base64.URL_SAFE);
                    String json = new String(decodeb64);
                    // The decoded payload must be a JSON object, or the cast throws
                    // ClassCastException.
                    jsonUser = (JsonObject) parser.parse(json);
                } catch (Exception ex) {
                    // Rethrows the exception unchanged. Java's precise rethrow rule lets the
                    // throws clause name only UnsupportedEncodingException, the one checked
                    // exception getBytes can raise.
                    throw ex;
                }
            }
        }

        // For example, with body "" the object stays empty, giving a null identity and the default
        // name. A payload holding only "identity" keeps that identity and still gets the default
        // name.
        String cpf = jsonUser.has("identity") ? getAsStringOrNull(jsonUser.get("identity")) : null;
        String nome = jsonUser.has("nome") ? getAsStringOrNull(jsonUser.get("nome")) : "Usu\u00e1rio";

        publicUser.setCPF(cpf);
        publicUser.setName(nome);

        return publicUser;
    }
}
