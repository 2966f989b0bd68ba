/*
 * Shared holder of the linear player state. The update methods change fields of the held
 * LinearPlayer in place and do nothing when no value is set. They call neither setValue nor
 * postValue, so observers are not notified of these changes.
 */
package com.prinorix.livedata;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.configuration.LinearPlayer;

import java8.util.Optional;

public class LinearVideoLiveData extends MutableLiveData<LinearPlayer> {
    private static final LinearVideoLiveData instance = new LinearVideoLiveData();
    public static LinearVideoLiveData instance(){
        return instance;
    }

    private static final String FULL = "full";
    private static final String COMPACT = "compact";

    private LinearVideoLiveData(){ }

    public void updateObject(CODESContentObject contentObject){
        Optional.ofNullable(getValue())
                .ifPresent(linearPlayerInfo -> linearPlayerInfo.setCurrentObject(contentObject));
    }

    public void updateCurrentId(String id){
        Optional.ofNullable(getValue())
                .ifPresent(linearPlayerInfo -> linearPlayerInfo.setCurrentId(id));
    }

    public void updateVideoSizeFormat(String format){
        Optional.ofNullable(getValue())
                .ifPresent(linearPlayerInfo -> linearPlayerInfo.setVideoSizeFormat(format));
    }

    public Optional<Integer> getVideoSizeFormat(){
        return Optional.ofNullable(getValue())
                .map(LinearPlayer::getVideoSizeFormat)
                .map(this::parseFormat);
    }

    /**
     * Maps "full" to 2 and "compact" to 0. Null, empty or any other text gives null, which the map
     * in getVideoSizeFormat turns into an empty Optional. Matching is case-sensitive, so "Full"
     * also gives null.
     */
    private Integer parseFormat(String format){
        if(TextUtils.isEmpty(format)){
            return null;
        }else{
            switch (format){
                case FULL:
                    return 2;
                case COMPACT:
                    return 0;
                default:
                    return null;
            }
        }
    }
}
