/*
 * Pairs a locations-table row id with its parsed data column; LocationDAO.destroy deletes rows by
 * that id.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * A stored location row: its id and its JSON form.
 */
public class LocationModel {
    public final long id;
    public final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }
}
