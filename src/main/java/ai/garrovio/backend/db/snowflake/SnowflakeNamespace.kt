/*
 * Maps each function or keyword slot declared by Namespace to the name that is written into
 * Snowflake SQL. Most slots keep a lowercase name that matches the slot. The JSON,
 * date-construction, aggregate and a few string slots map to differently named Snowflake
 * functions. The object holds only constant strings, and SnowflakeDialect.namespace points at this
 * single instance.
 */
package ai.garrovio.backend.db.snowflake

import ai.garrovio.backend.db.common.sqlBuilder.dialects.Namespace

/**
 * Dialect-specific namespace
 */
object SnowflakeNamespace : Namespace() {
    /**
     * TRANSIENT tables in Snowflake have no fail-safe period, which lowers storage cost for data
     * that can be rebuilt.
     */
    override val special_table: String = "TRANSIENT"

    /**
     * Snowflake stores JSON as VARIANT values. ARRAY_CONSTRUCT builds an array from its arguments,
     * and OBJECT_CONSTRUCT builds an object from alternating key and value arguments.
     */
    override val json_array: String = "ARRAY_CONSTRUCT"
    override val json_object: String = "OBJECT_CONSTRUCT"
    /**
     * JSON_EXTRACT_PATH_TEXT returns the value at the path as text, while GET_PATH keeps it as
     * VARIANT so nested structure survives.
     */
    override val json_extract: String = "JSON_EXTRACT_PATH_TEXT"
    override val json_extract_structure: String = "GET_PATH"
    override val json_array_length: String = "ARRAY_SIZE"
    override val json_typeof: String = "json_typeof_not_implemented"

    override val abs: String = "abs"
    override val exp: String = "exp"
    override val floor: String = "floor"
    override val ln: String = "ln"
    override val log: String = "log"
    override val mod: String = "mod"
    override val power: String = "power"
    override val random: String = "random"
    override val round: String = "round"
    override val sign: String = "sign"
    override val sqrt: String = "sqrt"

    override val greatest: String = "greatest"
    override val least: String = "least"

    override val pi: String = "pi"
    override val sin: String = "sin"
    override val cos: String = "cos"
    override val tan: String = "tan"
    override val cot: String = "cot"
    override val asin: String = "asin"
    override val acos: String = "acos"
    override val atan: String = "atan"
    override val atan2: String = "atan2"
    override val radians: String = "radians"
    override val degrees: String = "degrees"

    override val contains: String = "contains"
    override val left: String = "left"
    override val lpad: String = "lpad"
    override val ltrim: String = "ltrim"
    /**
     * initcap capitalises each word, so 'hello world' becomes 'Hello World'.
     */
    override val proper: String = "initcap"
    override val remove_symbols: String = "translate"//TODO check
    override val repeat: String = "repeat"
    override val reverse: String = "reverse"
    override val right: String = "right"
    override val rpad: String = "rpad"
    override val rtrim: String = "rtrim"
    override val substring: String = "substring"
    override val length: String = "length"
    override val trim: String = "trim"

    override val parse_datetime: String = "parseDateTime"
    override val dateadd: String = "dateadd"
    override val datediff: String = "datediff"
    override val date_trunc: String = "date_trunc"
    override val dayname: String = "dayname"
    override val day_of_month: String = "day_of_month"
    override val day_of_week: String = "day_of_week"
    override val day_of_year: String = "day_of_year"
    override val hour: String = "hour"
    /**
     * to_char takes Snowflake format elements such as 'YYYY-MM-DD', not the pattern letters of
     * other engines.
     */
    override val formatdatetime: String = "to_char"
    /**
     * These build values from numeric parts, as in DATE_FROM_PARTS(2020, 1, 31). The datetime
     * variant returns TIMESTAMP_TZ, so its result carries a time zone offset.
     */
    override val makeDate: String = "DATE_FROM_PARTS"
    override val makeDateTime: String = "TIMESTAMP_TZ_FROM_PARTS"
    override val makeTime: String = "TIME_FROM_PARTS"
    override val minute: String = "minute"
    override val month: String = "month"
    override val monthname: String = "monthname"
    override val quarter: String = "quarter"
    override val second: String = "second"
    override val timediff: String = "timeDiff"
    override val week: String = "week"
    override val year: String = "year"

    /**
     * ANY_VALUE returns some value from each group, with no guarantee about which one.
     */
    override val any: String = "ANY_VALUE"
    /**
     * ARRAY_AGG collects a group's values into one VARIANT array.
     */
    override val json_agg: String = "ARRAY_AGG"
    override val avg: String = "avg"
    override val count: String = "count"
    override val max: String = "max"
    override val median: String = "median"
    override val min: String = "min"
    override val mode: String = "mode"
    /**
     * percentile_disc returns an actual value from the group rather than an interpolated one.
     */
    override val percentile: String = "percentile_disc"
    override val stddev_samp: String = "stddev_samp"
    override val sum: String = "sum"
    override val var_samp: String = "var_samp"

    override val regexp_like: String = "REGEXP_LIKE"
    override val regexp_matches: String = "regexp_matches"
    override val regexp_escape: String = "regexp_escape"
    override val regexp_replace: String = "regexp_replace"
    override val regexp_split: String = "regexp_split"
    override val arrayToString: String = "array_to_string"
}
