/*
 * Reads one JSON object from a UTF-8 stream and returns an integer status taken from it.
 */
package br.gov.tordetra.govi.parser;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class VersionParser extends Parser{

    /**
     * The result is 0 unless the object has a "message" key; in that case it is read from "status"
     * through getAsIntOrNull.
     */
    public static int readVersionStatus(InputStream inputStream) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        JsonParser parser = new JsonParser();

        JsonObject jsonObject = (JsonObject) parser.parse(inputStreamReader);
        return (jsonObject != null && jsonObject.has("message"))
                ? getAsIntOrNull(jsonObject.get("status")) : 0;
    }
}
