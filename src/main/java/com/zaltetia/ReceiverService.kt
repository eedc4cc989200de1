/*
 * Runs the listening side of a local-network audio stream. onStartCommand promotes the service to
 * the foreground and starts two threads: a once-a-second upkeep thread, and a high-priority
 * receive thread that reads UDP packets on port 5004 and plays them through one AudioTrack. Both
 * threads talk to the rest of the app only through StreamStats fields. Upkeep and media-button
 * paths repost the media session and notification on the main thread through refreshMedia.
 * onDestroy clears running and closes the socket, which ends both loops.
 */
package com.zaltetia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList

/** Listens for the host and plays what it streams. */
class ReceiverService : Service() {
    /**
     * Main-thread handler; the upkeep thread uses it so that refreshMedia always runs on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Written by onDestroy and the receive thread's cleanup, and polled by both worker threads, so
     * it is volatile.
     */
    @Volatile private var running = false
    /**
     * Kept as a field so onDestroy can close the socket from another thread. That unblocks
     * receive() with an IOException, and the loop then exits because running is false.
     */
    @Volatile private var sock: DatagramSocket? = null
    private var wifi: WifiLocks? = null
    private var session: MediaSession? = null
    /**
     * The mediaSignature value at the last refreshMedia call. The upkeep thread compares against
     * it to decide whether a repost is needed.
     */
    @Volatile private var mediaSig = ""

    companion object {
        /**
         * The instance whose threads currently own StreamStats. Cleanup and onDestroy reset shared
         * state only while it still points at them, so a newer instance is left alone.
         */
        @Volatile private var current: ReceiverService? = null

        /**
         * Notification actions send these back to onStartCommand as intent actions.
         */
        const val ACTION_PREV = "prev_rx"
        const val ACTION_NEXT = "next_rx"
        const val ACTION_TOGGLE = "toggle_rx"
        const val ACTION_STOP = "stop_rx"

        // How far past the target latency the queue may grow before packets are dropped.
        const val CATCH_UP_MARGIN_MS = 40L

        // Packet kinds in the header's codec field.
        private const val CODEC_PCM = 0
        private const val CODEC_OPUS = 1
        private const val CODEC_META = 2
        private const val CODEC_ART = 3
        private const val CODEC_NUDGE = 4
        private const val CODEC_MSG = 5
        /**
         * Sync packets carry playback position and metadata only, with no audio payload.
         */
        private const val CODEC_SYNC = 6
        private const val CODEC_BUZZ = 7
    }
    override fun onBind(i: Intent?): IBinder? = null

