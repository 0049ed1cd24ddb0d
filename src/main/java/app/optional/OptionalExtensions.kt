package app.optional

import java.util.Optional

/**
 * Returns a [Sequence] containing either only the value of this [Optional] if it is present, or an empty sequence if it is empty.
 *
 * This function is intended for use with collection operations, like [flatMap]:
 *
 * ```
 * val numbers: Sequence<Optional<Int>> = ...
 * val present = numbers.flatMap(Optional<Int>::asSequence)
 * ```
 */
@SinceKotlin("1.7")
@ExperimentalStdlibApi
public fun <T> Optional<out T>.asSequence(): Sequence<T> =
    if (isPresent) sequenceOf(get()) else emptySequence()

/**
 * Returns the value of this [Optional] if it is present, or [defaultValue] if it is empty.
 *
 * Equivalent to [Optional.orElse].
 */
@SinceKotlin("1.7")
@ExperimentalStdlibApi
public fun <T : R, R> Optional<T>.getOrDefault(defaultValue: R): R =
    if (isPresent) get() else defaultValue

/**
 * Returns the value of this [Optional] if it is present, or [defaultValue] if it is empty.
 *
 * Equivalent to [Optional.orElseGet].
 */
@SinceKotlin("1.7")
@ExperimentalStdlibApi
public fun <T : R, R> Optional<T>.getOrElse(defaultValue: () -> R): R =
    if (isPresent) get() else defaultValue()

/**
 * Returns the value of this [Optional] if it is present, or `null` if it is empty.
 *
 * Equivalent to [Optional.orElse] with `null`.
 */
@SinceKotlin("1.7")
@ExperimentalStdlibApi
public fun <T : Any> Optional<T>.getOrNull(): T? =
    orElse(null)

/**
 * Adds the value of this [Optional] to the given [destination] collection if it is present.
 */
@SinceKotlin("1.7")
@ExperimentalStdlibApi
public fun <T : Any, C : MutableCollection<in T>> Optional<T>.toCollection(destination: C): C {
    // An empty Optional leaves destination untouched; it is returned either way so calls can be
    // chained.
    if (isPresent) {
        destination.add(get())
    }
    return destination
}

/**
 * Returns single-element immutable list containing the value of this [Optional] if it is present,
 * and an empty list if it is empty.
 */
@SinceKotlin("1.7")
@ExperimentalStdlibApi
public fun <T> Optional<out T>.toList(): List<T> =
    if (isPresent) listOf(get()) else emptyList()

/**
 * Returns single-element immutable set containing the value of this [Optional] if it is present,
 * and an empty set if it is empty.
 */
@SinceKotlin("1.7")
@ExperimentalStdlibApi
public fun <T> Optional<out T>.toSet(): Set<T> =
    if (isPresent) setOf(get()) else emptySet()
