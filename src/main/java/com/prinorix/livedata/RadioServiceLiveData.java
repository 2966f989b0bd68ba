/*
 * Radio variant of the configuration service holder, kept as one shared instance. Its enabled flag
 * follows whether a service is set, and setRadioEnabled can override it until the next setService.
 */
package com.prinorix.livedata;

import com.prinorix.manager.configuration.Service;

public class RadioServiceLiveData extends ConfigurationServiceLiveData {

    private static RadioServiceLiveData instance = new RadioServiceLiveData();
    private boolean radioEnabled = false;

    private RadioServiceLiveData() {}

    public static RadioServiceLiveData instance() {
        return instance;
    }

    @Override
    public void setService(Service value) {
        super.setService(value);
        radioEnabled = value != null;
    }

    public void setRadioEnabled(boolean enable) {
        this.radioEnabled = enable;
    }

    public boolean radioEnabled() {
        return radioEnabled;
    }

    @Override
    protected int getDefaultMaxAutoPlays() {
        // These fallbacks are used by getMaxAutoPlays and getMaxAutoTime while no service is held:
        // 20 plays, and 3600 from 60 * 60.
        return 20;
    }

    @Override
    protected int getDefaultMaxAutoTime() {
        return 60 * 60;
    }
}
