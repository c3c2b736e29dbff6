/*
 * Builds the function implementations for the Snowflake connector and adds them to a Kodein DI set
 * binding as a pair keyed by ConnectorType.Snowflake. The module's singleton calls
 * registerAllFunctionsIfNeeded, which fills the top-level functionsSet in a fixed order. Primitive
 * functions go in first. Math, string, datetime and aggregate functions each get a bulk register
 * call on a Snowflake group object followed by single registrations, and conversion functions come
 * last. Each single registration goes through registerFunctionImpl, which keeps only the
 * declaration's name beside the implementation. The set is shared state: the pair holds that same
 * object, and an emptiness check stops it being filled twice.
 */
package ai.garrovio.backend.db.snowflake.functions

import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.aggregate.register
import ai.garrovio.backend.db.common.functions.dateTime.register
import ai.garrovio.backend.db.common.functions.math.register
import ai.garrovio.backend.db.common.functions.primitive.AtCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.primitive.CoalesceCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.primitive.IfCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.primitive.IsMissingCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.primitive.IsNullCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.primitive.RowNumCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.string.register
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider
import ai.garrovio.backend.db.snowflake.functions.aggregate.ArrayFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.aggregate.ArrayIfFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.aggregate.CountIfFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.aggregate.SnowflakeAggregations
import ai.garrovio.backend.db.snowflake.functions.convert.ArrayToJsonFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.convert.ToArrayFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.convert.ToBooleanFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.convert.ToDateFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.convert.ToDateTimeFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.convert.ToDecimalFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.convert.ToIntegerFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.convert.ToObjectFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.convert.ToStringFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.convert.ToTimeFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.datetime.DateAdd2FunctionImpl
import ai.garrovio.backend.db.snowflake.functions.datetime.DateDiff2FunctionImpl
import ai.garrovio.backend.db.snowflake.functions.datetime.DateTruncFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.datetime.NowFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.datetime.SnowflakeDateTimes
import ai.garrovio.backend.db.snowflake.functions.datetime.TodayFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.math.SnowflakeMath
import ai.garrovio.backend.db.snowflake.functions.math.TruncFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.string.CountMatchesRegexpFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.string.CountMatchesStringFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.string.EndsWithRegexpFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.string.ExtractFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.string.FindMatchOfRegexpFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.string.FindMatchOfStringFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.string.FindMatchesOfRegexpFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.string.FindMatchesOfStringFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.string.ReplaceRegexpFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.string.ReplaceStringFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.string.SnowflakeString
import ai.garrovio.backend.db.snowflake.functions.string.StartsWithRegexpFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.string.SubstringDelimiterFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.string.SubstringRegexpDelimiterFunctionImpl
import ai.garrovio.expressions.functions.FunctionDeclaration
import ai.garrovio.expressions.functions.aggregation.ArrayFunction
import ai.garrovio.expressions.functions.aggregation.ArrayIfFunction
import ai.garrovio.expressions.functions.aggregation.CountIfFunction
import ai.garrovio.expressions.functions.convert.ArrayToJsonFunction
import ai.garrovio.expressions.functions.convert.ToArrayFunction
import ai.garrovio.expressions.functions.convert.ToBooleanFunction
import ai.garrovio.expressions.functions.convert.ToDateFunction
import ai.garrovio.expressions.functions.convert.ToDateTimeFunction
import ai.garrovio.expressions.functions.convert.ToDecimalFunction
import ai.garrovio.expressions.functions.convert.ToIntegerFunction
import ai.garrovio.expressions.functions.convert.ToObjectFunction
import ai.garrovio.expressions.functions.convert.ToStringFunction
import ai.garrovio.expressions.functions.convert.ToTimeFunction
import ai.garrovio.expressions.functions.datetime.DateAdd2Function
import ai.garrovio.expressions.functions.datetime.DateDiff2Function
import ai.garrovio.expressions.functions.datetime.DateTruncFunction
import ai.garrovio.expressions.functions.datetime.NowFunction
import ai.garrovio.expressions.functions.datetime.TodayFunction
import ai.garrovio.expressions.functions.math.TruncFunction
import ai.garrovio.expressions.functions.primitive.AtFunction
import ai.garrovio.expressions.functions.primitive.CoalesceFunction
import ai.garrovio.expressions.functions.primitive.IfFunction
import ai.garrovio.expressions.functions.primitive.IsMissingFunction
import ai.garrovio.expressions.functions.primitive.IsNullFunction
import ai.garrovio.expressions.functions.primitive.RowNumFunction
import ai.garrovio.expressions.functions.string.CountMatchesRegexpFunction
import ai.garrovio.expressions.functions.string.CountMatchesStringFunction
import ai.garrovio.expressions.functions.string.EndsWithRegexpFunction
import ai.garrovio.expressions.functions.string.ExtractFunction
import ai.garrovio.expressions.functions.string.FindMatchOfRegexpFunction
import ai.garrovio.expressions.functions.string.FindMatchOfStringFunction
import ai.garrovio.expressions.functions.string.FindMatchesOfRegexpFunction
import ai.garrovio.expressions.functions.string.FindMatchesOfStringFunction
import ai.garrovio.expressions.functions.string.ReplaceRegexpFunction
import ai.garrovio.expressions.functions.string.ReplaceStringFunction
import ai.garrovio.expressions.functions.string.SplitByRegexpFunction
import ai.garrovio.expressions.functions.string.SplitByStringFunction
import ai.garrovio.expressions.functions.string.StartsWithRegexpFunction
import ai.garrovio.expressions.functions.string.SubstringDelimiterFunction
import ai.garrovio.expressions.functions.string.SubstringRegexpDelimiterFunction
import ai.garrovio.types.connectors.ConnectorType
import org.kodein.di.DI
import org.kodein.di.inBindSet
import org.kodein.di.singleton