    /**
     * Media actions are handled first and return without starting anything. Only an intent with no
     * matching action starts listening.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> { stopSelf(); return START_NOT_STICKY }
            ACTION_PREV -> { remote("PREV"); return START_NOT_STICKY }
            ACTION_TOGGLE -> {
                StreamStats.rxPaused = !StreamStats.rxPaused
                refreshMedia(); return START_NOT_STICKY
            }
            ACTION_NEXT -> { remote("NEXT"); return START_NOT_STICKY }
        }
        // Guards against starting a second pair of threads when the service is started again while
        // already listening.
        if (running) return START_NOT_STICKY
        StreamStats.recvErr = ""
        StreamStats.rxRaw = 0; StreamStats.rxLastLen = 0; StreamStats.rxBytes = 0
        StreamStats.recvStartMs = 0L; StreamStats.recvWasConnected = false
        StreamStats.hostName = ""; StreamStats.hostBadge = ""; StreamStats.hostAllowsControl = false
        StreamStats.songKnown = false; StreamStats.songTitle = ""; StreamStats.songArtist = ""
        StreamStats.songArt = null; StreamStats.songArtId = 0
        StreamStats.dropped = 0; StreamStats.underruns = 0; StreamStats.lost = 0
        StreamStats.rxPaused = false
        // The session must exist before the first notification() call, so that the notification's
        // MediaStyle can carry its token.
        setupSession()
        try {
            // Notification id 2 is the same id refreshMedia uses later, so reposts replace this
            // card in place. From API 29 the media-playback foreground type is passed as well.
            if (Build.VERSION.SDK_INT >= 29) startForeground(2, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            else startForeground(2, notification())
        } catch (e: Exception) {
            StreamStats.recvErr = "notify: ${e.javaClass.simpleName} ${e.message ?: ""}"
            stopSelf(); return START_NOT_STICKY
        }
        // These are set only after startForeground succeeds. If it fails, no threads start and the
        // error is left in recvErr.
        running = true
        current = this
        StreamStats.recvRunning = true
        StreamStats.rxSync = false
        // Held until onDestroy releases it.
        wifi = WifiLocks(this, "rx").also { it.acquire() }
        SyncFollower.start(this)

        // Upkeep thread; n counts one-second ticks. It also ends on interrupt, and it closes its
        // own socket on exit.
        Thread {
            var s: DatagramSocket? = null
            var n = 0
            while (running) {
                try {
                    // Fresh broadcast socket every ~10s.
                    if (s == null || n % 10 == 0) {
                        try { s?.close() } catch (e: Exception) {}
                        // Each socket error sets s to null, so the next tick builds a new socket
                        // with broadcast enabled.
                        s = DatagramSocket().apply { broadcast = true }
                    }

                    StreamStats.btOn = bluetoothOn()
                    // Posts only when the signature differs. Steady state therefore never reposts
                    // an identical card.
                    if (mediaSignature() != mediaSig) main.post { refreshMedia() }
                    if (StreamStats.visible) Discovery.announceOnce(s)
                    // Connected: every ~2s tell the sender we're still listening.
                    if (n % 2 == 0 && StreamStats.recvConnected && StreamStats.senderIp.isNotEmpty())
                        Control.alive(StreamStats.senderIp)
                } catch (e: Exception) { try { s?.close() } catch (ex: Exception) {}; s = null }
                n++
                try { Thread.sleep(1000) } catch (ie: InterruptedException) { break }
            }
            try { s?.close() } catch (e: Exception) {}
        }.start()
        // Receive thread. Any Throwable that escapes receiveLoop is recorded in recvErr, but only
        // if the service was still meant to be running.
        Thread { try { receiveLoop() } catch (t: Throwable) {
            if (running) StreamStats.recvErr = "${t.javaClass.simpleName} ${t.message ?: ""}"
        } finally {
            // Captured before running is cleared. It tells an unexpected end (crash or fatal
            // error) apart from a stop that onDestroy already started.
            val wasRunning = running
            running = false
            // A later instance may already have replaced current. Shared flags are cleared only if
            // this instance still owns them.
            if (current === this) { current = null; StreamStats.recvRunning = false
                StreamStats.recvConnected = false; StreamStats.recvLevel = 0f
                java.util.Arrays.fill(StreamStats.recvBands, 0f) }
            if (wasRunning) stopSelf()  // crash/drop → stop, don't sit dead
        } }.apply { priority = Thread.MAX_PRIORITY; start() }
        return START_NOT_STICKY
    }

    /**
     * Any failure reading the setting, for example a missing key, reports Bluetooth as off.
     */
    private fun bluetoothOn(): Boolean = try {
        Settings.Global.getInt(contentResolver, "bluetooth_on", 0) != 0 } catch (e: Exception) { false }

