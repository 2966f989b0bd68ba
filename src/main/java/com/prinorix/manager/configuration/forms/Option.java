/*
 * Form choice read from the plist keys text and value. Setters also let code build options by
 * hand. The shown text and the submitted value are independent, and either may be null.
 */
package com.prinorix.manager.configuration.forms;

import com.prinorix.manager.configuration.BaseConfigEntity;
import com.prinorix.manager.configuration.plist.PListField;

/**
 * One choice of a dropdown form row: the text shown and the value sent.
 */
public class Option extends BaseConfigEntity {

    @PListField( "text" )  private String text;
    @PListField( "value" ) private String value;

    public Option(){ }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
