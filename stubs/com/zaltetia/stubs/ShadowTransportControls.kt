// Stand-in for the binder path from a MediaController's transport controls to the player's
// session: each command goes to the MusicApp whose session the controller was made for. Register
// in robolectric.properties, with the other stand-ins.
package com.zaltetia.stubs

import android.media.session.MediaController
import android.net.Uri
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(MediaController.TransportControls::class)
class ShadowTransportControls {
    @RealObject private lateinit var real: MediaController.TransportControls

    private fun send(f: MusicApp.() -> Unit) {
        MusicApp.of(ReflectionHelpers.getField(real, "this$0"))?.command(f)
    }

    @Implementation fun play() = send { play() }
    @Implementation fun pause() = send { pause() }
    @Implementation fun seekTo(pos: Long) = send { seekTo(pos) }
    @Implementation fun skipToNext() = send { next() }
    @Implementation fun skipToPrevious() = send { previous() }
    @Implementation fun playFromSearch(query: String?, extras: Bundle?) = send { playFromSearch(query ?: "", extras) }
    @Implementation fun playFromUri(uri: Uri, extras: Bundle?) = send { playFromUri(uri.toString()) }
}
