package com.zenvizo.xtreamproiptv.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.hls.HlsManifest
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.latinoplaychile.net_direct.R
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class ExternalVideoPlayerActivityTest {
    private val files = ConcurrentHashMap<String, (Int) -> ByteArray>()
    private val hits = ConcurrentHashMap<String, Int>()
    private val opened = ArrayList<ActivityController<ExternalVideoPlayerActivity>>()
    private lateinit var server: HttpServer

    @Before
    fun serve() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = files[ex.requestURI.path]?.invoke(hits.merge(ex.requestURI.path, 1, Int::plus)!!)
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        // 60 s of A-law audio, which no decoder here plays: the player runs on its own clock.
        fun le(v: Int, size: Int) = ByteArray(size) { (v shr (8 * it)).toByte() }
        files["/dir/film.wav"] = { "RIFF".toByteArray() + le(60_036, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(6, 2) +
            le(1, 2) + le(1000, 4) + le(1000, 4) + le(1, 2) + le(8, 2) + "data".toByteArray() + le(60_000, 4) + ByteArray(60_000) }
    }

    @After
    fun close() {
        opened.forEach { it.pause().stop().destroy() }
        server.stop(0)
    }

    private fun url(path: String) = Uri.parse("http://127.0.0.1:${server.address.port}$path")
    private fun view(path: String) = Intent(Intent.ACTION_VIEW).setDataAndType(url(path), "video/*")
    private fun start(intent: Intent, state: Bundle? = null) = Robolectric.buildActivity(ExternalVideoPlayerActivity::class.java, intent)
        .run { if (state == null) setup() else setup(state) }.also { opened.add(it) }
    private fun open(intent: Intent) = start(intent).get()
    private fun player(a: ExternalVideoPlayerActivity) = a.findViewById<PlayerView>(R.id.playerView).player as SimpleExoPlayer
    private fun ready(vararg a: ExternalVideoPlayerActivity) = a.all { player(it).playbackState == Player.STATE_READY }
    private fun text(a: ExternalVideoPlayerActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: ExternalVideoPlayerActivity, id: Int) = a.findViewById<View>(id).performClick()

    // The playback thread runs on Robolectric's clock: advance it in small steps that leave the
    // loader threads real time, for ms or until done.
    private fun run(ms: Long, done: () -> Boolean = { false }) {
        for (t in 0 until ms step 50) {
            if (done()) return
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    @Test
    fun viewLinkIsTitledByFileNameAndPlayedByItsType() {
        files["/dir/v.m3u8"] = { "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\ns.aac\n#EXT-X-ENDLIST\n".toByteArray() }
        files["/dir/v.mpd"] = { ("<MPD mediaPresentationDuration=\"PT2S\"><Period><AdaptationSet mimeType=\"audio/mp4\">" +
            "<Representation><BaseURL>a.mp4</BaseURL></Representation></AdaptationSet></Period></MPD>").toByteArray() }
        files["/dir/v.ism/Manifest"] = { ("<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"2\"><StreamIndex " +
            "Type=\"audio\" Url=\"q\"><QualityLevel Bitrate=\"1\" FourCC=\"AACL\" SamplingRate=\"1\" Channels=\"1\"/>" +
            "<c d=\"2\"/></StreamIndex></SmoothStreamingMedia>").toByteArray() }
        for ((path, title, manifest) in listOf(Triple("/dir/v.m3u8", "v.m3u8", HlsManifest::class.java),
            Triple("/dir/v.mpd", "v.mpd", DashManifest::class.java), Triple("/dir/v.ism/Manifest", "Manifest", SsManifest::class.java),
            Triple("/dir/film.wav", "film.wav", null))) {
            val a = open(view(path))
            assertEquals(title, text(a, R.id.exo_title))
            run(5000) { player(a).currentManifest != null || ready(a) }
            assertEquals(manifest, player(a).currentManifest?.javaClass)
        }
    }

    @Test
    fun sharedVideoFileAndTimeshiftUrlPlay() {
        val shared = open(Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, url("/dir/film.wav")))
        val timeshift = open(Intent("timeshift").setType("video/*").putExtra("url", url("/dir/film.wav").toString()))
        assertFalse(shared.isFinishing || timeshift.isFinishing)
        run(5000) { ready(shared, timeshift) }
        assertTrue(ready(shared, timeshift))
    }

    @Test
    fun otherIntentsAreRefusedAndClose() {
        for (intent in listOf(Intent(), Intent(Intent.ACTION_VIEW).setType("video/*"), Intent(Intent.ACTION_EDIT).setType("video/*"),
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, url("/dir/film.wav")),
            Intent("timeshift").setType("video/*"))) {
            val a = open(intent)
            assertEquals("file not supported", ShadowToast.getTextOfLatestToast())
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun unknownDrmSchemeAndAbrAlgorithmClose() {
        for ((extra, error) in listOf("drm_scheme" to R.string.error_drm_unsupported_scheme,
            "abr_algorithm" to R.string.error_unrecognized_abr_algorithm)) {
            val a = open(view("/dir/film.wav").putExtra(extra, "bogus"))
            assertEquals(a.getString(error), ShadowToast.getTextOfLatestToast())
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun seekPressesAddUpAndSeekOnce() {
        val a = open(view("/dir/film.wav"))
        run(5000) { ready(a) }
        var seeks = 0
        player(a).addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks++
            }
        })
        val from = player(a).currentPosition
        // A key press goes through the same button as a click.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))
        click(a, R.id.exo_ffwdd)
        click(a, R.id.exo_reww)
        assertEquals("+10s", text(a, R.id.tv_seek_overlay))
        run(950)
        assertEquals(0, seeks)
        run(100)
        assertEquals(1, seeks)
        assertTrue(player(a).currentPosition in from + 10_000..from + 12_000)
        assertFalse(a.findViewById<View>(R.id.ll_seek_overlay).isShown)
    }

    @Test
    fun onePlayPausePressTogglesOnce() {
        val a = open(view("/dir/film.wav"))
        run(5000) { ready(a) }
        a.findViewById<PlayerView>(R.id.playerView).hideController()
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { a.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) }
        assertFalse(player(a).playWhenReady)
    }

    @Test
    fun leavingTheForegroundPausesWithTheControllerShown() {
        val controller = start(view("/dir/film.wav"))
        run(5000) { ready(controller.get()) }
        assertTrue(controller.get().findViewById<PlayerView>(R.id.playerView).isControllerVisible)
        controller.pause()
        assertFalse(player(controller.get()).playWhenReady)
        controller.resume()
    }

    @Test
    fun aspectRatioCyclesAndIsRemembered() {
        val a = open(view("/dir/film.wav"))
        click(a, R.id.btn_aspect_ratio)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, a.findViewById<PlayerView>(R.id.playerView).resizeMode)
        assertEquals("Fixed width", text(a, R.id.app_aspect_ratio_text))
        run(3000)
        assertFalse(a.findViewById<View>(R.id.ll_aspect_ratio).isShown)
        val b = open(view("/dir/film.wav"))
        val labels = (1..4).map { click(b, R.id.btn_aspect_ratio); text(b, R.id.app_aspect_ratio_text) }
        assertEquals(listOf("Fixed height", "Fill", "Zoom", "Fit"), labels)
    }

    @Test
    fun trackButtonListsRenderersWithTracksAndOpensOne() {
        val a = open(view("/dir/film.wav"))
        run(5000) { ready(a) }
        assertEquals(a.getString(R.string.error_unsupported_audio), ShadowToast.getTextOfLatestToast())
        click(a, R.id.btn_player_tracker)
        run(100)
        val list = (a.supportFragmentManager.findFragmentByTag("ChooseMediaTrackFragment") as DialogFragment).dialog as AlertDialog
        assertEquals(listOf("Audio"), (0 until list.listView.adapter.count).map { list.listView.adapter.getItem(it) })
        list.listView.performItemClick(null, 0, 0)
        run(100)
        assertTrue(ShadowDialog.getLatestDialog().let { it !== list && it.isShowing })
    }

    @Test
    fun failingLinkIsRetriedFiveTimesThenShowsTheError() {
        files["/dir/bad.mp4"] = { "not a video".toByteArray() }
        val a = open(view("/dir/bad.mp4"))
        run(60_000) { a.findViewById<View>(R.id.app_video_status).isShown }
        assertEquals(a.getString(R.string.playback_error_message), text(a, R.id.app_video_status_text))
        assertEquals(6, hits["/dir/bad.mp4"])
        assertEquals(5, ShadowToast.shownToastCount())
        assertEquals("${a.getString(R.string.play_back_error)} (5/5 )", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun behindLiveWindowReprepares() {
        // A live playlist whose window moves past the loaded segment after the first fetch.
        // Segments are bare ID3 tags with the HLS timestamp (0) of packed audio.
        val frame = "PRIV".toByteArray() + byteArrayOf(0, 0, 0, 53, 0, 0) + "com.apple.streaming.transportStreamTimestamp".toByteArray()
        files["/live/s0.aac"] = { "ID3".toByteArray() + byteArrayOf(4, 0, 0, 0, 0, 0, 63) + frame + ByteArray(9) }
        files["/live/s100.aac"] = files["/live/s0.aac"]!!
        files["/live/index.m3u8"] = { n -> (if (n == 1) 0 else 100).let {
            "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$it\n#EXTINF:2.0,\ns$it.aac\n".toByteArray() } }
        val a = open(view("/live/index.m3u8"))
        val first = player(a)
        run(6000) { hits["/live/s100.aac"] != null }
        assertEquals(1, hits["/live/s100.aac"])
        assertSame(first, player(a))
        assertEquals(null, first.playerError)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun savedStateKeepsPositionAndTrackChoices() {
        val controller = start(view("/dir/film.wav"))
        run(5000) { ready(controller.get()) }
        val selector = player(controller.get()).trackSelector as DefaultTrackSelector
        selector.parameters = selector.buildUponParameters().setPreferredAudioLanguage("de").build()
        player(controller.get()).seekTo(5000)
        val state = Bundle()
        controller.saveInstanceState(state)
        val restored = start(view("/dir/film.wav"), state).get()
        run(5000) { ready(restored) }
        assertTrue(ready(restored))
        assertTrue(player(restored).currentPosition in 5000L..7000L)
        assertEquals(selector.parameters, (player(restored).trackSelector as DefaultTrackSelector).parameters)
    }
}