/**
 * Process-wide and filled lazily, so it stays empty until the DI singleton below is first
 * resolved. The initial capacity of 256 means that, with HashSet's default load factor of 0.75,
 * the table first grows once more than 192 entries are added.
 */
val functionsSet = HashSet<FunctionImpl>(256)

/**
 * Binding this module is not enough to populate functionsSet; registration happens only when the
 * set binding is resolved.
 */
val snowflakeFunctionsImplModule = DI.Module("snowflakeFunctionsImplModule") {
    // Adds one element to the set binding of connector/function-set pairs, so code that resolves
    // that set sees this Snowflake pair next to any other pairs added for the same type.
    inBindSet<Pair<ConnectorType, Set<FunctionImpl>>>{
        add {
            singleton{
                // Must run before the pair is built, because the pair takes the set object as it
                // stands. Because of the emptiness guard, a singleton in a second DI container
                // reuses the set that is already filled instead of registering again.
                registerAllFunctionsIfNeeded()
                // The pair holds functionsSet itself, not a copy, so anything added to
                // functionsSet later is visible through every pair handed out.
                Pair(ConnectorType.Snowflake, functionsSet)
            }
        }
    }
}

/**
 * The order of calls inside matters only for which entries exist side by side; nothing here looks
 * up or removes an earlier entry.
 */
