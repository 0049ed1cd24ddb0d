/*
 * Function type whose invoke takes any number of arguments.
 */
package function

import kotlin.jvm.internal.FunctionBase

@SinceKotlin("1.3")
public interface FunctionN<out R> : Function<R>, FunctionBase<R> {
    public override val arity: Int
    public fun invoke(vararg args: Any?): R
}
