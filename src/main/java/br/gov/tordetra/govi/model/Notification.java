/*
 * Holds one notice: its subject, message and type, three long dates, its target groups and a read
 * flag. Each of the other constructors runs the no-argument one first. So message and type start
 * as empty strings, groups as an empty set, read as true and subject as a failure message.
 * Notification(String) then replaces the subject. isPushNotification tells a real subject apart
 * from that placeholder. toString builds a semicolon-separated line, with the change date as
 * relative text from TimeHelper.
 */
package br.gov.tordetra.govi.model;

import br.gov.tordetra.govi.ui.helper.TimeHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Notification {

    /**
     * The three accepted type names, held in a mutable public HashSet, so iteration order is not
     * fixed.
     */
    public static final Set<String> typeList = new HashSet<>(
        Arrays.asList(
            "MUDANCA",
            "INCIDENTE",
            "INFORME"
        )
    );

    private int id;
    private String subject, message, type;
    private long expiresDate, postedDate, changeDate;
    private Set<Group> groups;
    private boolean read;

    /**
     * read starts true, so a notice is treated as read until setRead(false).
     */
    public Notification() {
        this.read = true;
        this.subject = "Falha ao obter aviso. Favor verificar conexão Internet.";
        this.message = new String();
        this.groups = new HashSet<>();
        this.type = new String();
    }

    public Notification(int id) {
        this();
        this.id = id;
    }

    public Notification(String subject) {
        this();
        this.subject = subject;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getExpiresDate() {
        return expiresDate;
    }

    public void setExpiresDate(long expiresDate) {
        this.expiresDate = expiresDate;
    }

    public long getPostedDate() {
        return postedDate;
    }

    public void setPostedDate(long postedDate) {
        this.postedDate = postedDate;
    }

    public long getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(long changeDate) {
        this.changeDate = changeDate;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Set<Group> getGroups() {
        return groups;
    }

    public void setGroups(Set<Group> groups) {
        this.groups = groups;
    }

    public String getChangeDateAsTimeAgo() {
        return TimeHelper.getTimeAgo(getChangeDate());
    }

    /**
     * The comparison is case-sensitive and calls equals on the stored type. The constructors make
     * that type an empty string, but setType(null) would make this throw.
     */
    public boolean isType(String type) {
        return getType().equals(type);
    }

    /**
     * Example: a default-constructed notice still holds the placeholder subject, so it returns
     * false. Once setSubject or Notification(String) gives any other non-empty text, it returns
     * true.
     */
    public boolean isPushNotification() {
        if (this.subject != null && !this.subject.isEmpty() && !this.subject.equals("Falha ao obter aviso. Favor verificar conexão Internet."))
            return true;
        else
            return false;
    }


    @Override
    public String toString() {
        String flagRead = "";
        if (isRead())
            flagRead = "lida";
        else
            flagRead = "nao lida";
        return id + ";" + type + ";" + subject + ";" + getChangeDateAsTimeAgo() + ";" + flagRead;
    }

}
