/*
 * Looks up a link's download in ExoPlayer's download index, keyed by the link's string form. It
 * returns the download's stream keys only once that download has completed.
 */
package com.zenvizo.xtreamproiptv.player

import android.net.Uri
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadIndex
import com.google.android.exoplayer2.offline.StreamKey

/** Reads the completed downloads of ExoPlayer's download index. */
class DownloadTracker(private val downloadIndex: DownloadIndex) {

    /** The stream keys of a completed download of this link, none when there is none. */
    fun getOfflineStreamKeys(uri: Uri): List<StreamKey> {
        val download = downloadIndex.getDownload(uri.toString())
        // Queued, running or failed downloads give an empty list, as does a link that was never
        // indexed.
        return if (download != null && download.state == Download.STATE_COMPLETED) {
            download.request.streamKeys
        } else {
            emptyList()
        }
    }
}
