/*
 * Exposes the shared aggregation implementations configured with the Snowflake function provider.
 */
package ai.garrovio.backend.db.snowflake.functions.aggregate

import ai.garrovio.backend.db.common.functions.aggregate.AggregationCommonImpls
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider

object SnowflakeAggregations : AggregationCommonImpls(SnowflakeFunctionProvider)
