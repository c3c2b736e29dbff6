/*
 * Builds the SQL of the language's date and time functions. Conversions to date, datetime and time
 * share one builder that keeps a value already of the target type, casts when only the value is
 * given, and otherwise parses with a template found by lookUp, which resolves a constant format at
 * compile time through the ConstantCalculator and any other through a scalar subquery on the
 * format tables. register adds the functions that map straight to a dialect function, plus dateAdd
 * and dateDiff, whose unit argument may become a keyword. The remaining classes compose these
 * builders: dateAdd2 and dateDiff2 reorder arguments and convert values to datetimes, while now
 * and today pass the current timestamp or date through the conversions.
 */
package ai.garrovio.backend.db.common.functions.dateTime

import ai.garrovio.backend.db.common.expressions.ConstantCalculator
import ai.garrovio.backend.db.common.expressions.DTFormatTable
import ai.garrovio.backend.db.common.expressions.DTFormatTemplateTable
import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.impl
import ai.garrovio.backend.db.common.functions.registerPlain
import ai.garrovio.backend.db.common.sqlBuilder.BinaryOp
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.RawSql
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.ScalarSubquery
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.backend.db.common.sqlBuilder.quoteIdentifier
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.expressions.functions.datetime.*
import ai.garrovio.types.graph.expression.DateTimeType
import ai.garrovio.types.graph.expression.DateType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.TimeType
import ai.garrovio.types.graph.settings.flow.FlowSettings

/**
 * The conversions to dates, datetimes and times, formatting, and date arithmetic. A language
 * date-time format that is a constant is resolved at compile time; any other is looked up in the
 * format tables of the flow's system schema.
 */
open class DateTimeCommonImpls(val functionProvider: FunctionProvider, val constantCalculator: ConstantCalculator) {
    /** date(value[, format[, location]]) */
    val dateImpl: FunctionImplBase = conversion(DateType, functionProvider::parseDate)

    /** dateTime(value[, format[, location]]) */
    val dateTimeImpl: FunctionImplBase = conversion(DateTimeType, functionProvider::parseDateTime)

    /** time(value[, format[, location]]) */
    val timeImpl: FunctionImplBase = conversion(TimeType) { value, template, location, schema ->
        Cast(functionProvider.parseDateTime(value, template, location, schema), TimeType.exprTypeToColumnType(true)!!)
    }

    /** format(value, format): the value as text in a language date-time format. */
    val formatImpl: FunctionImplBase = impl { params, flowSettings ->
        val format = lookUp(params[1].expression, flowSettings, DTFormatTable, DTFormatTable.formatId, DTFormatTable.realFormat)
        // The resolved format, a literal or a subquery, is the second argument of the dialect's
        // formatdatetime call.
        functionProvider.call(functionProvider.namespace.formatdatetime, params[0].expression, format)
    }

    /** dateAdd(unit, amount, value) */
    val dateAddImpl: FunctionImplBase = impl { params, _ ->
        functionProvider.call(functionProvider.namespace.dateadd, unit(params[0].expression), params[1].expression, params[2].expression)
    }

    /** dateDiff(unit, start, end) */
    val dateDiffImpl: FunctionImplBase = impl { params, _ ->
        functionProvider.call(functionProvider.namespace.datediff, unit(params[0].expression), params[1].expression, params[2].expression)
    }

    /** A constant date part is written as the keyword the SQL functions take. */
    private fun unit(unit: Expression): Expression =
        (constantCalculator.constantValue(unit) as? String)?.takeIf { it.matches(Regex("[A-Za-z_]+")) }?.let { RawSql(it) } ?: unit

    /**
     * A value of the target type is kept; one parameter is a cast; with a format the text is
     * parsed with that format's template in the given location (UTC by default).
     */
    private fun conversion(target: FieldType, parse: (Expression, Expression, Expression, String) -> Expression) = impl { params, flowSettings ->
        val value = params[0]
        // The three cases are checked in order, so a value of the target type is returned
        // unchanged even when a format is given.
        when {
            value.type == target -> value.expression
            // E.g. date(col) with a string column becomes a cast to the date column type; now and
            // today reach this branch because they pass a null type.
            params.size == 1 -> Cast(value.expression, target.exprTypeToColumnType(true)!!)
            else -> parse(
                value.expression,
                lookUp(params[1].expression, flowSettings, DTFormatTemplateTable, DTFormatTemplateTable.templateId, DTFormatTemplateTable.realTemplate),
                params.getOrNull(2)?.expression ?: stringLiteral("UTC"),
                flowSettings.systemSchema,
            )
        }
    }

