/*
 * Builds a Snowflake conditional count by placing the first two parameters' expressions into a
 * CountIf expression. Any further parameters are ignored, and fewer than two throw an index error.
 */
package ai.garrovio.backend.db.snowflake.functions.aggregate

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.snowflake.complexFunctions.CountIf
import ai.garrovio.types.graph.settings.flow.FlowSettings

object CountIfFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        CountIf(params[0].expression, params[1].expression)
}
