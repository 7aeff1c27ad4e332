/*
 * Holds one entry of an incident's history: its id, the incident number, the owner group, the
 * person who posted it, the detail text and the posted date as a long value.
 */
package br.gov.tordetra.govi.model;

public class IncidentHistory {

    private int id;
    private String riNumber, ownerGroup, personName, detail;
    /**
     * Kept as a raw number; no formatting is applied in this class.
     */
    private long postedDate;

    /**
     * The detail starts empty rather than null, since it is edited and cut before it is stored
     * or shown.
     */
    public IncidentHistory() {
        this.detail = new String();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRiNumber() {
        return riNumber;
    }

    public void setRiNumber(String riNumber) {
        this.riNumber = riNumber;
    }

    public String getOwnerGroup() {
        return ownerGroup;
    }

    public void setOwnerGroup(String ownerGroup) {
        this.ownerGroup = ownerGroup;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * Stores whatever it is given, so a null here undoes the non-null empty detail that the
     * constructor set.
     */
    public void setDetail(String detail) {
        this.detail = detail;
    }

    public long getPostedDate() {
        return postedDate;
    }

    public void setPostedDate(long postedDate) {
        this.postedDate = postedDate;
    }

}
