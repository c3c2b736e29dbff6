package ai.garrovio.backend.db.common.functions.convert

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.string.StringCommonImpls
import ai.garrovio.backend.db.common.sqlBuilder.BinaryOp
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.SqlFunction
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.BooleanType
import ai.garrovio.types.graph.expression.DateTimeType
import ai.garrovio.types.graph.expression.DateType
import ai.garrovio.types.graph.expression.DecimalType
import ai.garrovio.types.graph.expression.IntegerType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.StringType
import ai.garrovio.types.graph.expression.TimeType
import ai.garrovio.types.graph.settings.flow.FlowSettings

/**
 * This is the nullable text column type used for every cast to text in this file.
 */
private val varchar = StringType.exprTypeToColumnType(true)!!

/** An array is kept; a string is parsed as JSON; any other value becomes a one-element array. */
open class ToArrayCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
    /**
     * The flag asks for JSON parsing only when the value is typed as a string.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        if (params[0].type is ArrayType) params[0].expression else functionProvider.toArray(params[0].expression, params[0].type == StringType)
}

/** An object is kept; a string is parsed as JSON. */
open class ToObjectCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        if (params[0].type is ObjectType) params[0].expression else functionProvider.toObject(params[0].expression, params[0].type == StringType)
}

/**
 * A number is true when not 0; text is true for true/t/yes/y/1 and false for false/f/no/n/0 in
 * any case, NULL otherwise.
 */
open class ToBooleanCommonFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val value = params[0].expression
        return when (params[0].type) {
            BooleanType -> value
            // Compared with 0, so 0 and 0.0 are false, -2 is true and NULL stays NULL.
            IntegerType, DecimalType -> BinaryOp(value, "<>", longLiteral(0))
            else -> {
                // The value is cast to text and lowercased, so TRUE and Yes match and values of
                // other types are judged by their text.
                val text = SqlFunction("LOWER", Cast(value, varchar))
                // The empty-named call serves as the value list of IN.
                fun oneOf(vararg words: String) = BinaryOp(text, "IN", SqlFunction("", words.map { stringLiteral(it) }))
                // The CASE has no ELSE, so any other text, such as maybe, gives NULL.
                CaseWhenElse(listOf(oneOf("true", "t", "yes", "y", "1") to Literal(true), oneOf("false", "f", "no", "n", "0") to Literal(false)))
            }
        }
    }
}

/**
 * All three conversions are exactly the date, datetime and time conversions they wrap.
 */
open class ToDateCommonFunctionImpl(dateImpl: FunctionImplBase) : FunctionImplBase by dateImpl
open class ToDateTimeCommonFunctionImpl(dateTimeImpl: FunctionImplBase) : FunctionImplBase by dateTimeImpl
open class ToTimeCommonFunctionImpl(timeImpl: FunctionImplBase) : FunctionImplBase by timeImpl

/**
 * toDecimal(value[, decimalSeparator[, groupSeparator]]): a number is kept; text is trimmed, its
 * group separators removed and its decimal separator made a point, and it is a number only when
 * the whole of it reads as one (NULL otherwise).
 */
open class ToDecimalCommonFunctionImpl(
    private val functionProvider: FunctionProvider,
    private val replaceStringFunctionImpl: FunctionImplBase,
    private val stringImpls: StringCommonImpls,
) : FunctionImplBase {
    /** A regular expression, as SQL string text, that matches the character c. */
    open fun charToRegexLiteral(c: Char): Literal = stringLiteral("\\$c")

    /**
     * The cast targets the nullable decimal column type.
     */
    open fun tryCastToFloat(normalizedStringExpression: Expression): Expression = Cast(normalizedStringExpression, DecimalType.exprTypeToColumnType(true)!!)

    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // Numbers are returned unchanged, and any separator parameters are ignored.
        if (params[0].type == IntegerType || params[0].type == DecimalType) return params[0].expression
        // A separator counts only when it is a literal string of exactly one character. A column,
        // or longer or empty text, is treated as absent.
        fun separator(i: Int) = ((params.getOrNull(i)?.expression as? Literal)?.value as? String)?.singleOrNull()
        val decimalSeparator = separator(1) ?: '.'
        // Trimming comes first, so surrounding spaces do not stop the number check.
        var text = stringImpls.trimImpl.build(listOf(params[0]), flowSettings)
        separator(2)?.let {
            // Group separators are removed before the decimal one is replaced: "1.234,5" with
            // decimal ',' and group '.' becomes "1234,5", then "1234.5". In the other order the
            // new point would be stripped too. Position 1 with occurrence 0 removes every match,
            // and "c" makes the match case-sensitive.
            text = functionProvider.regexpReplace(text, charToRegexLiteral(it), stringLiteral(""), longLiteral(1), longLiteral(0), stringLiteral("c"))
        }
        if (decimalSeparator != '.') {
            text = replaceStringFunctionImpl.build(
                listOf(ExpressionWithType(text, StringType), ExpressionWithType(Literal("$decimalSeparator"), StringType), ExpressionWithType(Literal("."), StringType)),
                flowSettings,
            )
        }
        // Text that does not read as a number becomes NULL before the cast, so the cast never sees
        // it.
        return tryCastToFloat(functionProvider.regexpCheck(text, NUMBER))
    }

    companion object {
        /**
         * Accepts "12", "12.", ".5" and "-1.5e3"; rejects "1,5", "abc" and empty text.
         */
        const val NUMBER = "[+-]?([0-9]+([.][0-9]*)?|[.][0-9]+)([eE][+-]?[0-9]+)?"
    }
}

/** toInteger(value, …): the decimal conversion with its fraction cut off. */
open class ToIntegerCommonFunctionImpl(private val toDecimalFunctionImpl: FunctionImplBase, private val truncFunctionImpl: FunctionImplBase) : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // All parameters are passed on, so the separators apply here too.
        val decimal = ExpressionWithType(toDecimalFunctionImpl.build(params, flowSettings), DecimalType)
        // Cuts to 0 fraction digits: 3.9 gives 3 and -3.9 gives -3.
        val truncated = truncFunctionImpl.build(listOf(decimal, ExpressionWithType(longLiteral(0), IntegerType)), flowSettings)
        return Cast(truncated, IntegerType.exprTypeToColumnType(true)!!)
    }
}

/**
 * toString(value[, format]): a date, datetime or time in a language date-time format; for other
 * values the second parameter is the decimal separator; arrays and objects become JSON.
 */
open class ToStringCommonFunctionImpl(
    private val formatImpl: FunctionImplBase,
    private val replaceStringFunctionImpl: FunctionImplBase,
    private val functionProvider: FunctionProvider,
) : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val (value, type) = params[0]
        return when {
            // Arrays and objects always become JSON, whatever the second parameter is.
            type is ArrayType || type is ObjectType -> functionProvider.toJson(value)
            // Without a second parameter, every other type, dates included, is a plain cast to
            // text.
            params.size == 1 -> Cast(value, varchar)
            // Dates, datetimes and times take the second parameter as a language date-time format.
            type == DateType || type == DateTimeType || type == TimeType -> formatImpl.build(params, flowSettings)
            else -> replaceStringFunctionImpl.build(
                listOf(ExpressionWithType(Cast(value, varchar), StringType), ExpressionWithType(Literal("."), StringType), params[1]),
                flowSettings,
            )
        }
    }
}
