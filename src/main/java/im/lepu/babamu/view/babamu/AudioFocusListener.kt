/*
 * Singleton audio-focus listener that takes no action on any focus change.
 */
package im.lepu.babamu.view.babamu

import android.media.AudioManager

object AudioFocusListener : AudioManager.OnAudioFocusChangeListener {

    override fun onAudioFocusChange(focusChange: Int) {}
}
