/*
 * Holds a ticket's fields: id, classification, description, status, solution, created date, read
 * flag, and a set of further fields such as signature, system, catalog, offer, cpf, timestamp,
 * timeout and an extra-field map. TimeHelper turns the timestamp and the created date into display
 * text. toString joins the id, classification and status with the created date's relative age.
 */
package br.gov.tordetra.govi.model;

import br.gov.tordetra.govi.ui.helper.TimeHelper;

import java.util.HashMap;
import java.util.Map;

public class Ticket {

    private String id, classification, description, status, solution;
    private long createdDate;
    /**
     * Defaults to false until setRead is called.
     */
    private boolean read;
    private String signature, friendlyMessage, system, catalog, offer, cpf;
    private long timestamp;
    private int validTimeout;
    /**
     * Starts as an empty map, so an unset ticket holds no extra fields rather than null.
     */
    private Map<String, String> extraFields = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClassification() {
        return classification;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSolution() {
        return solution;
    }

    public void setSolution(String solution) {
        this.solution = solution;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getFriendlyMessage() {
        return friendlyMessage;
    }

    public void setFriendlyMessage(String friendlyMessage) {
        this.friendlyMessage = friendlyMessage;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public void setOffer(String offer) {
        this.offer = offer;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setValidTimeout(int validTimeout) {
        this.validTimeout = validTimeout;
    }

    /**
     * Replaces the map reference rather than copying entries into it; a null replaces the empty
     * default.
     */
    public void setExtraFields(Map<String, String> extraFields) {
        this.extraFields = extraFields;
    }

    /**
     * Formats timestamp, which is a separate field from createdDate and is set on its own through
     * setTimestamp.
     */
    public String getTimestampAsString() {
        return TimeHelper.dateToString(timestamp);
    }

    /**
     * Reads createdDate through its getter and gives its age relative to now.
     */
    public String getCreatedDateAsTimeAgo() {
        return TimeHelper.getTimeAgo(getCreatedDate());
    }

    /**
     * A null field prints as the word null. For example, id RI000123 with no classification and
     * status Aberto gives "RI000123;null;Aberto;" followed by the age text.
     */
    @Override
    public String toString() {
        // Semicolon-separated, ending with the created date as relative time.
        return id + ";" + classification + ";" + status + ";" + getCreatedDateAsTimeAgo();
    }

}
