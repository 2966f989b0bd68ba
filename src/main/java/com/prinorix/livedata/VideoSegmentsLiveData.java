/*
 * Keeps one process-wide snapshot of a video's segment list with its previous and next videos, and
 * answers two time questions from it. getSegmentsUpdateTime turns the last segment's end time into
 * a refresh delay, and getCurrentSegment finds the segment whose start and end seconds contain the
 * present moment. Both read only the latest posted value, and both return nothing when no value is
 * set or the list is empty.
 */
package com.prinorix.livedata;

import androidx.lifecycle.MutableLiveData;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.utils.TimeUtils;
import com.prinorix.utils.Utils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;

public class VideoSegmentsLiveData extends MutableLiveData<VideoSegmentsLiveData.SegmentsData> {

    private static final long DEFAULT_UPDATE_TIME = TimeUnit.MINUTES.toMillis(5);
    private static final VideoSegmentsLiveData instance = new VideoSegmentsLiveData();

    public static VideoSegmentsLiveData instance() {
        return instance;
    }

    private VideoSegmentsLiveData() {
    }

    public Optional<Long> getSegmentsUpdateTime() {
        // Worked example: a last end time of "1000" becomes 1,000,000 ms minus now; once that end
        // has passed the result is negative and is raised to 300,000 ms, so a stale list is still
        // re-checked five minutes later.
        return Optional.ofNullable(getValue())
                .map(SegmentsData::getSegments)
                .filter(segments -> !segments.isEmpty())
                .map(segments -> segments.get(segments.size() - 1))
                .map(CODESContentObject::getSegmentEndTime)
                .map(s -> Utils.parseLongValue(s, 0l))
                // Ignore invalid dates
                .filter(aLong -> aLong != 0l)
                // Milliseconds until the last segment ends, so the segment timestamps are re-checked then
                .map(TimeUnit.SECONDS::toMillis)
                .map(ms -> ms - System.currentTimeMillis())
                // At least a 5 minute expiration
                .map(aLong -> aLong >= DEFAULT_UPDATE_TIME ? aLong : DEFAULT_UPDATE_TIME);
    }

    public CODESContentObject getCurrentSegment() {
        List<CODESContentObject> segments = Optional.ofNullable(getValue())
                .map(SegmentsData::getSegments).orElse(null);
        if (segments != null && !segments.isEmpty()) {
            // Segments are matched on a half-open window, start inclusive and end exclusive, and
            // the first match in list order wins; times that fail to parse become 0, so a segment
            // with an end of 0 never matches.
            long currentTimestampInSeconds = TimeUtils.getTimestampInSeconds();
            for (CODESContentObject segment : segments) {
                long startTime = Utils.parseLongValue(segment.getSegmentStartTime(), 0L);
                long endTime = Utils.parseLongValue(segment.getSegmentEndTime(), 0L);
                // Check if the current time is inside this segment
                if (currentTimestampInSeconds >= startTime && currentTimestampInSeconds < endTime) {
                    return segment;
                }
            }
        }
        return null;
    }

    public static class SegmentsData {
        private final List<CODESContentObject> segments;
        private final Video previous;
        private final Video next;

        /**
         * The arguments come in next-then-previous order, unlike the field order, so callers must
         * pass the next video second.
         */
        public SegmentsData(List<CODESContentObject> segments, Video next, Video previous) {
            this.segments = segments;
            this.previous = previous;
            this.next = next;
        }

        public Video getNext() {
            return next;
        }

        public Video getPrevious() {
            return previous;
        }

        public List<CODESContentObject> getSegments() {
            return segments;
        }
    }
}
