/*
 * Holds cue sets from a response. The first element of objects supplies the pre-, mid- and
 * post-roll cue arrays, and the mid-roll cues can be grouped by seek time with invalid product
 * offerings left out.
 */
package com.prinorix.network.content;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.cues.Cue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CueSetContent extends BaseContent {

    private CueRolls[] objects;

    public boolean isEmpty() {
        return objects == null || objects.length == 0;
    }

    /**
     * Returns null when objects is null or empty; any elements after the first are ignored.
     */
    public CueRolls getRolls() {
        return !isEmpty() ? objects[0] : null;
    }

    public static class CueRolls implements Serializable {
        private Cue[] preRoll;
        private Cue[] midRoll;
        private Cue[] postRoll;

        /**
         * The has methods test only the length, so they require the arrays to be non-null.
         */
        public boolean hasPreRoll() {
            return preRoll.length > 0;
        }

        public boolean hasMidRoll() {
            return midRoll.length > 0;
        }

        public boolean hasPostRoll() {
            return postRoll.length > 0;
        }

        /**
         * Each getter copies the array into a new ArrayList, so callers can change the result
         * without touching the stored cues.
         */
        public List<Cue> getPreRoll() {
            return new ArrayList<>(Arrays.asList(preRoll));
        }

        public List<Cue> getMidRoll() {
            return new ArrayList<>(Arrays.asList(midRoll));
        }

        public List<Cue> getPostRoll() {
            return new ArrayList<>(Arrays.asList(postRoll));
        }

        /**
         * Returns the valid midroll cues grouped by their seek time divided by 10,
         * so cues within the same 10 millisecond bucket share a key.
         *
         * @return midroll cues grouped by seek time
         */
        public Map<Long, List<Cue>> getMidRollMap() {
            Map<Long, List<Cue>> map = new HashMap<>();
            for (Cue cue : midRoll) {
                if (checkIsValidCue(cue)) {
                    // Integer division: seek times 1234 and 1239 both map to key 123, while 1240
                    // maps to 124; within a key, cues keep their array order.
                    long offset = cue.getSeekMillis() / 10;
                    List<Cue> cuesByTime = map.get(offset);
                    if (cuesByTime == null) {
                        cuesByTime = new ArrayList<>();
                    }
                    cuesByTime.add(cue);
                    map.put(offset, cuesByTime);
                }
            }
            return map;
        }

        private boolean checkIsValidCue(Cue cue) {
            // Cues of any type other than product_offering always pass; a product offering passes
            // only when its first package is non-null and, cast to CODESContentObject, has
            // packages of its own.
            return !"product_offering".equals(cue.getCueType()) ||
                    (!cue.getPackages().isEmpty()
                            && cue.getPackages().get(0) != null
                            && !((CODESContentObject) cue.getPackages().get(0)).getPackages().isEmpty());
        }
    }
}
