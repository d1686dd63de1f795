/*
 * Holds one checklist document together with its loaded image data. The first constructor takes a
 * bitmap and raw bytes already in hand. The second, for entries that have no data yet, chains to
 * the first with both set to null and then adds the date. Bitmap, bytes and the two flags can be
 * replaced later through setters, while the names, ids, type, description and date stay fixed once
 * built.
 */
package com.alsara.tm.model;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * A document of a checklist item: a server file (serverId, serverName) or a new local photo
 * (localName). The date is set only for a document read back from the cache.
 */
public class ChecklistDocument {

    private Bitmap bitmap;
    private boolean fullBitmap;
    private byte[] bytes;
    private String fileType;
    private String description;
    private String serverId;
    private String localName;
    private String serverName;
    private Date date;
    private boolean newPhoto;

    public ChecklistDocument(Bitmap bitmap, boolean fullBitmap, byte[] bytes, String fileType, String description,
                             String serverId, String localName, String serverName, boolean newPhoto) {
        this.bitmap = bitmap;
        this.fullBitmap = fullBitmap;
        this.bytes = bytes;
        this.fileType = fileType;
        this.description = description;
        this.serverId = serverId;
        this.localName = localName;
        this.serverName = serverName;
        this.newPhoto = newPhoto;
    }

    public ChecklistDocument(boolean fullBitmap, String fileType, String description, String serverId,
                             String localName, String serverName, Date date, boolean newPhoto) {
        this(null, fullBitmap, null, fileType, description, serverId, localName, serverName, newPhoto);
        // The date is set after the chained call because the main constructor has no date
        // parameter, so an object built through that constructor keeps a null date.
        this.date = date;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * setBitmap leaves fullBitmap untouched, so a caller that swaps the image must set that flag
     * itself if it changes.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isFullBitmap() {
        return fullBitmap;
    }

    public void setFullBitmap(boolean fullBitmap) {
        this.fullBitmap = fullBitmap;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public String getFileType() {
        return fileType;
    }

    public String getDescription() {
        return description;
    }

    public String getServerId() {
        return serverId;
    }

    public String getLocalName() {
        return localName;
    }

    public String getServerName() {
        return serverName;
    }

    public Date getDate() {
        return date;
    }

    public boolean isNewPhoto() {
        return newPhoto;
    }

    public void setNewPhoto(boolean newPhoto) {
        this.newPhoto = newPhoto;
    }
}
