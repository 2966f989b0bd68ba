// Stand-in for Connect SDK's app description: an id, a name and the raw reply it came from.
package com.connectsdk.core;

import org.json.JSONObject;

/**
 * The id and name can be set but not read back, unlike Connect SDK's AppInfo, which gives them
 * through getId and getName.
 */
public class AppInfo {
    private String id;
    private String name;
    private JSONObject rawData;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JSONObject getRawData() {
        return rawData;
    }

    public void setRawData(JSONObject rawData) {
        this.rawData = rawData;
    }
}