    /**
     * Owns the AudioTrack and the socket for the whole session. Each datagram has a 12-byte
     * big-endian header: int sequence, an unused int, short codec, unsigned short payload length.
     * Control packets update StreamStats and loop. Audio packets are checked against the sequence,
     * Opus packets are decoded, and the result is queued through play.
     */
    private fun receiveLoop() {

        // Bytes are 4 per stereo 16-bit frame. With rxBufMs = 100 the floor is (100+80) * 48 * 4 =
        // 34560 bytes, unless the platform minimum is larger.
        var buf = AudioTrack.getMinBufferSize(48000,
            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        // Room for the chosen latency plus 80 ms.
        buf = maxOf(buf, (StreamStats.rxBufMs + 80) * 48000 / 1000 * 4)
        // The output format is fixed at 48 kHz stereo 16-bit. Every write, decode and latency
        // calculation below assumes this format.
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(48000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .setBufferSizeInBytes(buf)
            .build()

        // State shared by resetStream, play and the loop. framesWritten counts stereo frames
        // handed to the track since the last flush.
        var playing = false
        var framesWritten = 0L
        var playStartMs = 0L
        // expectedSeq is the next sequence number due (last accepted + 1), or -1 when there is
        // none yet. seqMiss counts consecutive packets that arrived behind it.
        var expectedSeq = -1
        var seqMiss = 0

        // Drop whatever is queued and start the stream over.
        fun resetStream(decoder: OpusDecoder) {
            // The track is paused before flushing because flush only affects a stopped or paused
            // track. Nothing is flushed if nothing was ever written.
            if (playing) track.pause()
            if (playing || framesWritten > 0) track.flush()
            playing = false; framesWritten = 0; expectedSeq = -1; seqMiss = 0
            try { decoder.resetState() } catch (e: Exception) {}
            StreamStats.recvConnected = false; StreamStats.rxSync = false
            StreamStats.recvLevel = 0f; java.util.Arrays.fill(StreamStats.recvBands, 0f)
            StreamStats.kbps = 0; StreamStats.packetsPerSec = 0; StreamStats.latencyMs = 0
        }

        // Queues PCM without blocking and starts playback once enough audio is buffered. The
        // caller reuses bytes, so every call must finish with the data before returning.
        fun play(bytes: ByteArray, offset: Int, byteLen: Int, rate: Int) {
            track.setVolume(StreamStats.volume)
            // The first second after play() is exempt from dropping. This lets the head position
            // settle before the buffered amount is trusted.
            if (playing && SystemClock.elapsedRealtime() - playStartMs > 1000) {
                // Once playing has settled, drop the packet while more than the
                // target latency (plus CATCH_UP_MARGIN_MS) is still queued.
                val head = track.playbackHeadPosition.toLong() and 0xFFFFFFFFL
                // The head is masked to an unsigned 32-bit value so a wrapped position is not read
                // as negative.
                if (head > 0) {
                    // Example: framesWritten 14400 and head 9600 give (4800 * 1000) / 48000 = 100
                    // ms queued. With rxBufMs 40 the limit is 80, so this packet is dropped.
                    val buffered = (framesWritten - head) * 1000 / rate
                    if (buffered > StreamStats.rxBufMs + CATCH_UP_MARGIN_MS) { StreamStats.dropped++; return }
                }
            }
            // Non-blocking, so a full track never stalls the receive thread. Only whole frames
            // count toward framesWritten.
            val written = track.write(bytes, offset, byteLen, AudioTrack.WRITE_NON_BLOCKING)
            if (written > 0) framesWritten += written / 4
            // A short write loses the remainder of the packet, and that loss is counted as a drop.
            if (written < byteLen) StreamStats.dropped++
            // Stay paused until rxBufMs of stereo frames are queued.
            if (!playing && framesWritten * 1000 / rate >= StreamStats.rxBufMs) {
                // With rxBufMs 100, play starts once 4800 frames are queued, which is five 20 ms
                // Opus packets.
                track.play(); playing = true; playStartMs = SystemClock.elapsedRealtime()
            }
        }
        try {
            // openSocket sets a 1 s receive timeout. With no traffic for a second, the loop resets
            // the stream below.
            var s = openSocket(); sock = s
            // One packet object and its 8192-byte array are reused for every receive. The length
            // is restored before each call because receive shrinks it to the last datagram's size.
            val dgram = DatagramPacket(ByteArray(8192), 8192)
            val decoder = OpusDecoder(48000, 2)
            val fft = Spectrum()
            // Sized for one 20 ms stereo frame. opusOut is exactly twice as large, so one frame
            // fits as bytes: 960 * 2 shorts = 3840 bytes.
            val pcm = ShortArray(1920)  // 960/channel = up to 20ms (48kHz)
            val opusOut = ByteArray(3840) // pcm as little-endian bytes
            // The sender we're locked to, and when it last sent anything.
            var lockedIp = ""; var lastRx = 0L
            // Rate counters. They are folded into kbps and packets per second every 500 ms or
            // more.
            var statMark = SystemClock.elapsedRealtime(); var statBytes = 0; var statPkts = 0

            while (running) {
                dgram.length = 8192
                // A quiet second drops the queued audio and marks the receiver disconnected. The
                // next audio packet then starts fresh with a full prebuffer.
                try { s.receive(dgram) } catch (e: SocketTimeoutException) {
                    resetStream(decoder); continue
                } catch (e: IOException) {
                    // If the stream was stopped, the socket was closed on purpose, so the loop
                    // ends here.
                    if (!running) break
                    resetStream(decoder)
                    try { s.close() } catch (ce: Exception) {}
                    var ns: DatagramSocket? = null
                    // Rebinds every 500 ms until it succeeds or the service stops. Exceptions from
                    // failed binds are swallowed so the loop keeps retrying.
                    while (running && ns == null) try {
                        Thread.sleep(500); ns = openSocket()
                    } catch (ie: Exception) {}
                    if (ns != null) { s = ns; sock = ns }
                    continue
                }
                // Every datagram is counted, including ones rejected below.
                StreamStats.rxRaw++; StreamStats.rxLastLen = dgram.length
                StreamStats.rxBytes += dgram.length

                // Anything shorter than the 12-byte header is ignored.
                if (dgram.length < 12) continue
                val header = ByteBuffer.wrap(dgram.data, 0, dgram.length)
                // The second int is read only to advance past it.
                val sSeq = header.int; header.int
                val codec = header.short.toInt()
                var offset = 12
                // The length is treated as unsigned, up to 65535. A payload that claims more than
                // the datagram holds is discarded.
                val byteLen = header.short.toInt() and 0xFFFF
                if (byteLen <= 0 || offset + byteLen > dgram.length) continue
                // A packet without a source address is skipped.
                val ip = dgram.address?.hostAddress ?: continue
                val now = SystemClock.elapsedRealtime()
                // lockedIp holds whichever device spoke first. StreamStats.senderIp
                // is set only by audio or sync packets.
                if (ip != lockedIp) {
                    // A packet from another device must not steal the stream:
                    // switch only once the current sender has been quiet for 3s.
                    if (lockedIp.isNotEmpty() && now - lastRx < 3000L) continue
                    // When the sender really switches, the old stream and its art and DM are
                    // cleared, so nothing from the previous host carries over.
                    if (lockedIp.isNotEmpty()) { resetStream(decoder); StreamStats.songArt = null
                        StreamStats.songArtId = 0; StreamStats.dmText = "" }
                    lockedIp = ip
                }
                // Every packet from the locked sender, control packets included, keeps the lock
                // alive.
                lastRx = now
                when (codec) {
                    // Countdown from the host: whole seconds as text.
                    CODEC_BUZZ -> {
                        // Example: payload "3" sets countAt to now + 3000. Values outside 1..10,
                        // or text that does not parse, are ignored.
                        val secs = String(dgram.data, offset, byteLen).trim().toIntOrNull() ?: 0
                        // An empty StreamStats.senderIp (no audio or sync yet) accepts the packet
                        // from any source.
                        if (secs in 1..10 && (StreamStats.senderIp.isEmpty() || ip == StreamStats.senderIp)) {
                            StreamStats.countAt = secs * 1000L + now
                            Control.buzz(this)
                        }
                        continue
                    }
                    // A nudge only counts from the sender you're keyed to, at most every 1.5s.
                    CODEC_NUDGE -> {
                        if ((StreamStats.senderIp.isEmpty() || ip == StreamStats.senderIp) &&
                            now - StreamStats.nudgeAt > 1500L) {
                            // Payload is "name\nflare". A missing or blank name falls back to
                            // "Your friend".
                            val parts = String(dgram.data, offset, byteLen).split("\n")
                            StreamStats.nudgeFrom = parts.getOrElse(0) { "" }.ifBlank { "Your friend" }
                            StreamStats.nudgeFlare = parts.getOrElse(1) { "" }
                            StreamStats.nudgeAt = now   // shown from when it ARRIVES
                            Control.buzz(this)
                        }
                        continue
                    }
                    // Direct message: again only from the sender you're keyed to, at most every 1s.
                    CODEC_MSG -> {
                        if ((StreamStats.senderIp.isEmpty() || ip == StreamStats.senderIp) &&
                            now - StreamStats.dmAt > 1000L) {
                            // The limit of 3 keeps any newlines inside the message text in the
                            // third part. The message is kept only if cleanMsg leaves something.
                            val parts = String(dgram.data, offset, byteLen).split("\n", limit = 3)
                            val m = Control.cleanMsg(parts.getOrElse(2) { "" })
                            if (m.isNotEmpty()) {
                                StreamStats.dmFrom = parts.getOrElse(0) { "" }.ifBlank { "Your friend" }
                                StreamStats.dmFlare = parts.getOrElse(1) { "" }
                                StreamStats.dmText = m
                                StreamStats.dmAt = now   // shown from when it ARRIVES
                                Control.buzz(this)
                            }
                        }
                        continue
                    }
                    // Album art: a 4-byte id followed by the image; decoded only when the id changes.
                    CODEC_ART -> {
                        if (byteLen > 4) {
                            // The id is read big-endian from the first 4 payload bytes. The image
                            // bytes follow.
                            val id = ByteBuffer.wrap(dgram.data, offset, 4).int
                            if (id != StreamStats.songArtId) {
                                // A corrupt/garbled image must never take down
                                // the receive thread the stream runs on.
                                val bmp = try {
                                    BitmapFactory.decodeByteArray(dgram.data, offset + 4, byteLen - 4)
                                } catch (e: Exception) { null }
                                // A failed decode leaves the previous art and id in place, so a
                                // later packet with the same id is tried again.
                                if (bmp != null) { StreamStats.songArt = bmp; StreamStats.songArtId = id }
                            }
                        }
                        continue
                    }
                    // Host name + song metadata + play flag.
                    CODEC_META -> {
                        // Lines are name, badge, control flag, title, artist, playing flag and art
                        // flag. A song counts as known only when all seven are present.
                        val p = String(dgram.data, offset, byteLen).split("\n")
                        StreamStats.hostName = p.getOrElse(0) { "" }
                        StreamStats.hostBadge = p.getOrElse(1) { "" }
                        StreamStats.hostAllowsControl = p.getOrElse(2) { "0" } == "1"
                        StreamStats.songKnown = p.size >= 7
                        StreamStats.songTitle = p.getOrElse(3) { "" }
                        StreamStats.songArtist = p.getOrElse(4) { "" }
                        StreamStats.hostPlaying = p.getOrElse(5) { "0" } == "1"
                        // An art flag of zero, or one that does not parse, clears the art so the
                        // card does not show a stale image.
                        if (p.getOrElse(6) { "0" }.toIntOrNull() ?: 0 == 0) {
                            StreamStats.songArt = null; StreamStats.songArtId = 0
                        }
                        continue
                    }
                    // Host is in sync mode: position and metadata, no audio.
                    CODEC_SYNC -> {
                        val p = String(dgram.data, offset, byteLen).split("\n")
                        if (p.size >= 9) {
                            StreamStats.hostName = p[0]
                            StreamStats.hostBadge = p[1]
                            StreamStats.hostAllowsControl = p[2] == "1"
                            StreamStats.songTitle = p[3]
                            StreamStats.songArtist = p[4]
                            StreamStats.songKnown = p[3].isNotEmpty() || p[4].isNotEmpty()
                            StreamStats.hostPlaying = p[5] == "1"
                            StreamStats.syncPosMs = p[6].toLongOrNull() ?: 0L
                            StreamStats.syncDurMs = p[7].toLongOrNull() ?: 0L
                            StreamStats.syncAtMs = now   // RECEIVER clock: no cross-device epoch assumption
                            StreamStats.syncHostPkg = p.getOrElse(9) { "" }
                            StreamStats.syncHostApp = p.getOrElse(10) { "" }
                            StreamStats.syncMediaId = p.getOrElse(11) { "" }
                            StreamStats.syncHostAd = p.getOrElse(12) { "" } == "1"
                            if (p[8].toIntOrNull() ?: 0 == 0) {
                                StreamStats.songArt = null; StreamStats.songArtId = 0
                            }
                            // Stop any streamed audio when sync mode begins.
                            if (!StreamStats.rxSync) { resetStream(decoder); StreamStats.rxSync = true }
                            // Sync packets mark the receiver connected just as audio does, but the
                            // codec shown is "Sync".
                            StreamStats.senderIp = ip; StreamStats.recvConnected = true; StreamStats.recvWasConnected = true; StreamStats.recvCodec = "Sync"
                            if (StreamStats.recvStartMs == 0L) StreamStats.recvStartMs = now
                        }
                        continue
                    }
                    CODEC_PCM, CODEC_OPUS -> {}
                    else -> continue   // unknown codec: skip, don't play noise
                }
                // A PCM payload must be whole stereo 16-bit frames of 4 bytes each. Otherwise it
                // is skipped.
                if (codec == CODEC_PCM && byteLen % 4 != 0) continue

                // Example: expected 10 and a packet arrives with 7, so it is late or a duplicate
                // and is skipped. After 50 such packets in a row, the expected number is cleared
                // and the new sequence is taken.
                if (expectedSeq >= 0 && sSeq < expectedSeq) {
                    if (++seqMiss < 50) continue
                    expectedSeq = -1   // sender restarted its sequence: accept the new one
                }
                seqMiss = 0
                // Example: expected 10 and a packet arrives with 13, so gap is 3 and three packets
                // count as lost. With no expectation yet, gap is 0.
                val gap = if (expectedSeq >= 0 && sSeq > expectedSeq) sSeq - expectedSeq else 0
                if (gap > 0) StreamStats.lost += gap
                // The expected sequence advances before decoding, so a packet whose decode fails
                // still moves it forward.
                expectedSeq = sSeq + 1; StreamStats.senderIp = ip; StreamStats.rxSync = false; StreamStats.recvConnected = true; StreamStats.recvWasConnected = true
                if (StreamStats.recvStartMs == 0L) StreamStats.recvStartMs = SystemClock.elapsedRealtime()

                // Decode Opus; raw PCM passes through untouched.
                var bytes: ByteArray = dgram.data
                var len = byteLen
                // Opus output is written into opusOut, and offset is moved to 0 to match. PCM is
                // played straight from the datagram buffer at offset 12.
                if (codec == CODEC_OPUS) {
                    // Conceal up to 3 lost packets before decoding this one.
                    if (gap in 1..3 && !StreamStats.rxPaused) {
                        // Concealment reuses the length of the last decoded packet. The 1..960
                        // bound keeps it within the pcm array, and gaps larger than 3 get no
                        // concealment.
                        val frameSize = decoder.lastPacketDuration
                        if (frameSize in 1..960) try {
                            for (i in 0 until gap) {
                                // A null input asks the decoder to synthesize a concealment frame.
                                val n = decoder.decode(null, 0, 0, pcm, 0, frameSize, false)
                                if (n > 0) play(opusOut, 0, toBytes(opusOut, pcm, n), 48000)
                            }
                        } catch (e: Exception) {}
                    }
                    try {
                        // A packet that fails to decode is skipped whole.
                        len = toBytes(opusOut, pcm, decoder.decode(dgram.data, offset, byteLen, pcm, 0, 960, false))
                    } catch (e: Exception) { continue }
                    bytes = opusOut; offset = 0
                }
                StreamStats.recvCodec = if (codec == CODEC_OPUS) "Opus" else "PCM"

                // While paused, packets are still received and sequenced but discarded. Whatever
                // was queued is flushed, so resuming starts again from an empty buffer.
                if (StreamStats.rxPaused) {
                    if (playing) track.pause()
                    if (playing || framesWritten > 0) track.flush()
                    playing = false; framesWritten = 0
                    StreamStats.recvLevel = 0f; java.util.Arrays.fill(StreamStats.recvBands, 0f)
                    StreamStats.latencyMs = 0
                    continue
                }
                // Level and bands are computed from the decoded PCM before it is queued.
                StreamStats.recvLevel = StreamStats.peak(bytes, offset, len)
                fft.analyze(bytes, offset, len, StreamStats.recvBands)
                if (StreamStats.recvLevel > 0.004f) StreamStats.lastAudioMs = SystemClock.elapsedRealtime()
                play(bytes, offset, len, 48000)

                // Read after each write so StreamStats follows the track's own counter.
                StreamStats.underruns = track.underrunCount
                statPkts++; statBytes += dgram.length
                val statNow = SystemClock.elapsedRealtime()
                val elapsed = statNow - statMark
                if (elapsed >= 500) {
                    // Bytes times 8 divided by milliseconds gives kbit/s. Example: 60000 bytes
                    // over 500 ms is 960.
                    StreamStats.kbps = (statBytes * 8L / elapsed).toInt()
                    StreamStats.packetsPerSec = (statPkts * 1000L / elapsed).toInt()
                    statMark = statNow; statBytes = 0; statPkts = 0
                }
                // Latency is the audio written but not yet played. It is clamped at 0, for example
                // after a flush.
                val played = (track.playbackHeadPosition.toLong() and 0xFFFFFFFFL)
                StreamStats.latencyMs = ((framesWritten - played) * 1000 / 48000).toInt().coerceAtLeast(0)
            }
        } catch (e: Exception) { if (running) { Log.e("ZalteTia", "receiver failed", e); StreamStats.recvErr = "${e.javaClass.simpleName} ${e.message ?: ""}" } }
        finally {
            // Both the track and the socket are freed whether the loop ended normally or by
            // exception.
            try { track.release() } catch (e: Exception) {}
            try { sock?.close() } catch (e: Exception) {}
        }
    }


    /**
     * SO_REUSEADDR is set before bind so a rebind right after a close can take the port. The
     * receive buffer is 256 KiB, and a 1 s timeout drives the idle reset. If setup fails, the
     * socket is closed before the exception propagates.
     */
    private fun openSocket(): DatagramSocket {
        val s = DatagramSocket(null)
        try {
            s.reuseAddress = true; s.receiveBufferSize = 1 shl 18; s.soTimeout = 1000
            s.bind(InetSocketAddress(5004))
            return s
        } catch (e: Exception) { try { s.close() } catch (ce: Exception) {}; throw e }
    }

    private fun toBytes(out: ByteArray, pcm: ShortArray, samples: Int): Int {
        // samples is per channel, so samples * 2 interleaved shorts are written little-endian. The
        // return value is the byte count: 960 gives 3840.
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, 0, samples * 2)
        return samples * 4
    }

    /** Route a media-button command to the host if control is allowed. */
    private fun remote(cmd: String) {
        // Commands are sent only when the host said control is allowed and a sender is known.
        val dst = StreamStats.senderIp
        if (StreamStats.hostAllowsControl && dst.isNotEmpty()) Control.send(dst, cmd)
    }

    // ---- Media session ----

    private fun setupSession() {
        // Called on every fresh start, but creates the session only once per service instance.
        if (session != null) return
        session = MediaSession(this, "ZalteTia").apply {
            setCallback(object : MediaSession.Callback() {
                // Play and pause only flip the local rxPaused flag. Skip commands go to the host
                // through remote.
                override fun onPlay() { StreamStats.rxPaused = false; refreshMedia() }
                override fun onPause() { StreamStats.rxPaused = true; refreshMedia() }
                override fun onSkipToNext() = remote("NEXT")
                override fun onSkipToPrevious() = remote("PREV")
            })
            isActive = true
        }
    }

    // Everything the media surfaces depend on: until the host changes
    // something, we don't wake ourselves to repost an identical card.
    private fun mediaSignature() = listOf(
        StreamStats.songTitle, StreamStats.songArtist, StreamStats.hostName,
        StreamStats.songArtId, StreamStats.rxPaused, StreamStats.hostAllowsControl,
        StreamStats.recvConnected, StreamStats.rxSync).joinToString("|")

    /**
     * Falls back from song title to host name to "ZalteTia".
     */
    private fun songTitleOr() =
        StreamStats.songTitle.ifBlank { StreamStats.hostName.ifBlank { "ZalteTia" } }

    /** Media cards read like a player: artist, falling back to the host's name. */
    private fun songSubtitle() = when {
        // Example: artist "A" and host "H" give "A · from H". A title with no artist gives "from
        // H". With nothing known the card says "Listening together".
        !StreamStats.recvConnected -> "Waiting for the host…"
        StreamStats.rxSync -> "Sync mode" +
            (if (StreamStats.hostName.isNotBlank()) " with ${StreamStats.hostName}" else "") +
            " · plays in your own app"
        StreamStats.songArtist.isNotBlank() && StreamStats.hostName.isNotBlank() ->
            "${StreamStats.songArtist} · from ${StreamStats.hostName}"
        StreamStats.songArtist.isNotBlank() -> StreamStats.songArtist
        StreamStats.songTitle.isNotBlank() && StreamStats.hostName.isNotBlank() ->
            "from ${StreamStats.hostName}"
        else -> "Listening together"
    }

    /**
     * Runs on the main thread, either from the upkeep thread's post or from media controls.
     * Recording the signature first stops the upkeep thread from posting the same refresh again.
     */
    private fun refreshMedia() {
        mediaSig = mediaSignature()
        val s = session ?: return
        // The session is inactive in sync mode.
        s.isActive = !StreamStats.rxSync
        // The play state and skip actions are taken from StreamStats at call time.
        val paused = StreamStats.rxPaused
        // Skip actions are advertised only when the host allows control, which matches the buttons
        // notification() builds.
        val actions = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_PLAY_PAUSE or
            (if (StreamStats.hostAllowsControl) (PlaybackState.ACTION_SKIP_TO_NEXT or
                PlaybackState.ACTION_SKIP_TO_PREVIOUS) else 0L)
        // Until audio or sync arrives, the session reports buffering rather than playing.
        val state = when {
            !StreamStats.recvConnected -> PlaybackState.STATE_BUFFERING
            paused -> PlaybackState.STATE_PAUSED
            else -> PlaybackState.STATE_PLAYING
        }
        s.setPlaybackState(PlaybackState.Builder()
            .setActions(actions).setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f).build())
        val meta = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, songTitleOr())
            .putString(MediaMetadata.METADATA_KEY_ARTIST, songSubtitle())
        // Art is added only if a bitmap has been received.
        StreamStats.songArt?.let { meta.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it) }
        s.setMetadata(meta.build())
        // Refresh the notification (play/pause icon + control visibility).
        try { getSystemService(NotificationManager::class.java).notify(2, notification()) }
        catch (e: Exception) {}
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes an existing PendingIntent that matches. Each action also has
     * its own request code.
     */
    private fun serviceIntent(action: String, code: Int) = PendingIntent.getService(
        this, code, Intent(this, ReceiverService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Rebuilt on every refresh from current StreamStats. The channel is registered before building
     * because the builder refers to the "ml" channel id.
     */
    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("ml", "ZalteTia", NotificationManager.IMPORTANCE_LOW))
        val paused = StreamStats.rxPaused
        val canCtrl = StreamStats.hostAllowsControl
        // Tapping the card brings the existing main activity forward rather than stacking a new
        // one.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE)
        val b = Notification.Builder(this, "ml")
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(songTitleOr()).setContentText(songSubtitle())
            .setContentIntent(open).setOngoing(true)
            .setOnlyAlertOnce(true)   // media re-posts mutate in place: never buzz
            .setVisibility(Notification.VISIBILITY_PUBLIC)
        StreamStats.songArt?.let { b.setLargeIcon(it) }
        // Holds indices into the action list. With control allowed the order is previous,
        // play/pause, next, so play/pause sits at index 1; without control it is the only action,
        // at index 0.
        val compact = ArrayList<Int>()
        if (canCtrl) {
            b.addAction(Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_media_previous),
                "Previous", serviceIntent(ACTION_PREV, 11)).build())
        }
        b.addAction(Notification.Action.Builder(
            Icon.createWithResource(this, if (paused) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause),
            if (paused) "Play" else "Pause", serviceIntent(ACTION_TOGGLE, 10)).build())
        // Only play/pause shows in the compact view.
        compact.add(if (canCtrl) 1 else 0)
        if (canCtrl) {
            b.addAction(Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_media_next),
                "Next", serviceIntent(ACTION_NEXT, 12)).build())
        }
        // Linking the session token lets the system treat this as the session's media card.
        val style = Notification.MediaStyle()
            .setShowActionsInCompactView(*compact.toIntArray())
        session?.let { style.setMediaSession(it.sessionToken) }
        b.setStyle(style)
        return b.build()
    }

    override fun onDestroy() {
        // Cleared first so both worker loops stop at their next check.
        running = false
        // A goodbye is sent only if this instance still owns the stream and a sender is known.
        if (current === this && StreamStats.senderIp.isNotEmpty()) Control.bye(StreamStats.senderIp)
        // Don't carry a DM over to the next session.
        StreamStats.dmText = ""
        // Sync following is stopped only by the owning instance, so a replacement's follower keeps
        // running.
        if (current === this) { SyncFollower.stop(); StreamStats.rxSync = false }
        try { session?.release() } catch (e: Exception) {}
        session = null
        // Closing the socket wakes a receive() that is blocked, so the receive thread can see
        // running is false and exit.
        try { sock?.close() } catch (e: Exception) {}
        wifi?.release(); wifi = null
        super.onDestroy()
    }
}
