/*
 * Yields the reflected KType for List<String> whenever this function object is invoked.
 */
package expo.modules.shield

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionListType1 : () -> KType {
    override fun invoke(): KType = typeOf<List<String>>()
}
