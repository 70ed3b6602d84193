/*
 * Publishes the application context through appContext in onCreate, for static helpers such as
 * AccountSession and ToastUtils. It also hands out the player's lazily built HTTP data source
 * factory, data source factory and download tracker, and getInstance reaches them from any context
 * through its application context.
 */
package com.zenvizo.xtreamproiptv.player

import android.app.Application
import android.content.Context
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util

/**
 * The application: holds the application context for the static helpers, and the data source
 * factories and download tracker that the player uses.
 */
class DemoApplication : Application() {
    private var httpDataSourceFactory: HttpDataSource.Factory? = null
    private var downloadTracker: DownloadTracker? = null

    override fun onCreate() {
        super.onCreate()
        // appContext is lateinit, so reading it before this line throws.
        appContext = this
    }

    fun getHttpDataSourceFactory(): HttpDataSource.Factory {
        // Built on first call and cached, so every later data source shares one user agent
        // setting.
        return httpDataSourceFactory ?: DefaultHttpDataSource.Factory()
            .setUserAgent(Util.getUserAgent(this, "ExternalVideoPlayer"))
            .also { httpDataSourceFactory = it }
    }

    fun buildDataSourceFactory(): DataSource.Factory {
        // A new factory per call, each wrapping the shared HTTP factory for network links.
        return DefaultDataSourceFactory(this, getHttpDataSourceFactory())
    }

    fun getDownloadTracker(): DownloadTracker {
        return downloadTracker ?: DownloadTracker(DefaultDownloadIndex(ExoDatabaseProvider(this)))
            .also { downloadTracker = it }
    }

    companion object {
        @JvmStatic
        lateinit var appContext: Context
            private set

        @JvmStatic
        fun getInstance(context: Context): DemoApplication {
            return context.applicationContext as DemoApplication
        }
    }
}
