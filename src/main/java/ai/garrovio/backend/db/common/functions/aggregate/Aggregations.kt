package ai.garrovio.backend.db.common.functions.aggregate

import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.impl
import ai.garrovio.backend.db.common.functions.registerPlain
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.ExpressionWithinGroup
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByExpr
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.expressions.functions.aggregation.*
import ai.garrovio.types.graph.settings.flow.FlowSettings

/** The aggregations that need no implementation of their own. */
open class AggregationCommonImpls(val functionProvider: FunctionProvider)

/**
 * Every plain aggregation calls the namespace function of the same meaning with its parameters
 * unchanged.
 */
fun AggregationCommonImpls.register(functions: HashSet<FunctionImpl>) {
    val n = functionProvider.namespace
    functions.registerPlain(
        functionProvider,
        AnyFunction to n.any, JsonAggFunction to n.json_agg, AvgFunction to n.avg, CountFunction to n.count,
        MaxFunction to n.max, MedianFunction to n.median, MinFunction to n.min, ModeFunction to n.mode,
        StddevSampFunction to n.stddev_samp, SumFunction to n.sum, VarSampFunction to n.var_samp,
    )
    // percentile(value, fraction): the fraction is the argument, the value gives the order.
    functions.add(FunctionImpl(PercentileFunction.name, impl { params, _ ->
        ExpressionWithinGroup(functionProvider.call(n.percentile, params[1].expression), listOf(OrderByExpr(params[0].expression)))
    }))
}

/** array(value, …): the values of the group gathered into one array. */
open class ArrayCommonFunctionImpl(val functionProvider: FunctionProvider) : FunctionImplBase {
    /**
     * Only the first parameter is aggregated; any further ones are ignored.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        functionProvider.arrayAgg(params[0].expression)
}

/**
 * aggregation(value, condition, …): the aggregation of the values of the rows where condition
 * holds; the other rows give it NULL, which aggregations skip.
 */
open class AggregationWithFilterImplBase(val aggregation: FunctionImplBase) : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // The CASE has no ELSE, so rows failing the condition give NULL. For values 1, 2, 3 where
        // the condition holds for 1 and 3, sum yields 4.
        val filtered = CaseWhenElse(listOf(params[1].expression to params[0].expression))
        // The value's original type is kept so the inner aggregation builds as it would for that
        // type. Parameters after the condition are not passed on.
        return aggregation.build(listOf(ExpressionWithType(filtered, params[0].type)), flowSettings)
    }
}
