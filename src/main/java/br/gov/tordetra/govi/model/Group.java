/*
 * Holds a group's name, description and manager with the list of its members' names. Either
 * constructor leaves the member list empty until setPersons replaces it.
 */
package br.gov.tordetra.govi.model;

import java.util.ArrayList;
import java.util.List;

public class Group {

    private String name, description, manager;
    /**
     * Starts empty, so a Group that was not found in the cache still hands back a usable member
     * list.
     */
    private List<String> persons = new ArrayList<>();

    public Group() {
    }

    /**
     * Sets only the three text fields, so the member list keeps its empty default.
     */
    public Group(String name, String description, String manager) {
        this.name = name;
        this.description = description;
        this.manager = manager;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getManager() {
        return manager;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    /**
     * Returns the held list itself, so anything added through it changes this group's members.
     */
    public List<String> getPersons() {
        return persons;
    }

    /**
     * Swaps the list reference without copying; a null here makes getPersons return null instead
     * of an empty list.
     */
    public void setPersons(List<String> persons) {
        this.persons = persons;
    }

}
