/*
 * Models one row of a configured form. Its type string selects a kind from Type, and its many
 * optional fields describe text, layout, input behaviour and validation. Values come from plist
 * keys, or from setters when rows are built in code. Boolean flags are boxed, and their getters
 * read a missing value as false. getGravity turns the alignment string into an Android Gravity
 * value for layout.
 */
package com.prinorix.manager.configuration.forms;

import android.view.Gravity;

import com.prinorix.manager.configuration.BaseConfigEntity;
import com.prinorix.manager.configuration.plist.PListField;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class RowInForm extends BaseConfigEntity {

    /**
     * Like Alignment below, this is SOURCE-retained and only documents the allowed string values
     * at compile time.
     */
    @Retention( RetentionPolicy.SOURCE )
    public @interface Type {

        String  SPACER      = "spacer";
        String  TEXT        = "text";
        String  TEXT_VIEW   = "textview";
        String  FIELD       = "field";
        String  BUTTON      = "button";
    }

    /**
     * getGravity matches only left and right; center and any other value fall through to centered
     * gravity.
     */
    @Retention( RetentionPolicy.SOURCE )
    public @interface Alignment {
        String  LEFT    = "left";
        String  RIGHT   = "right";
        String  CENTER  = "center";
    }

    @PListField( "type" )           private String      type;
    @PListField( "text" )           private String      text;
    @PListField( "value" )           private String      value;
    /**
     * Weight is kept as a string, not a number, so any parsing is left to the caller.
     */
    @PListField( "weight" )         private String      weight;
    @PListField( "link" )           private String      link;
    @PListField( "style" )          private String      style;
    @PListField( "font" )           private String      font;
    @PListField( "alignment" )      private String      alignment;
    @PListField( "secure" )         private Boolean     secure;
    @PListField( "age_restricted" ) private Boolean     ageRestricted;
    @PListField( "spacing" )        private String      spacing;
    @PListField( "error" )          private String      error;
    @PListField( "screenname" )     private Boolean     screenName;
    @PListField( "submit" )         private Boolean     submit;
    @PListField( "optional" )       private Boolean     optional;
    @PListField( "parameter" )      private String      parameter;
    @PListField( "placeholder" )    private String      placeholder;
    /**
     * The key "return" is a Java keyword, so the field is named mReturn and SerializedName maps
     * the JSON key back to it.
     */
    @PListField( "return" )         @SerializedName("return") private String      mReturn;
    @PListField( "validation" )     private String      validation;
    @PListField( "date" )           private Boolean     date;
    @PListField( "autofill" )       @SerializedName("autofill") private String autoFill;
    @PListField( "keyboard" )       private String      keyboard;
    @PListField( "dropdown" )       private Boolean     dropdown;
    @PListField( "checkbox" )       private Boolean     checkbox;
    /**
     * A null list means the key was absent; getOptions does not replace it with an empty list.
     */
    @PListField( value = "options", listOf = Option.class ) private List<Option> options;

    /**
     * The two date intervals have no PListField key and no setter here, so their getters return
     * null unless the fields are filled some other way.
     */
    private Long    maxDateInterval;
    private Long    minDateInterval;

    /**
     * The public no-arg constructor lets rows be created empty and then filled through the
     * setters.
     */
    public RowInForm(){ }

    public String getType() {

        return type;
    }

    public String getText() {

        return text;
    }

    public String getValue() {

        return value;
    }

    public void setLink(String link) {
        this.link = link;
    }
    public String getLink() {
        return link;
    }

    public void setStyle(String style) {
        this.style = style;
    }
    public String getStyle() {
        return style;
    }

    public String getParameter() {
        return parameter;
    }

    public String getPlaceHolder() {
        return placeholder;
    }

    /**
     * Same pattern as the other boolean getters here: null means the key was absent and reads as
     * false.
     */
    public boolean isOptional(){ return (optional == null) ? false : optional; }

    public String getReturn() { return mReturn; }

    /**
     * Storing a boxed primitive makes isSecure return exactly the value passed, whatever the
     * configuration held.
     */
    public void setIsSecure(boolean isSecure) { secure = isSecure; }
    public boolean isSecure(){ return (secure == null) ? false : secure; }

    public boolean isAgeRestricted() { return ( ageRestricted == null ) ? false : ageRestricted; }

    public void setIsSubmit(boolean isSubmit) { submit = isSubmit; }

    public boolean isSubmit() { return (submit == null) ? false : submit; }

    public String getError() { return error; }

    public void setIsScreenName(boolean isScreenName) {
        screenName = isScreenName;
    }

    public boolean isScreenName(){ return (screenName == null) ? false : screenName; }

    public void setValidation(String validation) {
        this.validation = validation;
    }

    public String getValidation() {
        return validation;
    }

    public void setKeyboard(String keyboard) {
        this.keyboard = keyboard;
    }

    public String getKeyboard() {
        return keyboard;
    }

    /**
     * Reads the date flag and treats a missing value as no date.
     */
    public boolean containDate(){ return (date == null) ? false : date; }

    public String getAutoFill(){
        return autoFill;
    }

    public String getSpacing(){
        return spacing;
    }

    public String getAlignment(){
        return alignment;
    }

    public void setWeight( final String weight ){
        this.weight = weight;
    }

    public String getWeight(){
        return weight;
    }

    public String getFont(){
        return font;
    }

    public boolean isDropdown() {
        return (dropdown == null) ? false : dropdown;
    }

    public List<Option> getOptions() {
        return options;
    }

    public boolean isCheckbox() {
        return (checkbox == null) ? false : checkbox;
    }

    /**
     * Compares case-insensitively, so "Right" gives Gravity.END, while a null or unknown alignment
     * fails both checks and gives Gravity.CENTER. START and END follow the layout direction, so in
     * a right-to-left layout "left" puts the content on the right edge.
     */
    public int getGravity(){
        if ("left".equalsIgnoreCase( getAlignment() ) ) {
            return Gravity.START;
        } else if ("right".equalsIgnoreCase( getAlignment() )){
            return Gravity.END;
        } else {
            return Gravity.CENTER;
        }
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Passing null is allowed and makes isOptional read false again.
     */
    public void setOptional(Boolean optional) {
        this.optional = optional;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDate(Boolean date) {
        this.date = date;
    }

    public void setDropdown(Boolean dropdown) {
        this.dropdown = dropdown;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    public void setCheckbox(Boolean checkbox) {
        this.checkbox = checkbox;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    /**
     * Returns a boxed Long that may be null, so unboxing it directly can throw.
     */
    public Long getMaxDateInterval() {
        return maxDateInterval;
    }

    public Long getMinDateInterval() {
        return minDateInterval;
    }
}
