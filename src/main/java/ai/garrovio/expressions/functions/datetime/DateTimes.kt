/*
 * Declares the date and time functions of the flow language with their argument counts and gathers
 * them in dateTimeFunctions. Two argument orders exist side by side: dateAdd and dateDiff take the
 * unit first, while dateAdd2 and dateDiff2 take it last and convert their values to datetimes, so
 * each call has to match the declaration it names.
 */
package ai.garrovio.expressions.functions.datetime

import ai.garrovio.expressions.functions.FunctionDeclaration

/** dateTrunc(value, unit) */
object DateTruncFunction : FunctionDeclaration("dateTrunc", 2)
/** dateAdd2(value, amount, unit): value is converted to a datetime first. */
object DateAdd2Function : FunctionDeclaration("dateAdd2", 3)
/** dateDiff2(start, end, unit): both are converted to datetimes first. */
object DateDiff2Function : FunctionDeclaration("dateDiff2", 3)
/**
 * Takes no arguments, since minArgs is 0 and maxArgs defaults to it.
 */
object TodayFunction : FunctionDeclaration("today", 0)
object NowFunction : FunctionDeclaration("now", 0)
/**
 * Takes exactly three arguments, none of them optional.
 */
object ParseDateTimeFunction : FunctionDeclaration("parseDateTime", 3)
/** dateAdd(unit, amount, value) */
object DateAddFunction : FunctionDeclaration("dateAdd", 3)
/** dateDiff(unit, start, end) */
object DateDiffFunction : FunctionDeclaration("dateDiff", 3)
/**
 * dayName through hour each take exactly one argument.
 */
object DayNameFunction : FunctionDeclaration("dayName", 1)
object DayOfMonthFunction : FunctionDeclaration("dayOfMonth", 1)
object DayOfWeekFunction : FunctionDeclaration("dayOfWeek", 1)
object DayOfYearFunction : FunctionDeclaration("dayOfYear", 1)
object HourFunction : FunctionDeclaration("hour", 1)
/** formatDateTime(value, sqlFormat) */
object FormatDateTimeFunction : FunctionDeclaration("formatDateTime", 2)
/**
 * Takes exactly three arguments.
 */
object MakeDateFunction : FunctionDeclaration("makeDate", 3)
/**
 * Takes six required arguments and up to two optional ones.
 */
object MakeDateTimeFunction : FunctionDeclaration("makeDateTime", 6, 8)
/**
 * Takes three arguments, with an optional fourth.
 */
object MakeTimeFunction : FunctionDeclaration("makeTime", 3, 4)
object MinuteFunction : FunctionDeclaration("minute", 1)
object MonthFunction : FunctionDeclaration("month", 1)
object MonthNameFunction : FunctionDeclaration("monthName", 1)
object QuarterFunction : FunctionDeclaration("quarter", 1)
object SecondFunction : FunctionDeclaration("second", 1)
/**
 * Takes exactly three arguments.
 */
object TimeDiffFunction : FunctionDeclaration("timeDiff", 3)
object WeekFunction : FunctionDeclaration("week", 1)
object YearFunction : FunctionDeclaration("year", 1)

/**
 * Holds all 25 declarations of this file; one left out would not be found by name in a table built
 * from the list.
 */
val dateTimeFunctions = listOf(
    DateTruncFunction, DateAdd2Function, DateDiff2Function, TodayFunction, NowFunction, ParseDateTimeFunction,
    DateAddFunction, DateDiffFunction, DayNameFunction, DayOfMonthFunction, DayOfWeekFunction, DayOfYearFunction,
    HourFunction, FormatDateTimeFunction, MakeDateFunction, MakeDateTimeFunction, MakeTimeFunction, MinuteFunction,
    MonthFunction, MonthNameFunction, QuarterFunction, SecondFunction, TimeDiffFunction, WeekFunction, YearFunction,
)
