/*
 * Holds one person's CPF, name, email, CEP and a combined phone string. save copies only cpf and
 * name into SharedPreferences under fixed keys. toJson builds the request body, splitting the
 * phone string into its first two characters and the rest.
 */
package br.gov.tordetra.govi.model;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;

public class PublicUser {

    private static final String TAG = PublicUser.class.getCanonicalName();

    private String CPF, name, email, CEP, completePhoneNumber;

    public String getCPF() {
        return CPF;
    }

    public void setCPF(String CPF) {
        this.CPF = CPF;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCEP() {
        return CEP;
    }

    public void setCEP(String CEP) {
        this.CEP = CEP;
    }

    public String getCompletePhoneNumber() {
        return completePhoneNumber;
    }

    /**
     * completePhoneNumber must be set and at least two characters long, or substring throws. A
     * 10-character value gives a 2-character DDD here, and getPhoneNumber returns the remaining 8.
     */
    public String getDDD() {
        return completePhoneNumber.substring(0, 2);
    }

    public String getPhoneNumber() {
        return completePhoneNumber.substring(2);
    }

    public void setCompletePhoneNumber(String completePhoneNumber) {
        this.completePhoneNumber = completePhoneNumber;
    }

    /**
     * Only the "cpf" and "userDisplayName" keys are written. apply commits them in the background
     * and reports no failure.
     */
    public void save(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        Log.d(TAG, "Public user recorded with CPF " + this.getCPF() + " and Name " + this.getName());
        editor.putString("cpf", this.getCPF());
        editor.putString("userDisplayName", this.getName());
        editor.apply();
    }

    @Override
    public String toString() {
        return this.CPF + ";" + this.name + ";" + this.email + ";" + this.getCEP() + ";" + this.completePhoneNumber;
    }

    public JsonObject toJson() {
        JsonObject publicUser = new JsonObject();
        publicUser.addProperty("cpf", CPF);
        publicUser.addProperty("cep", CEP);
        publicUser.addProperty("email", email);
        publicUser.addProperty("nomeIntegralDoUsuario", name);

        // Gson's add under the existing "cep" key replaces the plain string added above, so the
        // output carries cep as a nested object.
        JsonObject cep = new JsonObject();
        cep.addProperty("cep", CEP);
        publicUser.add("cep", cep);

        JsonObject fone = new JsonObject();
        fone.addProperty("DDDPHONE", getDDD());
        fone.addProperty("PHONENUM", getPhoneNumber());
        publicUser.add("telefone", fone);

        return publicUser;
    }

}
