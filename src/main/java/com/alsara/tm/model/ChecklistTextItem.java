package com.alsara.tm.model;

/**
 * One entry of an item's comment log.
 */
public class ChecklistTextItem {

    private String text;

    public ChecklistTextItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
