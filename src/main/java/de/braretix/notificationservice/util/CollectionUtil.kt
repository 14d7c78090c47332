/*
 * Iterable helpers that split elements by a predicate while mapping them, and that map elements
 * into an insertion-ordered set.
 */
package de.braretix.notificationservice.util

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings

inline fun <T, V> Iterable<T>.partition(predicate: (T) -> Boolean, transform: (T) -> V): Pair<List<V>, List<V>> {
    val first = ArrayList<V>()
    val second = ArrayList<V>()
    for (element in this) {
        (if (predicate(element)) first else second).add(transform(element))
    }
    return Pair(first, second)
}

@SuppressFBWarnings(
    value = ["BC_BAD_CAST_TO_ABSTRACT_COLLECTION"],
    justification =
    "Spotbugs does not support checking interaction of Kotlin collection types generated in this" +
        "class and Java collection types used by the called methods in other classes."
)
inline fun <T, R> Iterable<T>.mapToSet(transform: (T) -> R): Set<R> {
    // Duplicate mapped values are dropped, keeping first-seen order, and the set is presized
    // through defaultSize.
    return mapTo(LinkedHashSet<R>(defaultSize), transform)
}

// Initial capacity: the size of a collection, 10 for any other iterable
@PublishedApi
internal val Iterable<*>.defaultSize: Int
    get() = if (this is Collection<*>) size else 10
