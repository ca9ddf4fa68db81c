/*
 * A predicate that is true only for HttpDataSource.InvalidResponseCodeException and false for
 * null.
 */
package vip.medie.mplayer

import androidx.media3.datasource.HttpDataSource

internal object InvalidResponseCodeFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is HttpDataSource.InvalidResponseCodeException
    }
}
