/*
 * Gson maps the JSON keys total_records, status and dxcode onto private fields that have no
 * setters, so callers read the parsed response only through these getters.
 */
package com.nornevex.nornevex.model.dex;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DexResponse {

    @SerializedName("total_records")
    private int totalRecords;

    public int getTotalRecords() {
        return totalRecords;
    }

    public String getStatus() {
        return status;
    }

    @SerializedName("status")
    private String status;

    /**
     * A list left unset by Gson, for example when the key is absent, stays null.
     */
    @SerializedName("dxcode")
    private List<DxcodeItem> dxcode;

    public List<DxcodeItem> getDxcode() {
        return dxcode;
    }
}
