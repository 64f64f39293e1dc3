/*
 * Plain serialisable holder for one menu entry: five string fields, each read and written only
 * through its own getter and setter, with no checks, defaults or conversions, so any field may be
 * null.
 */
package com.zenletra.authclient.moudle;

import java.io.Serializable;

/**
 * One entry of the "Mine" menu.
 */
public class SetItemBean implements Serializable {
    private String imageUrl;
    /**
     * order is stored as a string; nothing in this class parses it or compares entries by it.
     */
    private String order;
    private String rendUrl;
    private String subTile;
    private String title;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getRendUrl() {
        return rendUrl;
    }

    public void setRendUrl(String rendUrl) {
        this.rendUrl = rendUrl;
    }

    public String getSubTile() {
        return subTile;
    }

    public void setSubTile(String subTile) {
        this.subTile = subTile;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
