/*
 * Yields the reflected KType for Promise whenever this function object is invoked.
 */
package expo.modules.shield

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionPromiseType2 : () -> KType {
    override fun invoke(): KType = typeOf<Promise>()
}
