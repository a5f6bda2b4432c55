/*
 * A plain data holder that SettingsStore reads through its public fields; type decides how
 * defaultValue and minValue are interpreted.
 */
package com.dorbefen.locationmanager.settings;

/**
 * One setting that SettingsStore reads, checks and writes: its type (0 String, 1 Integer, 2 Float, 3 Boolean,
 * 4 Long, 5 JSONObject, 6 JSONArray), preference key, default, optional setter and lower bound.
 */
public class SettingSpec {
    public int type;
    public String key;
    public Object defaultValue;
    public String setterName;
    public boolean skipJson;
    public Object minValue;
    public boolean keepExisting;
}
