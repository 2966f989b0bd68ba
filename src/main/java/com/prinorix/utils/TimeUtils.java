/*
 * Turns second counts and millisecond timestamps into display strings: clock-style durations,
 * relative "time ago" labels, fixed date patterns, and an age in whole years from a MM/dd/yyyy
 * birthdate. formatAsTimeAgo is the main path: it measures elapsed whole seconds against the
 * current clock and hands off to one private formatter per range, checked from newest to oldest.
 * Every SimpleDateFormat is built fresh on each call, so no formatter is shared between calls, and
 * most patterns use the default locale.
 */
package com.prinorix.utils;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeUtils {

    /**
     * Splits whole seconds into hours, minutes and seconds, and shows the hour field only when it
     * is non-zero, e.g. 3725 gives "1:02:05" and 59 gives "0:59".
     */
    public static String formatElapsedTime(int elapsedSeconds) {
        int secondsLeft = elapsedSeconds % 60;
        int minutes = elapsedSeconds / 60 % 60;
        int hours = elapsedSeconds / 3600;

        if (hours > 0) {
            return new Formatter().format("%d:%02d:%02d", hours, minutes, secondsLeft).toString();
        }

        return new Formatter().format("%d:%02d", minutes, secondsLeft).toString();
    }

    public static String formatAsTimeAgo(long timestampInMilliseconds) {
        // Both values are cut to whole seconds before subtracting, so the result is the number of
        // seconds from the timestamp up to now, negative for a future timestamp.
        long timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - TimeUnit.MILLISECONDS.toSeconds(timestampInMilliseconds);

        if (timeInSeconds < 0) {
            return "In The Future";
        } else if (timeInSeconds < TimeUnit.MINUTES.toSeconds(1)) {
            return "Just now";
        } else if (timeInSeconds < TimeUnit.HOURS.toSeconds(1)) {
            return formatMinutesAgo(timeInSeconds);
        }

        // Reached only with an hour or more elapsed, so the today label never shows zero hours.
        if (DateUtils.isToday(timestampInMilliseconds)) {
            return formatAsToday(timeInSeconds);
        } else if (isYesterday(timestampInMilliseconds)) {
            return formatAsYesterday(timestampInMilliseconds);
        } else if (isLastWeek(timeInSeconds)) {
            return formatAsLastWeek(timestampInMilliseconds);
        } else if (isLastMonth(timeInSeconds)) {
            return formatAsLastMonth(timestampInMilliseconds);
        } else if (isLastYear(timeInSeconds)) {
            return formatAsLastYear(timestampInMilliseconds);
        }

        return formatAsOther(timestampInMilliseconds);
    }

    private static boolean isLastYear(long timeInSeconds) {
        return timeInSeconds < TimeUnit.DAYS.toSeconds(365);
    }

    private static boolean isLastMonth(long timeInSeconds) {
        return timeInSeconds < TimeUnit.DAYS.toSeconds(31);
    }

    private static boolean isLastWeek(long timeInSeconds) {
        return timeInSeconds < TimeUnit.DAYS.toSeconds(7);
    }

    /**
     * Shifting the timestamp forward one day lands it on today exactly when it fell on the
     * previous calendar day.
     */
    private static boolean isYesterday(long timestampInMilliseconds) {
        return DateUtils.isToday(timestampInMilliseconds + TimeUnit.DAYS.toMillis(1));
    }

    private static String formatAsOther(long timestampInMilliseconds) {
        return new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(new Date(timestampInMilliseconds));
    }

    private static String formatAsLastYear(long timestampInMilliseconds) {
        return new SimpleDateFormat("MMMM d", Locale.getDefault()).format(new Date(timestampInMilliseconds));
    }

    private static String formatAsLastMonth(long timestampInMilliseconds) {
        return new SimpleDateFormat("MMMM d 'at' h:mm a", Locale.getDefault()).format(new Date(timestampInMilliseconds));
    }

    private static String formatAsLastWeek(long timestampInMilliseconds) {
        return new SimpleDateFormat("EEEE 'at' h:mm a", Locale.getDefault()).format(new Date(timestampInMilliseconds));
    }

    private static String formatAsYesterday(long timestampInMilliseconds) {
        return String.format(Locale.getDefault(), "Yesterday at %1$s",
                formatAsHoursMinutes(timestampInMilliseconds));
    }

    public static String formatAsHoursMinutes(long timestampInMilliseconds) {
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(timestampInMilliseconds));
    }

    private static String formatAsToday(long timeInSeconds) {
        // Hours are truncated, e.g. 10740 seconds (2 h 59 min) gives "2 hours ago".
        long timeInSecondsForHours = TimeUnit.SECONDS.toHours(timeInSeconds);
        if (timeInSecondsForHours == 1)
            return "1 hour ago";
        else
            return String.format(Locale.getDefault(), "%1$s hours ago", timeInSecondsForHours);
    }

    private static String formatMinutesAgo(long timeInSeconds) {
        // Minutes are truncated, so 90 seconds gives "1 minute ago" and 3599 seconds gives "59
        // minutes ago".
        long timeInSecondsForMinutes = TimeUnit.SECONDS.toMinutes(timeInSeconds);
        if (timeInSecondsForMinutes == 1)
            return "1 minute ago";
        else
            return String.format(Locale.getDefault(), "%1$d minutes ago", timeInSecondsForMinutes);
    }

    /**
     * Get the date in string format
     *
     * @param epoch - epoch time in seconds
     *
     * @return EpochDate string formatted
     */
    public static String getLongDateString(int epoch) {
        // The epoch is widened to long before multiplying by 1000, so the product can't overflow
        // int; the pattern uses the 24-hour HH field.
        java.util.Date d = new java.util.Date((long) epoch * 1000);
        SimpleDateFormat df = new SimpleDateFormat("EEEE MMMM d, yyyy HH:mm");
        return df.format(d);
    }

    public static String formatFullDate(long timestampInMilliseconds) {
        // Uses the 12-hour hh field with an am/pm marker and pads month, day and hour to two
        // digits.
        return new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault()).format(new Date(timestampInMilliseconds));
    }

    /**
     *
     * @return String representation of current timestamp in seconds
     */
    public static String getStringTimestampInSeconds() {
        return String.valueOf(getTimestampInSeconds());
    }

    /**
     *
     * @return long representation of current timestamp in seconds
     */
    public static long getTimestampInSeconds() {
        // Milliseconds are truncated to whole seconds, not rounded.
        return TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().getTimeInMillis());
    }

    /**
     *
     * @return String representation of the time zone.
     */
    public static String getTimeZone() {
        // Pattern "Z" yields the default time zone's current offset as a sign plus four digits,
        // e.g. "+0100".
        SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Calculate the age of a person from the birthdate.
     *
     * @param birthdate Birthdate in the format MM/DD/YYYY
     * @return Age in years.
     */
    public static int getAgeFromBirthDate(String birthdate) {
        int age = 0;

        // Only a 10-character string is parsed; anything else, null included, gives age 0, and so
        // does a parse failure.
        if(birthdate != null && birthdate.length() == 10) {
            Date date = null;
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            try {
                date = sdf.parse(birthdate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if(date != null) {
                Calendar dob = Calendar.getInstance();
                Calendar today = Calendar.getInstance();
                dob.setTime(date);
                dob.set(dob.get(Calendar.YEAR), dob.get(Calendar.MONTH), dob.get(Calendar.DAY_OF_MONTH));
                // Starts from the year difference, e.g. born in month 5 and asked in month 3
                // twenty-four years later gives 24, which the check below lowers to 23.
                age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
                // Subtracts a year when this year's month and day are still before the birth
                // month and day, i.e. the birthday has not come yet.
                if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                        || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                        && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
                    age--;
                }
            }
        }
        return age;
    }
}