    /**
     * Resolves a language format to its dialect value, taking key and result columns of the given
     * table.
     */
    private fun lookUp(format: Expression, flowSettings: FlowSettings, table: Table, key: Column, result: Column): Expression {
        // A non-constant format, e.g. a column, becomes a subquery selecting result from the table
        // in the system schema where key equals the format; in SQL a scalar subquery with no
        // matching row yields NULL.
        val constant = constantCalculator.constantValue(format) as? String
            ?: return ScalarSubquery(
                quoteIdentifier(result.name),
                quoteIdentifier(flowSettings.systemSchema) + "." + quoteIdentifier(table.tablePath),
                BinaryOp(key, "=", format),
            )
        // Which calculator method answers depends on the table's identity: DTFormatTable gives the
        // dialect format, any other table the parse template.
        val known = if (table === DTFormatTable) constantCalculator.realFormat(constant) else constantCalculator.template(constant)
        // An unknown constant format fails while compiling, before any SQL is run.
        return Literal(known ?: throw IllegalArgumentException("Unknown date-time format: $constant"))
    }
}

fun DateTimeCommonImpls.register(functions: HashSet<FunctionImpl>) {
    val n = functionProvider.namespace
    // Each pair maps a language declaration to the dialect function called with the parameters
    // unchanged.
    functions.registerPlain(
        functionProvider,
        ParseDateTimeFunction to n.parse_datetime, DayNameFunction to n.dayname, DayOfMonthFunction to n.day_of_month,
        DayOfWeekFunction to n.day_of_week, DayOfYearFunction to n.day_of_year, HourFunction to n.hour,
        FormatDateTimeFunction to n.formatdatetime, MakeDateFunction to n.makeDate, MakeDateTimeFunction to n.makeDateTime,
        MakeTimeFunction to n.makeTime, MinuteFunction to n.minute, MonthFunction to n.month,
        MonthNameFunction to n.monthname, QuarterFunction to n.quarter, SecondFunction to n.second,
        TimeDiffFunction to n.timediff, WeekFunction to n.week, YearFunction to n.year,
    )
    // dateAdd and dateDiff are not plain because a constant unit made only of letters and
    // underscores, e.g. day, is written as the bare keyword; any other unit stays an ordinary
    // expression.
    functions.add(FunctionImpl(DateAddFunction.name, dateAddImpl))
    functions.add(FunctionImpl(DateDiffFunction.name, dateDiffImpl))
}

/** dateAdd2(value, amount, unit): value as a datetime, moved by amount units. */
open class DateAdd2CommonFunctionImpl(private val dateTimeImpl: FunctionImplBase, private val dateAddImpl: FunctionImplBase) : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // With one parameter the value is cast to a datetime, unless it is already one.
        val dateTime = ExpressionWithType(dateTimeImpl.build(listOf(params[0]), flowSettings), DateTimeType)
        // Arguments are reordered: dateAdd2(value, amount, unit) becomes dateAdd(unit, amount, the
        // datetime value).
        return dateAddImpl.build(listOf(params[2], params[1], dateTime), flowSettings)
    }
}

/** dateDiff2(start, end, unit): the number of unit boundaries between two datetimes. */
open class DateDiff2CommonFunctionImpl(private val dateTimeImpl: FunctionImplBase, private val dateDiffImpl: FunctionImplBase) : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // Each of the first two parameters is converted to a datetime separately, then
        // destructured into start and end.
        val (start, end) = params.take(2).map { ExpressionWithType(dateTimeImpl.build(listOf(it), flowSettings), DateTimeType) }
        // dateDiff2(start, end, unit) becomes dateDiff(unit, start, end).
        return dateDiffImpl.build(listOf(params[2], start, end), flowSettings)
    }
}

/**
 * now(): the current timestamp, with no type, goes through the one-parameter branch of the
 * conversion and is cast to a datetime.
 */
open class NowCommonFunctionImpl(private val functionProvider: FunctionProvider, private val dateTimeImpl: FunctionImplBase) : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        dateTimeImpl.build(listOf(ExpressionWithType(functionProvider.currentTimestamp(), null)), flowSettings)
}

/**
 * today(): the current date, with no type, is cast to a date the same way.
 */
open class TodayCommonFunctionImpl(private val functionProvider: FunctionProvider, private val dateImpl: FunctionImplBase) : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        dateImpl.build(listOf(ExpressionWithType(functionProvider.currentDate(), null)), flowSettings)
}
