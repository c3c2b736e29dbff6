/*
 * Supplies SQL builders for the string functions. Functions that map one-to-one onto a dialect
 * function are registered through the provider's namespace. StringCommonImpls holds builders that
 * pass extra arguments, such as the split builders with their default flags. The literal-string
 * variants (count, find, replace) do not build SQL themselves: they escape the search text into a
 * regular expression and call an injected regular-expression implementation with the parameters in
 * its positions. Extract selects between two injected implementations at query time.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.PlainFunctionImpl
import ai.garrovio.backend.db.common.functions.impl
import ai.garrovio.backend.db.common.functions.registerPlain
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.expressions.functions.string.*
import ai.garrovio.types.graph.expression.BooleanType
import ai.garrovio.types.graph.expression.StringType
import ai.garrovio.types.graph.settings.flow.FlowSettings

/**
 * The string functions that need no implementation of their own, and the splits.
 */
open class StringCommonImpls(val functionProvider: FunctionProvider) {
    /** splitByString(input, delimiter): an array of the parts. */
    val splitByStringNonJsonImpl: FunctionImplBase = impl { params, _ ->
        functionProvider.split(params[0].expression, params[1].expression)
    }

    /** splitByRegexp(input, delimiter[, isCaseSensitive[, maxNumberOfChunks]]): case-sensitive and unlimited by default. */
    val splitByRegexpNonJsonImpl: FunctionImplBase = impl { params, flowSettings ->
        functionProvider.regexpSplit(
            params[0].expression,
            params[1].expression,
            params.getOrNull(2)?.expression ?: Literal(true),
            params.getOrNull(3)?.expression ?: longLiteral(0),
            flowSettings.systemSchema,
        )
    }

    /**
     * A plain call through the namespace's trim entry, kept as a field so it can be used outside
     * the registry.
     */
    val trimImpl: FunctionImplBase = PlainFunctionImpl(functionProvider, functionProvider.namespace.trim)
}

/**
 * Only the plain mappings are added here; the split builders and trimImpl are not put into the set
 * by this function.
 */
fun StringCommonImpls.register(functions: HashSet<FunctionImpl>) {
    val n = functionProvider.namespace
    // Each pair binds a language function to its namespace entry, as in the math registry.
    functions.registerPlain(
        functionProvider,
        ContainsFunction to n.contains, LeftFunction to n.left, LpadFunction to n.lpad, LtrimFunction to n.ltrim,
        ProperFunction to n.proper, RemoveSymbolsFunction to n.remove_symbols, RepeatFunction to n.repeat,
        ReverseFunction to n.reverse, RightFunction to n.right, RpadFunction to n.rpad, RtrimFunction to n.rtrim,
        SubstringFunction to n.substring, LengthFunction to n.length, TrimFunction to n.trim,
        RegexpLikeFunction to n.regexp_like, RegexpMatchesFunction to n.regexp_matches,
        RegexpEscapeFunction to n.regexp_escape, RegexpReplaceFunction to n.regexp_replace,
        RegexpSplitFunction to n.regexp_split,
    )
}

/**
 * Default for the optional flags. It is typed BooleanType so the regular-expression
 * implementations see a known type.
 */
private val trueParam = ExpressionWithType(Literal(true), BooleanType)

/** The parameter's text as a regular expression that matches it literally. */
private fun FunctionProvider.escaped(param: ExpressionWithType) = ExpressionWithType(regexpEscape(param.expression), StringType)

/** countMatchesString(input, search, isCaseSensitive) through the regular-expression count. */
open class CountMatchesStringCommonFunctionImpl(
    private val countMatchesRegexpFunctionImpl: FunctionImplBase,
    private val functionProvider: FunctionProvider,
) : FunctionImplBase {
    // Only the search text is escaped; input and case flag pass through unchanged. So
    // countMatchesString(s, 'a.b', true) counts the literal text a.b, not "a, any character, b".
    // Exactly three parameters are expected.
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        countMatchesRegexpFunctionImpl.build(listOf(params[0], functionProvider.escaped(params[1]), params[2]), flowSettings)
}

/** extract(input, pattern, isCaseSensitive, index, byDelimiter): the index-th part between matches when byDelimiter, else the index-th match. */
open class ExtractCommonFunctionImpl(
    private val substringRegexpDelimiterFunctionImpl: FunctionImplBase,
    private val findMatchOfRegexpFunctionImpl: FunctionImplBase,
) : FunctionImplBase {
    /**
     * The pattern is used as a regular expression here, without escaping, and params[4] must be
     * present.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // Dropping byDelimiter gives both builders the same input, pattern, case flag and index.
        val args = params.take(4)
        // Both branches are built and placed in the SQL, and CASE picks one per row, so
        // byDelimiter may be a column. When it is NULL, the WHEN is not true and the find-match
        // branch is used.
        return CaseWhenElse(
            listOf(params[4].expression to substringRegexpDelimiterFunctionImpl.build(args, flowSettings)),
            `else` = findMatchOfRegexpFunctionImpl.build(args, flowSettings),
        )
    }
}

/** findMatchOfString(input, search, isCaseSensitive, index) through the regular-expression one. */
open class FindMatchOfStringCommonFunctionImpl(
    private val functionProvider: FunctionProvider,
    private val findMatchOfRegexpFunctionImpl: FunctionImplBase,
) : FunctionImplBase {
    /**
     * Four parameters are expected, forwarded in order with the search escaped, so the regexp
     * implementation matches the literal text.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        findMatchOfRegexpFunctionImpl.build(listOf(params[0], functionProvider.escaped(params[1]), params[2], params[3]), flowSettings)
}

/** findMatchesOfString(input, search, isCaseSensitive) through the regular-expression one. */
open class FindMatchesOfStringCommonFunctionImpl(
    private val functionProvider: FunctionProvider,
    private val findMatchesOfRegexpFunctionImpl: FunctionImplBase,
) : FunctionImplBase {
    /**
     * Three parameters are expected; there is no index, as all matches are wanted.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        findMatchesOfRegexpFunctionImpl.build(listOf(params[0], functionProvider.escaped(params[1]), params[2]), flowSettings)
}

/** replaceString(input, search, replacement[, isCaseSensitive[, allMatches]]): both flags true by default. */
open class ReplaceStringCommonFunctionImpl(
    private val functionProvider: FunctionProvider,
    private val replaceRegexpFunctionImpl: FunctionImplBase,
) : FunctionImplBase {
    /**
     * The regexp implementation receives exactly five parameters: input, escaped search, processed
     * replacement and two flags.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // The replacement goes through the provider's replacementEscape and is retyped as a string
        // before being handed on.
        val replacement = ExpressionWithType(functionProvider.replacementEscape(params[2].expression), StringType)
        // Missing flags default to true. Because they are positional, a fifth parameter can't be
        // given without a fourth. replaceString(s, '.', '-') becomes [s, escaped '.', processed
        // '-', true, true].
        val flags = listOf(params.getOrNull(3) ?: trueParam, params.getOrNull(4) ?: trueParam)
        // The list order must match the parameter positions of the regexp replace implementation.
        return replaceRegexpFunctionImpl.build(listOf(params[0], functionProvider.escaped(params[1]), replacement) + flags, flowSettings)
    }
}
