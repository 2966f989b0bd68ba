/*
 * Show response that adds a suggested-content array beside the main objects and numbers the two
 * lists independently.
 */
package com.prinorix.network.content;

import com.prinorix.entity.CODESContentObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShowAssetsContent extends DataContent<CODESContentObject> {

    private ObjectContainer<CODESContentObject> suggested;

    public List<CODESContentObject> getSuggested() {
        return suggested != null ? Arrays.asList(suggested.getObjects()) : Collections.emptyList();
    }

    @Override
    public void preprocess() {
        super.preprocess();

        List<CODESContentObject> suggestedList = getSuggested();
        // Suggestions are indexed from 0 on their own, so with five main objects and two
        // suggestions they get 0 and 1, not 5 and 6.
        for (int i = 0; i < suggestedList.size(); i++) {
            suggestedList.get(i).setContentIndex(i);
        }
    }
}
