/*
 * Declares the string functions of the flow language with their argument counts and gathers them
 * in stringFunctions. Several come as a pair of a plain-text form and a regexp form, such as
 * countMatches, findMatches, findMatch, replace, splitBy and substringDelimiter. Their counts do
 * not always agree: splitByRegexp and substringRegexpDelimiter take a case-sensitivity argument
 * that splitByString and substringDelimiter lack. The arity a call is checked against therefore
 * depends on which form it names.
 */
package ai.garrovio.expressions.functions.string

import ai.garrovio.expressions.functions.FunctionDeclaration

/** countMatchesString(input, search, isCaseSensitive) */
object CountMatchesStringFunction : FunctionDeclaration("countMatchesString", 3)
/** countMatchesRegexp(input, pattern, isCaseSensitive) */
object CountMatchesRegexpFunction : FunctionDeclaration("countMatchesRegexp", 3)
/** endsWithRegexp(input, pattern, isCaseSensitive) */
object EndsWithRegexpFunction : FunctionDeclaration("endsWithRegexp", 3)
/** extract(input, pattern, isCaseSensitive, index, byDelimiter): the index-th match, or the index-th part between matches when byDelimiter. */
object ExtractFunction : FunctionDeclaration("extract", 5)
/** findMatchesOfRegexp(input, pattern, isCaseSensitive) */
object FindMatchesOfRegexpFunction : FunctionDeclaration("findMatchesOfRegexp", 3)
/**
 * Takes the same three arguments as findMatchesOfRegexp.
 */
object FindMatchesOfStringFunction : FunctionDeclaration("findMatchesOfString", 3)
/** findMatchOfRegexp(input, pattern, isCaseSensitive, index) */
object FindMatchOfRegexpFunction : FunctionDeclaration("findMatchOfRegexp", 4)
/**
 * Takes four arguments, like findMatchOfRegexp.
 */
object FindMatchOfStringFunction : FunctionDeclaration("findMatchOfString", 4)
/** replaceString(input, search, replacement[, isCaseSensitive[, allMatches]]) */
object ReplaceStringFunction : FunctionDeclaration("replaceString", 3, 5)
/** replaceRegexp(input, pattern, replacement, isCaseSensitive, allMatches) */
object ReplaceRegexpFunction : FunctionDeclaration("replaceRegexp", 5)
/** splitByString(input, delimiter) */
object SplitByStringFunction : FunctionDeclaration("splitByString", 2)
/** splitByRegexp(input, delimiter[, isCaseSensitive[, maxNumberOfChunks]]) */
object SplitByRegexpFunction : FunctionDeclaration("splitByRegexp", 2, 4)
/** startsWithRegexp(input, pattern, isCaseSensitive) */
object StartsWithRegexpFunction : FunctionDeclaration("startsWithRegexp", 3)
/** substringDelimiter(input, delimiter, index) */
object SubstringDelimiterFunction : FunctionDeclaration("substringDelimiter", 3)
/** substringRegexpDelimiter(input, delimiter, isCaseSensitive, index) */
object SubstringRegexpDelimiterFunction : FunctionDeclaration("substringRegexpDelimiter", 4)
/**
 * Takes exactly two arguments.
 */
object ContainsFunction : FunctionDeclaration("contains", 2)
object LeftFunction : FunctionDeclaration("left", 2)
/**
 * Takes two arguments, with an optional third.
 */
object LpadFunction : FunctionDeclaration("lpad", 2, 3)
/**
 * Takes one argument, with an optional second.
 */
object LtrimFunction : FunctionDeclaration("ltrim", 1, 2)
/**
 * Takes exactly one argument.
 */
object ProperFunction : FunctionDeclaration("proper", 1)
/** removeSymbols(input, symbols, replacements) */
object RemoveSymbolsFunction : FunctionDeclaration("removeSymbols", 3)
/**
 * Takes exactly two arguments.
 */
object RepeatFunction : FunctionDeclaration("repeat", 2)
object ReverseFunction : FunctionDeclaration("reverse", 1)
object RightFunction : FunctionDeclaration("right", 2)
object RpadFunction : FunctionDeclaration("rpad", 2, 3)
object RtrimFunction : FunctionDeclaration("rtrim", 1, 2)
/**
 * Takes two arguments, with an optional third.
 */
object SubstringFunction : FunctionDeclaration("substring", 2, 3)
/**
 * Takes exactly one argument.
 */
object LengthFunction : FunctionDeclaration("length", 1)
object TrimFunction : FunctionDeclaration("trim", 1, 2)
/**
 * The third argument is optional here, while startsWithRegexp requires three.
 */
object RegexpLikeFunction : FunctionDeclaration("regexpLike", 2, 3)
/**
 * Takes exactly three arguments.
 */
object RegexpMatchesFunction : FunctionDeclaration("regexpMatches", 3)
/**
 * Takes exactly one argument.
 */
object RegexpEscapeFunction : FunctionDeclaration("regexpEscape", 1)
/**
 * Takes two required and up to four optional arguments, six in all, the same count as the
 * parameters of FunctionProvider.regexpReplace.
 */
object RegexpReplaceFunction : FunctionDeclaration("regexpReplace", 2, 6)
/**
 * All four arguments are required, while splitByRegexp accepts two to four.
 */
object RegexpSplitFunction : FunctionDeclaration("regexpSplit", 4)

/**
 * Holds all 34 declarations of this file; a table built from it finds only these.
 */
val stringFunctions = listOf(
    CountMatchesStringFunction, CountMatchesRegexpFunction, EndsWithRegexpFunction, ExtractFunction,
    FindMatchesOfRegexpFunction, FindMatchesOfStringFunction, FindMatchOfRegexpFunction, FindMatchOfStringFunction,
    ReplaceStringFunction, ReplaceRegexpFunction, SplitByStringFunction, SplitByRegexpFunction, StartsWithRegexpFunction,
    SubstringDelimiterFunction, SubstringRegexpDelimiterFunction, ContainsFunction, LeftFunction, LpadFunction,
    LtrimFunction, ProperFunction, RemoveSymbolsFunction, RepeatFunction, ReverseFunction, RightFunction, RpadFunction,
    RtrimFunction, SubstringFunction, LengthFunction, TrimFunction, RegexpLikeFunction, RegexpMatchesFunction,
    RegexpEscapeFunction, RegexpReplaceFunction, RegexpSplitFunction,
)
