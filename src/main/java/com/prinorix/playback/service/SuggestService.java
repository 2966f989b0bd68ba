/*
 * Extends PlaybackService with next-video suggestions: playing the next video on click, opening a
 * suggested item by index, pausing, resuming and rewinding, while results and countdown ticks go
 * to a SuggestionListener.
 */
package com.prinorix.playback.service;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;

public interface SuggestService extends PlaybackService {

    interface SuggestionListener {
        void onCompleted();
        void onSuggestedResult(Video video, CODESContentObject[] objects);
        void onInitCurrentVideo(Video video);
        void onUpdateCountDownTimer(long left);
    }

    void playNextVideoByClick();

    void openSuggestedItem(int index);

    void resumeSuggestion();

    void pauseSuggestion();

    void rewindCurrentVideo();

    void setSuggestionListener(SuggestionListener suggestionListener);
}
