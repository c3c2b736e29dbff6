package ai.garrovio;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

/**
 * Snowflake Java UDF handlers (handler = 'ai.garrovio.Udfs.name'), packed into udf-0.1.0.jar.
 * Regexes are case-insensitive unless isCaseSensitive is true. Date templates use java.time
 * pattern letters plus H~TZ (offset like +01) and HM~TZ (offset like +01:00); a text that
 * does not match its template gives null.
 */
public class Udfs {
    public static String[] regexp_split(String input, String delimiter, Boolean isCaseSensitive, Integer maxNumberOfChunks) {
        if (input == null || delimiter == null) return null;
        // A null, zero or negative maximum means no limit.
        int limit = maxNumberOfChunks != null && maxNumberOfChunks > 0 ? maxNumberOfChunks : -1; // -1 keeps trailing empty chunks
        return Pattern.compile(delimiter, Boolean.TRUE.equals(isCaseSensitive) ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .split(input, limit);
    }

    public static String[] regexp_matches(String input, String pattern, Boolean isCaseSensitive) {
        if (input == null || pattern == null) return null;
        // Whole matches are returned, not capture groups; no match gives an empty array, and an
        // invalid regex throws instead of giving null.
        return Pattern.compile(pattern, Boolean.TRUE.equals(isCaseSensitive) ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(input).results().map(MatchResult::group).toArray(String[]::new);
    }

    public static Timestamp parseDateTime(String str, String formatTemplate, String location) {
        ZonedDateTime t = parse(str, formatTemplate, location);
        return t == null ? null : Timestamp.from(t.toInstant());
    }

    public static Date parseDate(String str, String formatTemplate, String location) {
        ZonedDateTime t = parse(str, formatTemplate, location);
        // The date is taken in location after conversion, so 23:30 +00 seen at +01:00 falls on the
        // next day.
        return t == null ? null : Date.valueOf(t.toLocalDate());
    }

    /** The text's date and time (midnight if absent) at its own offset, or else local to location (UTC if blank), seen in location. */
    private static ZonedDateTime parse(String str, String template, String location) {
        if (str == null || template == null) return null;
        try {
            ZoneId zone = location == null || location.isBlank() ? ZoneOffset.UTC : ZoneId.of(location);
            // An invalid template or an unknown location throws an exception that is caught below,
            // so the result is null.
            TemporalAccessor t = new DateTimeFormatterBuilder().parseCaseInsensitive()
                    .appendPattern(template.replace("HM~TZ", "xxx").replace("H~TZ", "x"))
                    .parseDefaulting(ChronoField.MONTH_OF_YEAR, 1).parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
                    .parseDefaulting(ChronoField.ERA, 1) // so that strict resolving accepts y and rejects e.g. Feb 30
                    .toFormatter(Locale.ENGLISH).withResolverStyle(ResolverStyle.STRICT).parse(str);
            LocalDate date = t.query(TemporalQueries.localDate());
            LocalTime time = t.query(TemporalQueries.localTime());
            ZoneOffset offset = t.query(TemporalQueries.offset());
            // A text without a year has no date even with the month and day defaults, and gives
            // null.
            if (date == null) return null;
            var local = date.atTime(time == null ? LocalTime.MIDNIGHT : time);
            // A parsed offset keeps the instant, so "10:00 +01" seen in UTC becomes 09:00.
            return offset == null ? local.atZone(zone) : local.atOffset(offset).atZoneSameInstant(zone);
        } catch (DateTimeException | IllegalArgumentException e) {
            return null;
        }
    }
}
