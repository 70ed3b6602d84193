/*
 * Plays one video or audio stream, given as a URI by another app or by an internal "timeshift"
 * intent, in a full-screen ExoPlayer screen driven by touch or remote keys. onCreate restores or
 * resets the resume fields and track selector parameters, wires the controller buttons and three
 * handlers, then hands the intent to handleIntent, which sets contentUri and calls preparePlayer.
 * preparePlayer builds the player, optional DRM and a media source picked from the URI's content
 * type, then prepares it. PlayerEventListener drives what follows: the progress bar, restoring the
 * position after a rebuild, and retries that release and rebuild the player. Key handlers and
 * controller buttons share the same play, pause and seek paths.
 */
package com.zenvizo.xtreamproiptv.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackPreparer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.offline.FilteringManifestParser
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.latinoplaychile.net_direct.R
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import com.zenvizo.xtreamproiptv.utils.ToastUtils
import com.zenvizo.xtreamproiptv.utils.ViewUtils
import core.app.data.prefs.AppConfig
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID
import androidx.appcompat.app.AppCompatActivity

class ExternalVideoPlayerActivity : AppCompatActivity(), View.OnClickListener, PlaybackPreparer,
    PlayerControlView.VisibilityListener {
    /**
     * Set by handleIntent or playUrl; preparePlayer dereferences it with !!, so it must be set
     * before any call that builds a new player.
     */
    private var contentUri: Uri? = null

    /**
     * Counts delayed rebuilds made by retryPlayback; playUrl, the ACTION_SEND path and STATE_READY
     * reset it, so only failures in a row count toward maxRetries.
     */
    private var retryCount: Int = 0
    /**
     * With 5, retryCount reaches 5 after five rebuilds, and the next failure stops retrying
     * instead of scheduling a sixth.
     */
    private val maxRetries:Int = 5
    /**
     * Built once in onCreate and dereferenced with !! by every branch of buildMediaSource.
     */
    private var dataSourceFactory: DataSource.Factory? = null
    /**
     * Built only when a new player is built; the prepare at the end of preparePlayer reuses it for
     * an existing player.
     */
    private var mediaSource: MediaSource? = null
    /**
     * Kept so releaseMediaDrm can free it when the player is released or before createDrmSession
     * makes a new one.
     */
    private var mediaDrm: FrameworkMediaDrm? = null
    private var player: SimpleExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Copied from the selector before a release and on saving state, then applied to each new
     * selector, so a rebuild keeps the chosen tracks; preparePlayer requires it non-null.
     */
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    /**
     * Cleared on each build, so the unsupported video/audio toasts are checked once for each new
     * track set.
     */
    private var lastTrackGroups: TrackGroupArray? = null
    /**
     * autoPlay, resumeWindow and resumePosition are written by savePlayerState, cleared by
     * clearStartPosition and kept across recreation through the saved instance state.
     */
    private var autoPlay: Boolean = false
    private var resumeWindow: Int = 0
    private var resumePosition: Long = 0
    private var pauseButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var fastForwardButton: ImageButton? = null
    private var prevButton: ImageButton? = null
    private var nextButton: ImageButton? = null
    private var trackerButton: ImageButton? = null
    private var titleView: TextView? = null

    private var streamModel: StreamDataModel? = null
    /**
     * Three separate handlers, because each caller clears all of its handler's messages with
     * removeCallbacksAndMessages(null); sharing one would cancel the seek, retry or label-hide
     * tasks of the others.
     */
    private var mainHandler: Handler? = null
    private var retryHandler: Handler? = null
    private var seekHandler: Handler? = null

    /**
     * Position in ms taken by releasePlayer and onPause; with seekPending raised, STATE_READY
     * seeks back to it.
     */
    private var savedPosition: Int = 0
    private var seekPending = false
    /**
     * Index into RESIZE_MODES, restored from AppConfig in onCreate and advanced by
     * cycleAspectRatio.
     */
    private var resizeModeIndex: Int = 0
    private var resizeMode = RESIZE_MODES[resizeModeIndex]


    private var controllerVisible = false
    private var playbackFailed: Boolean = false

    /**
     * Remote and keyboard keys reach the activity here before any view sees them, so play/pause
     * keys, the center key and seek keys are all handled in this method.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val action = event.action
        val keyCode = event.keyCode
        val isDown = action == KeyEvent.ACTION_DOWN

        // This switch runs before the player check. A press acts once, on key-up, and both of its
        // events are consumed here, so neither the player view nor onKeyUp toggles it again.
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                if (!isDown) togglePlaybackFromPlay()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                if (!isDown) togglePlaybackFromPause()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_SPACE -> {
                if (!isDown) togglePlayPauseButton()
                return true
            }
        }

        // The remaining handling needs a player; without one, every key falls through to the
        // default dispatch.
        try {
            if (player != null) {
                val playerView = findViewById<PlayerView>(R.id.playerView)
                // A center or enter key-up while the controller is hidden only brings the
                // controller up; the event is consumed, so the press does not also click the
                // button that is given focus.
                if (!playerView.isControllerVisible && !isDown && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (player != null && playerView.isControllerVisible.not()) {
                        findViewById<PlayerView>(R.id.playerView).showController()
                        // Focus is requested on pause and then play, so it ends on the last of the
                        // two that can take focus.
                        findViewById<ImageButton>(R.id.exo_pause).requestFocus()
                        findViewById<ImageButton>(R.id.exo_play).requestFocus()
                    }
                    return true
                }

                // Seeks act on key-down, so a held key repeats; each click goes through onClick to
                // seekRelative, which adds 10 s per press.
                if (isDown) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_MEDIA_STEP_FORWARD, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                            fastForwardButton?.performClick()
                            return true
                        }

                        KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                            rewindButton?.performClick()
                            return true
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Other keys, including D-pad moves, go to the default dispatch, which routes them to the
        // focused view and to onKeyUp.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Maps the same keys as the switch in dispatchKeyEvent to the same three toggle methods.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                togglePlaybackFromPause()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                togglePlaybackFromPlay()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_SPACE -> {
                togglePlayPauseButton()
                return true
            }

            else -> return super.onKeyUp(keyCode, event)
        }
    }

    /**
     * Hides the controller if it is visible; otherwise shows it and clicks the play or pause
     * button depending on whether the player is set to play when ready.
     */
    private fun togglePlayPauseButton() {
        try {
            if (player != null) {
                val playerView = findViewById<PlayerView>(R.id.playerView)
                if (playerView.isControllerVisible) {
                    findViewById<PlayerView>(R.id.playerView)?.hideController()
                } else {
                    findViewById<PlayerView>(R.id.playerView).showController()
                    if (player?.playWhenReady == true) {
                        findViewById<ImageButton>(R.id.exo_pause).requestFocus()
                        findViewById<ImageButton>(R.id.exo_pause).performClick()
                    } else {
                        findViewById<ImageButton>(R.id.exo_play).requestFocus()
                        findViewById<ImageButton>(R.id.exo_play).performClick()
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Releases the player so that it can be rebuilt at the same place: the current position goes
     * to savedPosition and seekPending is raised for STATE_READY to jump back to it.
     */
    private fun releasePlayer() {
        if (player != null) {
            // Int milliseconds hold about 24 days of position; a position of 65000 ms is stored as
            // 65000.
            savedPosition = (player?.currentPosition ?: 0L).toInt()
            seekPending = true
            // Because of this seek, savePlayerState below records position 0, so the rebuilt
            // player is prepared at the start of the window and the real position comes only from
            // savedPosition.
            player!!.seekTo(0)
            saveTrackSelectorParameters()
            savePlayerState()
            player!!.release()
            player = null
            mediaSource = null
            trackSelector = null
        }
        // DRM is released even when no player exists.
        releaseMediaDrm()
    }

    /**
     * Frees the DRM object and clears the field, so a second call does nothing.
     */
    private fun releaseMediaDrm() {
        if (mediaDrm != null) {
            mediaDrm!!.release()
            mediaDrm = null
        }
    }

    /**
     * Schedules one rebuild 3000 ms after a failure or the end of a live stream, or gives up once
     * maxRetries is reached.
     */
    private fun retryPlayback() {
        // Check if maximum retry attempts are reached
        if (retryCount >= maxRetries) {
            // Giving up shows the error in the status panel, frees the player and hides the
            // spinner, leaving the screen on the message.
            showStatus(getString(R.string.playback_error_message))
            releasePlayer()
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.GONE

        } else {
            // The failed flag is checked before scheduling and again when the task runs, since it
            // can change during the 3000 ms wait.
            if (!playbackFailed) {
                retryHandler?.postDelayed({
                    if (!isPlaybackFailed()) {
                        // The count is raised before the toast, so with retryCount at 2 the toast
                        // shows "(3/5 )".
                        retryCount++
                        ToastUtils.showToast("${getString(R.string.play_back_error)} ($retryCount/$maxRetries )")
                        // Releasing nulls the player, so preparePlayer builds a new one instead of
                        // only re-preparing the old one.
                        releasePlayer()
                        preparePlayer()
                    }
                }, 3000)
            }
        }
    }

    /**
     * Sum of pending seek presses in ms; positive is forward, and it returns to 0 once the seek is
     * applied.
     */
    private var seekOffsetMs = 0

    /**
     * Each press cancels the pending seek and restarts a 1000 ms timer, so quick presses add up
     * into one seek: three forward presses give 30000 ms and the label "+30s"; one back press from
     * 0 gives -10000 ms and "-10s".
     */
    private fun seekRelative(forward: Boolean) {
        try {
            val player = this.player ?: return
            // seekHandler is created in onCreate; before that, !! throws and the catch below
            // absorbs it.
            val handler = seekHandler!!
            handler.removeCallbacksAndMessages(null)
            seekOffsetMs = if (forward) seekOffsetMs + 10000 else seekOffsetMs - 10000
            findViewById<TextView?>(R.id.tv_seek_overlay)?.text = (if (seekOffsetMs > 0) "+" + (seekOffsetMs / 1000).toString()
                    + "s" else (seekOffsetMs / 1000).toString() + "s")

            findViewById<LinearLayout>(R.id.ll_seek_overlay)?.visibility = View.VISIBLE
            // Applies the accumulated offset once the key presses stop
            handler.postDelayed({
                // The position is read when the task runs, not when the key was pressed.
                player.seekTo(player.currentPosition + seekOffsetMs)
                seekOffsetMs = 0
                findViewById<LinearLayout>(R.id.ll_seek_overlay)?.visibility = View.GONE
            }, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the status panel with text; retryPlayback uses it for the final error.
     */
    private fun showStatus(text: String) {
        findViewById<LinearLayout?>(R.id.app_video_status)?.visibility = View.VISIBLE
        findViewById<TextView?>(R.id.app_video_status_text)?.text = text
    }

    /**
     * Clearing the flags to 0 brings the system bars back while the controller is shown.
     */
    private fun showSystemUi() {
        try {
            findViewById<PlayerView>(R.id.playerView)?.systemUiVisibility = 0
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Sticky immersive mode with the status and navigation bars hidden; onVisibilityChange calls
     * this when the controller hides.
     */
    private fun hideSystemUi() {
        try {
            if (findViewById<PlayerView>(R.id.playerView)  != null) {
                findViewById<PlayerView>(R.id.playerView)?.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Advances to the next resize mode, wrapping with the modulo: index 4 gives (4 + 1) % 5 = 0,
     * which is RESIZE_MODE_FIT and the "exo_fit" label.
     */
    private fun cycleAspectRatio(): Int {
        resizeModeIndex = (resizeModeIndex + 1) % RESIZE_MODES.size
        resizeMode = RESIZE_MODES[resizeModeIndex]
        if (findViewById<PlayerView>(R.id.playerView) != null) {
            val layAspectRatio = findViewById<LinearLayout>(R.id.ll_aspect_ratio)
            val aspectRatioView = findViewById<TextView>(R.id.app_aspect_ratio_text)
            findViewById<PlayerView?>(R.id.playerView)?.resizeMode = resizeMode
            // The labels follow the order of RESIZE_MODES; the modulo keeps the index in 0..4, so
            // a label is always found.
            val stringId = when (resizeModeIndex) {
                0 -> {
                    R.string.exo_fit
                }

                1 -> {
                    R.string.exo_fixed_width
                }

                2 -> {
                    R.string.exo_fixed_height
                }

                3 -> {
                    R.string.exo_fill
                }

                4 -> {
                    R.string.exo_zoom
                }

                else -> null
            }
            stringId?.let {
                aspectRatioView.text = getString(it)
            }
            // Stored so that onCreate starts the next session with the same mode.
            AppConfig.setAspectRatioIndex(resizeModeIndex)
            layAspectRatio.visibility = View.VISIBLE
            // Clears any earlier hide task, so quick presses keep the label up until 3000 ms after
            // the last one.
            mainHandler!!.removeCallbacksAndMessages(null)
            // The aspect-ratio label hides itself 3000 ms after the latest change.
            mainHandler!!.postDelayed({ layAspectRatio.visibility = View.GONE }, 3000)
        }
        return resizeMode
    }

    /**
     * Snapshots play-when-ready, window and content position; a negative content position is
     * stored as 0.
     */
    private fun savePlayerState() {
        player?.let {
            autoPlay = it.playWhenReady
            resumeWindow = it.currentWindowIndex
            resumePosition = it.contentPosition.coerceAtLeast(0)
        }
    }

    private fun saveTrackSelectorParameters() {
        trackSelector?.let {
            trackSelectorParameters = it.parameters
        }
    }

    /**
     * Taken from the application singleton, so every media source in this screen shares its
     * network setup.
     */
    private fun buildDataSourceFactory(): DataSource.Factory? {
        return DemoApplication.getInstance(this).buildDataSourceFactory()
    }


    /**
     * INDEX_UNSET makes preparePlayer skip the seek and prepare with resetPosition true, so
     * playback starts at the default position, which for a live stream is near its live edge.
     */
    private fun clearStartPosition() {
        autoPlay = true
        resumeWindow = C.INDEX_UNSET
        resumePosition = C.TIME_UNSET
    }

    /**
     * Toasts and leaves the screen through onBackPressed.
     */
    private fun showUnsupportedFile() {
        ToastUtils.showToast("file not supported")
        onBackPressed()
    }

    private fun setTitleText(text: String) {
        titleView?.text = text
    }

    /**
     * Seek, track and aspect buttons are handled here; the previous and next buttons are
     * registered too but have no case.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.exo_reww -> {
                seekRelative(false)
            }

            R.id.exo_ffwdd -> {
                seekRelative(true)
            }

            R.id.btn_player_tracker -> {
                // Passes the current selector and player, which are null until a player has been
                // built.
                ChooseMediaTrackFragment.show(
                    this,
                    trackSelector,
                    player
                )
            }

            R.id.btn_aspect_ratio -> {
                cycleAspectRatio()
            }
        }
    }

    /**
     * Focus goes to pause when it is shown, otherwise to play, so a remote's center key acts on
     * the visible button; requestFocusFromTouch also leaves touch mode.
     */
    override fun onVisibilityChange(visibility: Int) {
        if (visibility == View.VISIBLE) {
            showSystemUi()
            val pause = pauseButton
            if (pause != null && pause.visibility == View.VISIBLE) {
                pauseButton?.isFocusable = true
                pauseButton?.requestFocus()
                pauseButton?.requestFocusFromTouch()
            }
            else {
                playButton?.isFocusable = true
                playButton?.requestFocus()
                playButton?.requestFocusFromTouch()
            }

        } else {
            hideSystemUi()
        }
    }

    /**
     * Picks the stream from the launching intent, sets the title where one is known, and starts
     * playback or leaves the screen.
     */
    private fun handleIntent() {
        val intent = this.intent
        val action = intent.action
        val mime = this.intent.type
        // A MIME type and an action are both required, so an ACTION_VIEW intent with a data URI
        // but no type is rejected here.
        if (mime == null || action == null) {
            showUnsupportedFile()
        } else {

            when (action) {
                Intent.ACTION_SEND -> {
                    // Any video or audio type is accepted, e.g. "video/mp4" or "audio/*".
                    if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                        // The stream URI comes from EXTRA_STREAM; when the extra is missing,
                        // control reaches showUnsupportedFile below.
                        val uri = this.intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                        if (uri != null) {
                            contentUri = uri
                            retryCount = 0
                            preparePlayer()

                            return
                        }
                    }
                    showUnsupportedFile()
                }
                Intent.ACTION_SEND_MULTIPLE -> {
                }
                "timeshift" -> {
                    // The internal "timeshift" action carries the stream in a "url" extra; an
                    // empty or missing value is rejected.
                    val extra = this.intent.extras
                    val path: String? = extra?.getString("url")
                    this.intent.extras?.getString("title")

                    if (path.isNullOrEmpty()) {
                        showUnsupportedFile()
                    } else {
                        playUrl(path)
                    }
                }
                Intent.ACTION_VIEW -> {
                    //external link
                    val path: String? = this.intent.dataString
                    if (path.isNullOrEmpty()) {
                        showUnsupportedFile()
                    } else {
                        // The file name follows the last "/": "http://host/dir/b.mp4" gives "b.mp4";
                        // with no "/" the whole string becomes the title.
                        val startIndex = path.lastIndexOf("/")
                        val fileName = path.substring(startIndex + 1)
                        setTitleText(fileName)
                        playUrl(path)
                    }
                }
                else -> {
                    showUnsupportedFile()
                }
            }


        }
    }

    /**
     * Starts a fresh source with the full number of retries; Uri.parse does not validate the
     * string.
     */
    fun playUrl(url: String) {
        contentUri = Uri.parse(url)
        retryCount = 0
        preparePlayer()
    }

    /**
     * Hides the controller when it is shown; otherwise shows it and clicks play.
     */
    private fun togglePlaybackFromPlay() {
        try {
            if (player != null) {
                val playerView = findViewById<PlayerView>(R.id.playerView)
                if (playerView.isControllerVisible) {
                    findViewById<PlayerView>(R.id.playerView)?.hideController()
                } else {
                    findViewById<PlayerView>(R.id.playerView)?.showController()
                    findViewById<ImageButton>(R.id.exo_play).requestFocus()
                    findViewById<ImageButton>(R.id.exo_play).performClick()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Hides the controller when it is shown; otherwise shows it and clicks pause.
     */
    private fun togglePlaybackFromPause() {
        try {
            if (player != null) {
                val playerView = findViewById<PlayerView>(R.id.playerView)
                if (playerView != null && playerView.isControllerVisible) {
                    findViewById<PlayerView>(R.id.playerView)?.hideController()
                } else {
                    findViewById<PlayerView>(R.id.playerView)?.showController()
                    findViewById<View>(R.id.exo_pause).requestFocus()
                    findViewById<View>(R.id.exo_pause).performClick()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Requests a full-screen window with no status bar for the player.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player)
        this.dataSourceFactory = buildDataSourceFactory()
        // Installs the companion's cookie manager as the process-wide handler unless it is already
        // set, so HTTP loads share its cookies.
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }

        // The stored index is restored and shown here, so the next cycle continues from the
        // user's last choice.
        resizeModeIndex = AppConfig.getAspectRatioIndex()
        // Applies the restored mode to the view at once; cycleAspectRatio continues from the same
        // index.
        findViewById<PlayerView>(R.id.playerView)?.resizeMode = RESIZE_MODES[resizeModeIndex]
        findViewById<PlayerView>(R.id.playerView)?.setControllerVisibilityListener(this)
        findViewById<PlayerView>(R.id.playerView)?.requestFocus()
        // After recreation the bundle written by onSaveInstanceState is read back; on a first
        // start the parameters are defaults and the start position is cleared.
        if (savedInstanceState != null) {
            trackSelectorParameters =
                savedInstanceState.getParcelable(KEY_TRACK_SELECTOR_PARAMETERS)
            autoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY)
            resumeWindow = savedInstanceState.getInt(KEY_WINDOW)
            resumePosition = savedInstanceState.getLong(KEY_POSITION)
        } else {
            trackSelectorParameters =
                DefaultTrackSelector.ParametersBuilder().build()
            clearStartPosition()
        }

        // Cached so the key handlers and onVisibilityChange can reach them without new lookups.
        pauseButton = this.findViewById<ImageButton>(R.id.exo_pause)
        playButton = this.findViewById<ImageButton>(R.id.exo_play)

        prevButton = this.findViewById<ImageButton>(R.id.exo_prevv)
        rewindButton = this.findViewById<ImageButton>(R.id.exo_reww)
        fastForwardButton = this.findViewById<ImageButton>(R.id.exo_ffwdd)
        nextButton = this.findViewById<ImageButton>(R.id.exo_nextt)
        titleView = this.findViewById<TextView>(R.id.exo_title)
        trackerButton = this.findViewById<ImageButton>(R.id.btn_player_tracker)

        trackerButton?.setOnClickListener(this)
        findViewById<View>(R.id.btn_aspect_ratio).setOnClickListener(this)


        prevButton?.setOnClickListener(this)
        rewindButton?.setOnClickListener(this)
        fastForwardButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)


        // Previous and next are hidden; next is still clicked in code when a non-live stream ends.
        nextButton?.visibility = View.GONE
        prevButton?.visibility = View.GONE

        rewindButton?.visibility = View.VISIBLE
        fastForwardButton?.visibility = View.VISIBLE
        // Handlers created here bind to the main looper, so their tasks may touch views.
        seekHandler = Handler()

        mainHandler = Handler()
        retryHandler = Handler()



        // Runs last, once the views, listeners and handlers that preparePlayer and the status
        // paths use exist.
        handleIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        savedPosition = 0
        releasePlayer()
        // Drops a pending retry so that it cannot rebuild a player after the screen is gone.
        retryHandler?.removeCallbacksAndMessages(null)
    }

    private fun preparePlayer() {
        // Only the building waits for a missing player; the prepare below runs for an existing
        // one too, so error recovery and the controller's retry re-prepare it.
        if (player == null) {
            val playerIntent = this.getIntent()
            val uri: Uri = contentUri!!
            // Stops with a toast when the platform forbids cleartext HTTP for this URI.
            if (!Util.checkCleartextTrafficPermitted(MediaItem.fromUri(uri))) {
                ToastUtils.showToast(getString(R.string.error_cleartext_not_permitted))
                return
            }
            // Returns without building while the storage permission is being requested.
            if (Util.maybeRequestReadExternalStoragePermission( /* activity= */this, uri)) {
                return
            }
            var drmSessionManager: DefaultDrmSessionManager? = null
            var drmErrorResourceId = R.string.error_drm_unknown
            // DRM is set up only when a scheme is named in the intent; the error message becomes
            // more precise as each step fails.
            if (playerIntent.hasExtra(DRM_SCHEME_EXTRA) || playerIntent.hasExtra(
                    DRM_SCHEME_UUID_EXTRA
                )
            ) {
                drmErrorResourceId = R.string.error_drm_unsupported_scheme
                val drmLicenseUrl = playerIntent.getStringExtra(DRM_LICENSE_URL_EXTRA)
                val drmKeyRequestProperties = playerIntent.getStringArrayExtra(
                    DRM_KEY_REQUEST_PROPERTIES_EXTRA
                )
                val multiSession = playerIntent.getBooleanExtra(DRM_MULTI_SESSION_EXTRA, false)
                // Below API 18 the framework offers no MediaDrm, so DRM content cannot play.
                if (Util.SDK_INT < 18) {
                    drmErrorResourceId = R.string.error_drm_not_supported
                } else {
                    try {
                        // The "drm_scheme" extra takes priority over "drm_scheme_uuid";
                        // Util.getDrmUuid accepts a known scheme name or a UUID string and gives
                        // null when it matches neither.
                        val drmSchemeExtra: String? =
                            if (playerIntent.hasExtra(DRM_SCHEME_EXTRA)) DRM_SCHEME_EXTRA else DRM_SCHEME_UUID_EXTRA
                        val drmSchemeUuid = Util.getDrmUuid(
                            playerIntent.getStringExtra(
                                drmSchemeExtra
                            )
                        )
                        if (drmSchemeUuid != null) {
                            drmSessionManager = createDrmSession(
                                drmSchemeUuid,
                                drmLicenseUrl ?: "",
                                drmKeyRequestProperties,
                                multiSession
                            )
                        }
                    } catch (e: UnsupportedDrmException) {
                        drmErrorResourceId =
                            if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
                                R.string.error_drm_unsupported_scheme
                            else
                                R.string.error_drm_unknown
                    }
                }
                // When DRM was requested but no manager was made, the screen closes with the
                // chosen error.
                if (drmSessionManager == null) {
                    ToastUtils.showToast(getString(drmErrorResourceId))
                    finish()
                    return
                }
            }
            val trackSelectionFactory: ExoTrackSelection.Factory
            // Missing or "default" gives adaptive selection, "random" gives random selection, and
            // any other value closes the screen.
            val abrAlgorithm = playerIntent.getStringExtra(ABR_ALGORITHM_EXTRA)
            if (abrAlgorithm == null || ABR_ALGORITHM_DEFAULT == abrAlgorithm) {
                trackSelectionFactory = AdaptiveTrackSelection.Factory()
            } else if (ABR_ALGORITHM_RANDOM == abrAlgorithm) {
                trackSelectionFactory = RandomTrackSelection.Factory()
            } else {
                ToastUtils.showToast(getString(R.string.error_unrecognized_abr_algorithm))
                finish()
                return
            }
            val renderersFactory =
                DefaultRenderersFactory( /* context= */this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            trackSelector = DefaultTrackSelector(trackSelectionFactory)
            trackSelector!!.parameters = trackSelectorParameters!!
            lastTrackGroups = null
            player =
                SimpleExoPlayer.Builder( /* context= */this, renderersFactory)
                    .setTrackSelector(trackSelector!!)
                    .build()


            player?.addListener(PlayerEventListener())
            // Playback starts as soon as the player is ready; autoPlay is not applied here.
            player?.setPlayWhenReady(true)
            player?.addAnalyticsListener(EventLogger(trackSelector))
            findViewById<PlayerView?>(R.id.playerView)?.player = player

            // Lets the controller's retry action call preparePlayback, which runs preparePlayer
            // again.
            findViewById<PlayerView?>(R.id.playerView)?.setPlaybackPreparer(this)
            // One URI with an empty extension override, so the content type is inferred from the
            // URI's own path.
            val uris = arrayOfNulls<Uri>(1)
            val extensions = arrayOfNulls<String>(1)
            for (i in 0 until 1) {
                uris[i] = uri
                extensions[i] =
                    ""
            }
            mediaSource = buildMediaSource(uris[0]!!, extensions[0], drmSessionManager)
        }
        // After clearStartPosition resumeWindow is INDEX_UNSET, so no seek is made and prepare
        // resets the position; after a release it is a real window, so the player seeks to window
        // and position first and keeps them.
        val haveStartPosition = resumeWindow != C.INDEX_UNSET
        if (haveStartPosition) {
            player?.seekTo(resumeWindow, resumePosition)
        }
        // resetState is false, so the player's other state is kept on a re-prepare.
        player?.prepare(mediaSource!!, !haveStartPosition, false)
    }

    /**
     * Builds a DRM session manager whose license requests go to licenseUrl over the application's
     * HTTP data source factory.
     */
    private fun createDrmSession(
        uuid: UUID,
        licenseUrl: String,
        keyRequestPropertiesArray: Array<String>?,
        multiSession: Boolean
    ): DefaultDrmSessionManager {
        val httpDataSourceFactory =
            DemoApplication.getInstance(this).getHttpDataSourceFactory()
        val drmCallback = HttpMediaDrmCallback(licenseUrl, httpDataSourceFactory)
        if (keyRequestPropertiesArray != null) {
            var i = 0
            // The properties array holds name/value pairs: ["A", "1", "B", "2"] sets A=1 and B=2,
            // and an odd last entry such as in ["A", "1", "B"] is skipped.
            while (i < keyRequestPropertiesArray.size - 1) {
                drmCallback.setKeyRequestProperty(
                    keyRequestPropertiesArray[i],
                    keyRequestPropertiesArray[i + 1]
                )
                i += 2
            }
        }
        // Any earlier MediaDrm is freed before a new one replaces the field.
        releaseMediaDrm()
        mediaDrm = FrameworkMediaDrm.newInstance(uuid)
        return DefaultDrmSessionManager(uuid, mediaDrm!!, drmCallback,  /* optionalKeyRequestParameters= */
            null,
            multiSession
        )
    }

    /**
     * Picks the source type from the URI's extension (.mpd for DASH, .m3u8 for HLS, .ism for
     * SmoothStreaming, anything else progressive) and attaches the DRM manager, which may be null.
     */
    private fun buildMediaSource(uri: Uri, overrideExtension: String?, drmSessionManager: DefaultDrmSessionManager?): MediaSource {
        val type = Util.inferContentType(uri, overrideExtension)
        val mediaSource: MediaSource = when (type) {
            C.TYPE_DASH -> {
                DashMediaSource.Factory(
                    this.dataSourceFactory!!
                )
                    .setDrmSessionManager(drmSessionManager)
                    .setManifestParser(
                        FilteringManifestParser(DashManifestParser(), getOfflineStreamKeys(uri))
                    )
                    .createMediaSource(uri)
            }

            C.TYPE_SS -> {
                SsMediaSource.Factory(
                    this.dataSourceFactory!!
                )
                    .setDrmSessionManager(drmSessionManager)
                    .setManifestParser(
                        FilteringManifestParser(SsManifestParser(), getOfflineStreamKeys(uri))
                    )
                    .createMediaSource(uri)
            }

            C.TYPE_HLS -> {
                HlsMediaSource.Factory(
                    this.dataSourceFactory!!
                )
                    .setDrmSessionManager(drmSessionManager)
                    .setPlaylistParserFactory(FilteringHlsPlaylistParserFactory(DefaultHlsPlaylistParserFactory(), getOfflineStreamKeys(uri)))
                    .createMediaSource(uri)
            }

            C.TYPE_OTHER -> {
                ProgressiveMediaSource.Factory(this.dataSourceFactory!!).setDrmSessionManager(drmSessionManager).createMediaSource(uri)
            }

            else -> {
                throw IllegalStateException("Unsupported type: $type")
            }
        }
        return mediaSource
    }

    /**
     * Reads the stream keys of a download of this URI from the application's download tracker,
     * which must not be null.
     */
    private fun getOfflineStreamKeys(uri: Uri): List<StreamKey> {
        return DemoApplication.getInstance(
            this
        ).getDownloadTracker()!!
            .getOfflineStreamKeys(uri)
    }

    /**
     * Takes fresh snapshots of the selector parameters and position before writing them, so the
     * bundle reflects the player as it is now.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveTrackSelectorParameters()
        savePlayerState()
        outState.putParcelable(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters)
        outState.putBoolean(KEY_AUTO_PLAY, autoPlay)
        outState.putInt(KEY_WINDOW, resumeWindow)
        outState.putLong(KEY_POSITION, resumePosition)

    }

    /**
     * Brings the controller up each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        if (findViewById<PlayerView>(R.id.playerView) != null) {
            findViewById<PlayerView?>(R.id.playerView)?.showController()
        }
    }

    /**
     * Reacts to player events: track support toasts, the spinner, restoring the position and
     * recovery from errors.
     */
    private inner class PlayerEventListener : Player.EventListener {
        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {
            // Compared by identity, so the toasts fire once for each new track group array.
            if (trackGroups !== lastTrackGroups) {
                val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS
                    ) {
                        ToastUtils.showToast(getString(R.string.error_unsupported_video))
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS
                    ) {
                        ToastUtils.showToast(getString(R.string.error_unsupported_audio))
                    }
                }
                lastTrackGroups = trackGroups
            }
        }

        override fun onLoadingChanged(isLoading: Boolean) {
        }

        /**
         * Keeps the resume fields current while the player holds an error.
         */
        override fun onPositionDiscontinuity(reason: Int) {
            if (player != null && player?.playerError != null) {
                savePlayerState()
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_ENDED -> {
                    // The end of a live stream is treated like a dropped connection and retried;
                    // other streams move on through the next button.
                    if (streamModel?.streamType == "live") {
                        savePlayerState()
                        retryPlayback()
                    } else {
                        controllerVisible = true
                        savePlayerState()
                        getNextButton()?.performClick()
                    }
                }

                Player.STATE_READY -> {
                    // Reaching READY ends a run of failures, so the retry count starts again from
                    // 0.
                    retryCount = 0
                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    progressBar?.visibility = View.GONE

                    try {
                        // Runs only after a rebuild: seekPending is raised in releasePlayer and
                        // cleared here. A release at 65000 ms rebuilds, reaches READY, then jumps
                        // back to 65000 ms; a first or restored start keeps its own position.
                        if (player != null && seekPending) {
                            seekPending = false
                            player?.seekTo(savedPosition.toLong())
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                Player.STATE_BUFFERING -> {
                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    progressBar?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Behind-live-window errors restart at the live edge, FFmpeg decoder errors show a hint
         * and re-prepare, and all other errors go through the delayed retry.
         */
        override fun onPlayerError(e: ExoPlaybackException) {
            if (isPlaybackFailed()) {
                // Do not retry if playback has failed
            } else {
                if (isBehindLiveWindow(e)) {
                    clearStartPosition()
                } else {
                    // The decoder error is recognised by its class name appearing in the
                    // exception's string form.
                    if (e.toString()
                            .contains("com.google.android.exoplayer2.ext.ffmpeg.FfmpegDecoderException")
                    ) {
                        ToastUtils.showToast("Audio track issue found. Please change the audio track to none.")
                    } else {
                        savePlayerState()
                        retryPlayback()
                        return
                    }
                }

                // The existing player is prepared again with the same media source.
                preparePlayer()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // A visible controller is hidden; a hidden one is shown and pause is clicked.
        togglePlaybackFromPause()
        // The toggle only hides a visible controller, so playback is paused here as well.
        player?.playWhenReady = false
        if (player != null) {
            // Stored so a later rebuild can return to the same place.
            savedPosition = ViewUtils.toInt(player?.currentPosition ?: 0L)
        }
    }

    fun setRetryCount(count: Int) {
        retryCount = count
    }

    fun getRetryCount(): Int {
        return retryCount
    }

    /**
     * Read by both retry paths; while it is false, failures keep scheduling retries up to
     * maxRetries.
     */
    fun isPlaybackFailed(): Boolean {
        return playbackFailed
    }

    fun getNextButton(): ImageButton? {
        return nextButton
    }

    // PlaybackPreparer implementation
    override fun preparePlayback() {
        preparePlayer()
    }

    companion object {

        private val cookieManager = CookieManager()
        /**
         * Walks the cause chain of a source error; errors of any other type are never treated as
         * behind the live window.
         */
        private fun isBehindLiveWindow(e: ExoPlaybackException): Boolean {
            if (e.type != ExoPlaybackException.TYPE_SOURCE) {
                return false
            }
            var cause: Throwable? = e.sourceException
            while (cause != null) {
                if (cause is BehindLiveWindowException) {
                    return true
                }
                cause = cause.cause
            }
            return false
        }


        /**
         * Bundle keys shared by onSaveInstanceState and onCreate.
         */
        private const val KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters"
        private const val KEY_WINDOW = "window"
        private const val KEY_POSITION = "position"
        private const val KEY_AUTO_PLAY = "auto_play"
        /**
         * Intent extras read by preparePlayer for DRM and track selection.
         */
        private const val DRM_SCHEME_EXTRA = "drm_scheme"
        private const val DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid"
        private const val DRM_LICENSE_URL_EXTRA = "drm_license_url"
        private const val DRM_KEY_REQUEST_PROPERTIES_EXTRA = "drm_key_request_properties"
        private const val DRM_MULTI_SESSION_EXTRA = "drm_multi_session"
        private const val ABR_ALGORITHM_EXTRA = "abr_algorithm"
        private const val ABR_ALGORITHM_DEFAULT = "default"
        private const val ABR_ALGORITHM_RANDOM = "random"
        /**
         * The order must match the labels in cycleAspectRatio and the index stored in AppConfig.
         */
        private val RESIZE_MODES =
            intArrayOf(
                AspectRatioFrameLayout.RESIZE_MODE_FIT,
                AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
                AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
                AspectRatioFrameLayout.RESIZE_MODE_FILL,
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            )

        init {
            // Cookies are kept only from the server that sent them.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }
    }
}
