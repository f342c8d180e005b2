/*
 * Plays one short tip sound from the app's assets through a single-stream SoundPool held by this
 * singleton. playSound loads lazily whenever no sound id is stored, and loadSound registers the
 * asset under key 0. releaseSound frees the pool and clears the map, so the next playSound reloads
 * both.
 */
package im.lepu.babamu.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build

import java.io.IOException
import java.util.HashMap

/**
 * 音效管理
 */
object VoiceManager {
    /**
     * 音效池
     */
    private var sndPool: SoundPool? = null

    /**
     * 音效数组
     */
    private var soundPoolMap: HashMap<Int, Int> = HashMap()

    /**
     * 加载音效
     */
    fun loadSound(context: Context) {
        // API 21 and up builds the pool with music-stream attributes; older devices use the
        // deprecated constructor on the system stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sndPool = SoundPool.Builder().apply {
                setMaxStreams(1)
                setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build())
            }.build()
        } else {
            @Suppress("DEPRECATION") sndPool = SoundPool(1, AudioManager.STREAM_SYSTEM, 5)
        }
        try {
            soundPoolMap[0] = sndPool!!.load(context.assets.openFd("tip.wav"), 1)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * 播放短声
     */
    fun playSound(context: Context) {
        if (soundPoolMap.size == 0) {
            loadSound(context)
        }
        // If the asset failed to open, key 0 is absent, so nothing plays and the next call tries
        // loading again. SoundPool loads asynchronously, so a play issued right after loading may
        // be silent.
        if (soundPoolMap[0] != null) {
            val id = soundPoolMap[0] as Int
            // Full volume on both channels, priority 0, no loop, normal rate.
            sndPool!!.play(id, 1f, 1f, 0, 0, 1f)
        }
    }

    /**
     * 释放音效
     */
    fun releaseSound() {
        if (sndPool != null) {
            try {
                sndPool!!.release()
            } catch (ignored: Throwable) {
            }
            // The next playSound loads the sound into a new pool.
            sndPool = null
            soundPoolMap.clear()
        }
    }
}
