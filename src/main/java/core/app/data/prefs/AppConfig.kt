/*
 * Stores the player's resize mode index in the "app_config" preferences file, the same file
 * app.account.data.AppConfig reads.
 */
package core.app.data.prefs

import android.content.Context
import android.content.SharedPreferences
import com.zenvizo.xtreamproiptv.player.DemoApplication

/** The player's settings, kept in SharedPreferences. */
object AppConfig {
    private const val KEY_ASPECT_RATIO_INDEX = "aspect_ratio_index"

    private val prefs: SharedPreferences
        get() = DemoApplication.appContext.getSharedPreferences("app_config", Context.MODE_PRIVATE)

    /** The index of the player's last resize mode; 0 (fit) when none was chosen. */
    fun getAspectRatioIndex(): Int = prefs.getInt(KEY_ASPECT_RATIO_INDEX, 0)

    fun setAspectRatioIndex(index: Int) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        prefs.edit().putInt(KEY_ASPECT_RATIO_INDEX, index).apply()
    }
}
