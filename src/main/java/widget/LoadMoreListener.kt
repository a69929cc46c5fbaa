package widget

/**
 * Told when a list has been scrolled to its end.
 */
interface LoadMoreListener {
    fun onLoadMore()
}
