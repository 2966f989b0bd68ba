/*
 * Shared holder of the content item now playing. setCurrentItem replaces the item with setValue,
 * so it must be called on the main thread. The update methods change the held item in place and
 * re-post the same object so observers see the change.
 */
package com.prinorix.livedata;

import androidx.lifecycle.MutableLiveData;

import com.prinorix.entity.CODESContentObject;

import java8.util.Optional;

public class PlayingContentLiveData extends MutableLiveData<CODESContentObject> {
    private static final PlayingContentLiveData instance = new PlayingContentLiveData();
    public static PlayingContentLiveData instance(){
        return instance;
    }

    private PlayingContentLiveData(){}

    public void setCurrentItem(CODESContentObject contentObject){
        setValue(contentObject);
    }

    public Optional<CODESContentObject> getItem(){
        return Optional.ofNullable(getValue());
    }

    public void updateState(String newState){
        CODESContentObject item = getValue();
        if(item != null){
            // The item is re-posted even when it has no gamification and its state is unchanged.
            item.getGamification().ifPresent(gamification -> gamification.setState(newState));
            postValue(item);
        }
    }

    public void updateLastWatchedMillis(long millis){
        CODESContentObject item = getValue();
        if(item != null) {
            item.setLastWatchedMillis(millis);
            postValue(item);
        }
    }
}
