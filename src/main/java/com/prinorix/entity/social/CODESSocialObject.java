/*
 * Abstract base for social content that adds a body text, a date string and an optional Meta to
 * CODESContentObject. The date stays as text and is converted to milliseconds only on request.
 */
package com.prinorix.entity.social;

import android.text.TextUtils;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.profile.Meta;

import java.util.concurrent.TimeUnit;

import java8.util.Optional;

public abstract class CODESSocialObject extends CODESContentObject {

    private String body;
    private String date;
    private Meta meta;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDate() {
        return date;
    }

    public long getDateInMillis(){
        // Reads the date as whole seconds, so "1500" gives 1500000 ms; null, empty or non-digit
        // text such as "-5" or "12.5" gives 0.
        if(!TextUtils.isEmpty(getDate()) && TextUtils.isDigitsOnly(getDate())){
            return TimeUnit.SECONDS.toMillis(Long.parseLong(getDate()));
        }
        return 0L;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Optional<Meta> getMeta() {
        // Wraps the field so callers get an empty Optional rather than null.
        return Optional.ofNullable(meta);
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }
}
