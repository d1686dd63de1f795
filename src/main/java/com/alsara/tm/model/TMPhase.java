package com.alsara.tm.model;

/**
 * A phase (building) of a zone; its id is the faseid of tmproperties.
 */
public class TMPhase {

    private String name;
    private String id;
    private double latitude;
    private double longitude;

    public TMPhase(String name, String id, double latitude, double longitude) {
        this.name = name;
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
