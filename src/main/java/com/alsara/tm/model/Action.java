package com.alsara.tm.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A pending or done action of a product ("accion" and "fecha" of tmSeleccionTrabajo).
 */
public class Action implements Serializable {

    private String name;
    private Date date;

    public Action(String name, Date date) {
        this.name = name;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }
}
