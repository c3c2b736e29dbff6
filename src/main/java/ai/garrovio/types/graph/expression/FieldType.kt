package ai.garrovio.types.graph.expression

/**
 * The type of a value in a flow expression.
 */
sealed class FieldType

object StringType : FieldType()
object IntegerType : FieldType()
object DecimalType : FieldType()
object BooleanType : FieldType()
object DateType : FieldType()
object DateTimeType : FieldType()
object TimeType : FieldType()
/**
 * itemType is nullable, so an array may carry no element type and its users must allow for that.
 */
data class ArrayType(val itemType: FieldType?) : FieldType()

/**
 * A structured value; each field becomes a column when an array of objects is unnested.
 */
data class ObjectType(val fields: Map<String, FieldType>) : FieldType()
