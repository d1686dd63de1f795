/*
 * Pairs a zone name with its phase list, kept by reference. The list may be null, which the phase
 * spinner shows as empty.
 */
package com.alsara.tm.model;

import java.util.ArrayList;

/**
 * A zone of tmdevelopments with its phases (buildings).
 */
public class TMZone {

    private String name;
    private ArrayList<TMPhase> phases;

    public TMZone(String name, ArrayList<TMPhase> phases) {
        this.name = name;
        this.phases = phases;
    }

    public String getName() {
        return name;
    }

    public ArrayList<TMPhase> getPhases() {
        return phases;
    }
}
