/*
 * AssociationType maps association type strings found in content data to Android string resource
 * ids for a display title and a download suffix. Lookups match the exact string against each
 * constant, and unknown strings fall back to the defaults.
 */
package com.prinorix.entity.defines;

import com.prinorix.R;

import java8.util.Optional;
import java8.util.stream.RefStreams;

public enum AssociationType {
    /**
     * EMPTY matches an empty string. A suffix of -1 marks a type with no suffix resource, the same
     * value returned for unknown names.
     */
    EMPTY("", R.string.more_info, -1),
    TRAILER("trailer", R.string.trailer_watch, R.string.trailer),
    CLIP("clip", R.string.clip_watch, R.string.clip),
    AUDIO_ONLY("audio_only", R.string.audio_listen, R.string.audio),
    AUDIO_COMMENTARY("audio_commentary", R.string.commentary_listen, R.string.commentary),
    WEB_SITE("website", R.string.open_website, -1);

    private String name;
    private int title;
    private int downloadSuffix;

    AssociationType(final String name, final int title, final int suffix) {
        this.name = name;
        this.title = title;
        this.downloadSuffix = suffix;
    }

    /**
     * Scans the constants in declaration order for an exact, case-sensitive name match. No match,
     * including a null argument, yields an empty Optional.
     */
    public static Optional<AssociationType> findType(String associationType) {
        return RefStreams.of(values())
                .filter(type -> type.name.equals(associationType))
                .findFirst();
    }

    /**
     * Unknown strings get R.string.more_info, the same title EMPTY carries.
     */
    public static int getTitle(String associationType) {
        //noinspection ConstantConditions
        return findType(associationType)
                .map(type -> type.title)
                .orElse(R.string.more_info);
    }

    /**
     * Returns -1 for unknown strings and also for EMPTY and WEB_SITE, so callers must check for -1
     * before using it as a resource id.
     */
    public static int getDownloadSuffix(String associationType) {
        //noinspection ConstantConditions
        return findType(associationType)
                .map(type -> type.downloadSuffix)
                .orElse(-1);
    }
}
