/*
 * Builds the track menu for the current player. show checks that a player and mapped track info
 * exist and passes the DefaultTrackSelector into a new fragment. onCreateDialog lists the
 * renderers worth choosing from, and a pick hands that renderer index to ExoPlayer's
 * TrackSelectionDialogBuilder. The selector lives only in a field, never in the saved state.
 */
package com.zenvizo.xtreamproiptv.player

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder
import com.latinoplaychile.net_direct.R

/**
 * Lists the video, audio and text renderers of the playing stream; picking one opens ExoPlayer's
 * track selection dialog for it.
 */
class ChooseMediaTrackFragment : DialogFragment() {
    private var trackSelector: DefaultTrackSelector? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated fragment has lost the old player's selector: close it.
        if (trackSelector == null) {
            // With showsDialog false, onCreateDialog never runs without a selector. The state-loss
            // variant allows dismissing while state is being restored.
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val info = trackSelector?.currentMappedTrackInfo
        val renderers = ArrayList<Int>()
        val names = ArrayList<String>()
        // With no track info the range is empty, so the info!! below is never reached on null.
        for (i in 0 until (info?.rendererCount ?: 0)) {
            // Renderer types outside TITLES, and renderers with no track groups, get no row.
            // renderers and names stay parallel: if only renderers 0 and 2 qualify, row 1 opens
            // renderer 2.
            val title = TITLES[info!!.getRendererType(i)] ?: continue
            if (info.getTrackGroups(i).length > 0) {
                renderers.add(i)
                names.add(getString(title))
            }
        }
        return AlertDialog.Builder(context)
            .setTitle(R.string.tracks)
            .setItems(names.toTypedArray()) { _, which ->
                TrackSelectionDialogBuilder(context, names[which], trackSelector!!, renderers[which])
                    .build().show()
            }
            .create()
    }

    companion object {
        private val TITLES = mapOf(
            C.TRACK_TYPE_VIDEO to R.string.exo_track_selection_title_video,
            C.TRACK_TYPE_AUDIO to R.string.exo_track_selection_title_audio,
            C.TRACK_TYPE_TEXT to R.string.exo_track_selection_title_text
        )

        /** Shows the list when a player is playing a stream with tracks to choose from. */
        @JvmStatic
        fun show(activity: FragmentActivity, trackSelector: DefaultTrackSelector?, player: Player?) {
            if (player == null || trackSelector?.currentMappedTrackInfo == null) return
            ChooseMediaTrackFragment().apply { this.trackSelector = trackSelector }
                .show(activity.supportFragmentManager, "ChooseMediaTrackFragment")
        }
    }
}
