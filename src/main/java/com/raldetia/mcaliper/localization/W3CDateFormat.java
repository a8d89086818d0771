/*
 * Formats through a SimpleDateFormat fixed to UTC. Parsing uses its own regular expression
 * instead, so partial dates and either offset form are accepted. Each parse builds a fresh UTC
 * calendar and shifts it by the parsed offset.
 */
package com.raldetia.mcaliper.localization;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;

/**
 * W3C (ISO 8601) date-times. Formats in UTC at the precision of its Pattern, e.g.
 * 2024-05-01T08:20:30Z for SECOND. Parses any W3C precision, from "2024" to fractions of a second,
 * with "Z" or an offset such as "+02:00" (no offset means UTC).
 */
public class W3CDateFormat extends DateFormat {

    /**
     * Precision of the formatted text.
     */
    public enum Pattern {
        MILLISECOND("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"),
        SECOND("yyyy-MM-dd'T'HH:mm:ssXXX");

        private final String format;

        Pattern(String format) {
            this.format = format;
        }
    }

    /**
     * Groups 1 to 6 are year to second, each optional part nested inside the one before. Group 7
     * is the fraction and group 8 the zone. The colon in the offset is optional, so "+0200" also
     * matches.
     */
    private static final java.util.regex.Pattern W3C = java.util.regex.Pattern.compile(
            "(\\d{4})(?:-(\\d{2})(?:-(\\d{2})(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?)?)?(Z|[+-]\\d{2}:?\\d{2})?");
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private final SimpleDateFormat formatter;

    /**
     * Millisecond precision, Locale.US digits.
     */
    public W3CDateFormat() {
        this(Pattern.MILLISECOND, Locale.US);
    }

    public W3CDateFormat(Pattern pattern, Locale locale) {
        formatter = new SimpleDateFormat(pattern.format, locale);
        formatter.setTimeZone(UTC);
        // Fills DateFormat's protected calendar and numberFormat fields for the inherited methods
        // that use them.
        calendar = Calendar.getInstance(UTC, locale);
        numberFormat = NumberFormat.getInstance(locale);
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        return formatter.format(date, toAppendTo, fieldPosition);
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        Matcher m = W3C.matcher(source);
        // region with lookingAt matches from pos onward without needing the rest of the string to
        // match. Text after the date is left, and pos moves to the match end.
        m.region(pos.getIndex(), source.length());
        if (!m.lookingAt()) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
        Calendar c = Calendar.getInstance(UTC, Locale.US);
        c.clear();
        // Missing month and day default to 1 and missing time fields to 0. The month is reduced by
        // 1 because Calendar months start at 0. For example, "2024" parses to 1 January 2024 00:00
        // UTC.
        c.set(Integer.parseInt(m.group(1)), number(m.group(2), 1) - 1, number(m.group(3), 1),
                number(m.group(4), 0), number(m.group(5), 0), number(m.group(6), 0));
        if (m.group(7) != null) {
            // Only the first three fraction digits count, padded with zeros: ".5" becomes 500 ms
            // and ".123456" becomes 123 ms.
            c.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
        }
        String zone = m.group(8);
        if (zone != null && !zone.equals("Z")) {
            String digits = zone.replace(":", "");
            int minutes = Integer.parseInt(digits.substring(1, 3)) * 60 + Integer.parseInt(digits.substring(3, 5));
            // Undoes the offset to reach UTC. "+02:00" gives 120 minutes, which are subtracted, so
            // 10:00+02:00 becomes 08:00. A minus offset adds instead.
            c.add(Calendar.MINUTE, zone.startsWith("-") ? minutes : -minutes);
        }
        pos.setIndex(m.end());
        return c.getTime();
    }

    private static int number(String text, int missing) {
        return text == null ? missing : Integer.parseInt(text);
    }
}