private fun registerAllFunctionsIfNeeded() {
    // Any single entry counts as filled. If the set were not empty for some other reason, no
    // registration would run at all.
    if(functionsSet.isNotEmpty()) return

    // One At implementation is created and shared. The same instance is registered for AtFunction
    // and passed to the Extract, FindMatchOf and SubstringDelimiter implementations below, so they
    // all use it.
    val at = AtCommonFunctionImpl(SnowflakeFunctionProvider)
    // Registration goes into a HashSet of FunctionImpl(name, impl), a data class: a later entry for
    // the same name with another impl is added beside the earlier one, not in its place.
    functionsSet.registerFunctionImpl(AtFunction, at)
    // Most primitive entries register singleton objects. Only At is built per call, with the
    // Snowflake provider.
    functionsSet.registerFunctionImpl(CoalesceFunction, CoalesceCommonFunctionImpl)
    functionsSet.registerFunctionImpl(IfFunction,IfCommonFunctionImpl)
    functionsSet.registerFunctionImpl(IsMissingFunction, IsMissingCommonFunctionImpl)
    functionsSet.registerFunctionImpl(IsNullFunction, IsNullCommonFunctionImpl)
    functionsSet.registerFunctionImpl(RowNumFunction, RowNumCommonFunctionImpl)

    //math
    SnowflakeMath.register(functionsSet)
    // Registered after the bulk math registration, so if that call already added an entry named
    // like TruncFunction, this Snowflake-specific one sits beside it.
    functionsSet.registerFunctionImpl(TruncFunction, TruncFunctionImpl)

    //string
    SnowflakeString.register(functionsSet)
    functionsSet.registerFunctionImpl(CountMatchesStringFunction, CountMatchesStringFunctionImpl)
    functionsSet.registerFunctionImpl(CountMatchesRegexpFunction, CountMatchesRegexpFunctionImpl)
    functionsSet.registerFunctionImpl(EndsWithRegexpFunction, EndsWithRegexpFunctionImpl)
    functionsSet.registerFunctionImpl(ExtractFunction, ExtractFunctionImpl(at))
    functionsSet.registerFunctionImpl(FindMatchesOfRegexpFunction, FindMatchesOfRegexpFunctionImpl)
    functionsSet.registerFunctionImpl(FindMatchesOfStringFunction, FindMatchesOfStringFunctionImpl)
    functionsSet.registerFunctionImpl(FindMatchOfRegexpFunction, FindMatchOfRegexpFunctionImpl(at))
    functionsSet.registerFunctionImpl(FindMatchOfStringFunction, FindMatchOfStringFunctionImpl(at))
    functionsSet.registerFunctionImpl(ReplaceStringFunction, ReplaceStringFunctionImpl)
    functionsSet.registerFunctionImpl(ReplaceRegexpFunction, ReplaceRegexpFunctionImpl)
    // The split functions take implementations exposed as properties of SnowflakeString rather
    // than standalone objects, and are registered right after SnowflakeString's own bulk
    // registration.
    functionsSet.registerFunctionImpl(SplitByStringFunction, SnowflakeString.splitByStringNonJsonImpl)
    functionsSet.registerFunctionImpl(SplitByRegexpFunction, SnowflakeString.splitByRegexpNonJsonImpl)
    functionsSet.registerFunctionImpl(StartsWithRegexpFunction, StartsWithRegexpFunctionImpl)
    functionsSet.registerFunctionImpl(SubstringDelimiterFunction, SubstringDelimiterFunctionImpl(at))
    functionsSet.registerFunctionImpl(SubstringRegexpDelimiterFunction, SubstringRegexpDelimiterFunctionImpl(at))

    //datetime
    SnowflakeDateTimes.register(functionsSet)
    // Each datetime entry below is added after SnowflakeDateTimes.register has already run on the
    // same set.
    functionsSet.registerFunctionImpl(DateTruncFunction, DateTruncFunctionImpl)
    functionsSet.registerFunctionImpl(DateAdd2Function, DateAdd2FunctionImpl)
    functionsSet.registerFunctionImpl(DateDiff2Function, DateDiff2FunctionImpl)
    functionsSet.registerFunctionImpl(TodayFunction, TodayFunctionImpl)
    functionsSet.registerFunctionImpl(NowFunction, NowFunctionImpl)

    //aggregate
    SnowflakeAggregations.register(functionsSet)
    // Aggregate entries follow SnowflakeAggregations.register in the same pattern as the math,
    // string and datetime groups.
    functionsSet.registerFunctionImpl(ArrayFunction, ArrayFunctionImpl)
    functionsSet.registerFunctionImpl(ArrayIfFunction, ArrayIfFunctionImpl)
    functionsSet.registerFunctionImpl(CountIfFunction, CountIfFunctionImpl)

    //convert
    functionsSet.registerFunctionImpl(ArrayToJsonFunction, ArrayToJsonFunctionImpl)
    // Unlike the other groups, conversion functions have no bulk register call, so these single
    // registrations are the whole conversion group.
    functionsSet.registerFunctionImpl(ToArrayFunction, ToArrayFunctionImpl)
    functionsSet.registerFunctionImpl(ToBooleanFunction, ToBooleanFunctionImpl)
    functionsSet.registerFunctionImpl(ToDateFunction, ToDateFunctionImpl)
    functionsSet.registerFunctionImpl(ToDateTimeFunction, ToDateTimeFunctionImpl)
    functionsSet.registerFunctionImpl(ToIntegerFunction, ToIntegerFunctionImpl)
    functionsSet.registerFunctionImpl(ToDecimalFunction, ToDecimalFunctionImpl)
    functionsSet.registerFunctionImpl(ToObjectFunction, ToObjectFunctionImpl)
    functionsSet.registerFunctionImpl(ToStringFunction, ToStringFunctionImpl)
    functionsSet.registerFunctionImpl(ToTimeFunction, ToTimeFunctionImpl)
}

/**
 * Private to this file, so every registration through it happens inside
 * registerAllFunctionsIfNeeded. It takes FunctionImplBase, so both plain objects and constructed
 * instances such as the ones wrapping `at` fit.
 */
private fun HashSet<FunctionImpl>.registerFunctionImpl(functionDeclaration: FunctionDeclaration, functionImpl: FunctionImplBase) {
    // Only the declaration's name is stored; the rest of the declaration is not kept. The Boolean
    // returned by add is ignored, so an entry equal to one already present is dropped without
    // notice.
    this.add(FunctionImpl(functionDeclaration.name, functionImpl))
}
