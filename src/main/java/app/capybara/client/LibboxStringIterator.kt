/*
 * Iterates over a list snapshot taken at construction; calling next() past the end throws
 * IndexOutOfBoundsException, so callers must check hasNext() first.
 */
package app.capybara.client

import io.nekohasekai.libbox.StringIterator

class LibboxStringIterator(
    values: Iterable<String>
) : StringIterator {
    private val items = values.toList()
    private var index = 0

    override fun hasNext(): Boolean = index < items.size

    override fun next(): String = items[index++]
}
