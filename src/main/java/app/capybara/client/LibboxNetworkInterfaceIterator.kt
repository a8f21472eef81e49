/*
 * Iterates over a list snapshot taken at construction; calling next() past the end throws
 * IndexOutOfBoundsException, so callers must check hasNext() first.
 */
package app.capybara.client

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

class LibboxNetworkInterfaceIterator(
    values: Iterable<NetworkInterface>
) : NetworkInterfaceIterator {
    private val items = values.toList()
    private var index = 0

    override fun hasNext(): Boolean = index < items.size

    override fun next(): NetworkInterface = items[index++]
}
