/*
 * Describes one configured form: its title, the row indices to start at, the list of RowInForm
 * rows and the submission strings. Getters return the raw fields without defaults, so any of them
 * may be null.
 */
package com.prinorix.manager.configuration.forms;

import com.prinorix.manager.configuration.BaseConfigEntity;
import com.prinorix.manager.configuration.plist.PListField;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class Form extends BaseConfigEntity{
    /**
     * SOURCE retention means the annotation is discarded after compilation, so it only marks
     * string values as form types for tools and gives no runtime check.
     */
    @Retention( RetentionPolicy.SOURCE )
    public @interface Type {
        String  LOGIN       = "login";
        String  REGISTER    = "register";
        String  FEEDBACK    = "feedback";
    }

    @PListField("title")            private String              title;
    /**
     * Both start values are boxed Integers that stay null when their keys are absent, and callers
     * must check before unboxing.
     */
    @PListField("start")            private Integer             start;
    @PListField("start_authenticated") private Integer          startAuthenticated;
    @PListField(value = "rows", listOf = RowInForm.class) private List<RowInForm>  rows;
    @PListField(value = "submissions", listOf = String.class) private List<String> submissions;

    public String getTitle(){ return title;  }
    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getStart() {
        return start;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getRows.
     */
    public void setRows( final List< RowInForm > rows ){
        this.rows = rows;
    }

    public List< RowInForm > getRows(){
        return rows;
    }

    public Integer getStartAuthenticated() {
        return startAuthenticated;
    }

    public List<String> getSubmissions() {
        return submissions;
    }
}
