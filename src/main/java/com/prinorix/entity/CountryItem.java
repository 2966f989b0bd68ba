/*
 * Serializable name item that adds a read-only code.
 */
package com.prinorix.entity;

public class CountryItem extends BaseNameItem {

    private String code;

    public String getCode() {
        return code;
    }

}
