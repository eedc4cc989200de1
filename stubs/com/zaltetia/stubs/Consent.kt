// Stand-in for the system's screen-capture consent: the dialog behind
// MediaProjectionManager.createScreenCaptureIntent(). Allow gives what a phone gives, RESULT_OK and
// an Intent carrying the projection's binder, so the app's own getMediaProjection(code, data)
// returns a working MediaProjection; deny gives RESULT_CANCELED and no data. Stopping the
// projection (the app, or the system revoking it) reaches the app's MediaProjection.Callback.
// Audio stands in for the audio service's side of playback capture: the audio policy that
// AudioRecord.Builder registers for the projection is registered, as the system does (a shadow,
// set for every run in src/test/resources/robolectric.properties).
package com.zaltetia.stubs

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.media.AudioManager
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Bundle
import android.os.PermissionEnforcer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

object Consent {
    const val EXTRA = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION"

    /** The last projection handed out. */
    @Volatile var last: Projection? = null

    /** The dialog's answer as onActivityResult gets it: result code and data. */
    fun answer(allow: Boolean): Pair<Int, Intent?> {
        if (!allow) return Activity.RESULT_CANCELED to null
        val p = Projection().also { last = it }
        return Activity.RESULT_OK to Intent().putExtras(Bundle().apply { putBinder(EXTRA, p.asBinder()) })
    }

    /** Answers the consent [a] asked for with startActivityForResult. */
    fun answer(a: Activity, allow: Boolean) {
        val asked = shadowOf(a).nextStartedActivityForResult ?: error("no consent was asked for")
        val (code, data) = answer(allow)
        shadowOf(a).receiveResult(asked.intent, code, data)
    }

    /** The system's grant for one capture session: audio may be captured until it is stopped. */
    class Projection : IMediaProjection.Stub(object : PermissionEnforcer() {}) {
        @Volatile var callback: IMediaProjectionCallback? = null
        @Volatile var stopped = false
        override fun start(cb: IMediaProjectionCallback) { callback = cb }
        override fun stop() { if (!stopped) { stopped = true; callback?.onStop() } }
        override fun canProjectAudio() = !stopped
        override fun canProjectVideo() = !stopped
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(cb: IMediaProjectionCallback) { callback = cb }
        override fun unregisterCallback(cb: IMediaProjectionCallback) { if (callback === cb) callback = null }
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(c: ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(id: Int) {}
        override fun isValid() = !stopped
        override fun notifyVirtualDisplayCreated(id: Int) {}
    }

    /** Registers playback-capture policies with the phone's audio manager, keeping Robolectric's rest. */
    @Implements(AudioManager::class)
    class Audio : ShadowAudioManager() {
        companion object {
            private fun am() = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)

            @JvmStatic @Implementation
            fun registerAudioPolicyStatic(policy: AudioPolicy): Int = am().registerAudioPolicy(policy)

            @JvmStatic @Implementation
            fun unregisterAudioPolicyAsyncStatic(policy: AudioPolicy) = am().unregisterAudioPolicy(policy)
        }
    }
}
