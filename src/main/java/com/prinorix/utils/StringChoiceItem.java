/*
 * Specializes ChoiceItem for String values, passing value and label straight through.
 */
package com.prinorix.utils;

public class StringChoiceItem extends ChoiceItem<String> {

    public StringChoiceItem(String value, String label) {
        super(value, label);
    }

}
