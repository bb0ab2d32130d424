package com.elrador.util;

import java.util.Calendar;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Formats times, durations and percentages for display.
 */
public class FormatHelper {
    protected static I18n i18n = I18nFactory.getI18n(FormatHelper.class, "com.elrador.i18n.Messages");

    /** The units a duration is spelt in, largest first, with their Calendar fields. */
    private static final int[] FIELDS = { Calendar.DAY_OF_MONTH, Calendar.HOUR, Calendar.MINUTE, Calendar.SECOND };
    /**
     * Entries line up with FIELDS and with the indexes in unit(); 86,400,000 is 24 × 3,600,000.
     */
    private static final long[] MILLIS = { 86400000L, 3600000L, 60000L, 1000L };

    /**
     * @return how long ago the time was, in minutes or larger units, such as "5 minutes"
     */
    public static String toAgo(long time) {
        return toAgo(time, Calendar.MINUTE, 1, false);
    }

    /**
     * @param time the moment in milliseconds
     * @param smallestField the smallest Calendar field to show (Calendar.MINUTE, Calendar.SECOND, ...)
     * @param parts how many units to show at most
     * @param withSuffix whether to say "ago"
     */
    public static String toAgo(long time, int smallestField, int parts, boolean withSuffix) {
        // Times in the future count as zero rather than as a negative duration.
        String duration = timeString(Math.max(0, System.currentTimeMillis() - time), smallestField, parts);
        return withSuffix ? i18n.tr("{0} ago", duration) : duration;
    }

    /**
     * Spells a duration, such as "2 hours 5 minutes".
     *
     * @param millis the duration in milliseconds
     * @param smallestField the smallest Calendar field to show
     * @param parts how many units to show at most
     */
    public static String timeString(long millis, int smallestField, int parts) {
        StringBuilder result = new StringBuilder();
        int shown = 0;
        // A smallestField not listed in FIELDS leaves seconds as the smallest unit.
        int last = FIELDS.length - 1;
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i] == smallestField) {
                last = i;
            }
        }
        // Example: 7,500,000 ms with MINUTE and 2 parts skips zero days, shows 2 hours, leaves
        // 300,000 ms, then shows 5 minutes: "2 hours 5 minutes". Leading zero units are skipped
        // only up to the smallest field, so a shorter span reads "0 minutes". Zeros after the
        // first shown unit are kept.
        for (int i = 0; i <= last && shown < parts; i++) {
            long count = millis / MILLIS[i];
            if (count == 0 && (shown == 0 && i < last)) {
                continue;
            }
            millis -= count * MILLIS[i];
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(unit(i, count));
            shown++;
        }
        return result.toString();
    }

    /**
     * Indexes follow FIELDS; anything past minutes is spelt as seconds.
     */
    private static String unit(int index, long count) {
        switch (index) {
            case 0:
                return i18n.trn("{0} day", "{0} days", count, count);
            case 1:
                return i18n.trn("{0} hour", "{0} hours", count, count);
            case 2:
                return i18n.trn("{0} minute", "{0} minutes", count, count);
            default:
                return i18n.trn("{0} second", "{0} seconds", count, count);
        }
    }

    /**
     * @return the fraction as a percentage with the given number of decimals, such as "12.5%"
     */
    public static String formatPercentage(float fraction, int decimals) {
        // Example: 0.125f with 1 decimal gives "12.5%". The decimal separator follows the default
        // locale.
        return String.format("%." + decimals + "f%%", fraction * 100);
    }
}
