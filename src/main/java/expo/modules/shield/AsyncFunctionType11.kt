/*
 * Yields the reflected KType for String whenever this function object is invoked.
 */
package expo.modules.shield

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionType11 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
