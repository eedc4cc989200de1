package com.zaltetia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.text.Charsets

class CaptureService : Service() {

    private var job: Job? = null
    private var projection: MediaProjection? = null
    private var wifi: WifiLocks? = null

    @Volatile private var alive = false

    private val rate = 48000
    /**
     * 48000 / 50 = 960 samples per channel, * 4 bytes for two 16-bit channels = 3840 bytes.
     */
    private var frameBytes = rate / 50 * 4   // 20ms stereo at the default

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null || intent.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A stream that is already running just keeps going.
        if (job?.isActive == true) return START_NOT_STICKY
        val sync = intent.getBooleanExtra(EXTRA_SYNC, false)
        StreamStats.hostSync = sync
        val code = intent.getIntExtra(EXTRA_CODE, 0)
        // Sync mode never asks for capture: no data Intent, no MediaProjection.
        val data = if (sync) null
            else intent.getParcelableExtra<Intent>(EXTRA_DATA) ?: return START_NOT_STICKY
        val quality = intent.getIntExtra(EXTRA_QUALITY, 0)
        val frameMs = intent.getIntExtra(EXTRA_FRAME_MS, 20)
        // rate / 1000 is exactly 48, so 20 ms gives 960 samples per channel and 960 * 2 channels *
        // 2 bytes = 3840 bytes.
        val frameSamples = rate / 1000 * frameMs   // per channel
        frameBytes = frameSamples * 4

        // Sync mode does no capture, so it runs without the media projection type.
        try {
            if (sync && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else if (sync) {
                startForeground(1, buildNotification())
            } else {
                startForeground(
                    1, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
                )
            }
        } catch (e: Exception) {
            // If the service cannot go foreground, the error is shown and the start is abandoned.
            StreamStats.err = "notify: ${e.javaClass.simpleName} ${e.message ?: ""}"
            stopSelf()
            return START_NOT_STICKY
        }

        alive = true
        current = this  // set before the thread so a toggle-off is never missed
        wifi = WifiLocks(this, "tx").apply { acquire() }
        StreamStats.sent = 0
        StreamStats.txBytes = 0
        StreamStats.hostStartMs = SystemClock.elapsedRealtime()
        StreamStats.err = ""
        StreamStats.captureBlockedHint = ""
        silentSecs = 0
        StreamStats.hostRunning = true
        job = CoroutineScope(Dispatchers.IO).launch {
            // data is non-null here, because capture mode returned earlier without it.
            if (sync) syncLoop() else streamCapture(code, data!!, quality, frameSamples, frameMs)
        }
        return START_NOT_STICKY
    }

    private suspend fun streamCapture(
        code: Int, data: Intent, quality: Int, frameSamples: Int, frameMs: Int,
    ) {
        var rec: AudioRecord? = null
        var sock: DatagramSocket? = null
        try {
            val mpm = getSystemService(MediaProjectionManager::class.java)
            // Null when the capture consent was not given.
            projection = mpm.getMediaProjection(code, data)
                ?: throw IllegalStateException("screen capture permission was not granted")
            // The system stops the projection when it is revoked or taken over.
            projection!!.registerCallback(object : MediaProjection.Callback() {
                // Runs on the main looper. stopSelf leads to onDestroy, which cancels the job.
                override fun onStop() { stopSelf() }
            }, Handler(Looper.getMainLooper()))

            // Capture media, game and untagged playback.
            val cfg = AudioPlaybackCaptureConfiguration.Builder(projection!!)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()
            val fmt = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(rate)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build()
            rec = AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(cfg)
                .setAudioFormat(fmt)
                .setBufferSizeInBytes(frameBytes * 4)
                .build()
            // Lets onDestroy stop a read() that is blocked on the IO thread.
            recRef = rec

            // The first listener picks the network the socket is bound to.
            val target = InetAddress.getByName(
                StreamStats.targets.firstOrNull() ?: throw IllegalStateException("no listener selected")
            )
            // Resolved listener addresses
            val targetCache = HashMap<String, InetAddress>()
            var udp = DatagramSocket()
            sock = udp
            bindToMatchingNetwork(udp, target)
            startControlListener()
            NowPlaying.start(this)
            val pcm = ByteArray(frameBytes)

            // Level + spectrum feed for the host meters.
            val spectrum = Spectrum()

            // Pre-allocate the transmission buffer
            val packetSize = frameBytes + 12
            val sendBuf = ByteBuffer.allocate(packetSize)

            val enc = if (quality > 0) {
                OpusEncoder(rate, 2, OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY).apply {
                    bitrate = StreamStats.bitrateFor(quality)
                    complexity = 5
                }
            } else null
            // One short per 16-bit sample, both channels, so frameBytes / 2.
            val pcmShorts = ShortArray(frameBytes / 2)
            val opusBuf = ByteArray(1500)

            rec.startRecording()
            if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                StreamStats.err = "capture did not start"
                return
            }
            var n = 0
            var runPeak = 0f   // host level since the last 1/s hello
            while (coroutineContext.isActive) {
                var off = 0
                // read() may return less than asked, so this fills the whole frame before anything
                // is sent.
                while (off < frameBytes) {
                    if (!coroutineContext.isActive) return
                    val read = rec.read(pcm, off, frameBytes - off)
                    if (read < 0) {
                        StreamStats.err = "read error $read"
                        return
                    }
                    off += read
                }
                StreamStats.hostLevel = StreamStats.peak(pcm, 0, frameBytes)
                if (StreamStats.hostLevel > runPeak) runPeak = StreamStats.hostLevel
                spectrum.analyze(pcm, 0, frameBytes, StreamStats.hostBands)
                sendBuf.clear()
                sendBuf.putInt(n++)
                // Only the low 32 bits of the uptime clock are sent. The header fields are
                // big-endian, which is ByteBuffer's default order.
                sendBuf.putInt(SystemClock.elapsedRealtime().toInt())
                // PCM: codec 0, [len u16], raw bytes.
                // Opus: codec 1, [len u16], encoded bytes.
                if (enc == null) {
                    sendBuf.putShort(0)
                    // The length is read as u16 on the wire; 3840 bytes fits easily.
                    sendBuf.putShort(frameBytes.toShort())
                    sendBuf.put(pcm)
                } else {
                    // The recorder's 16-bit PCM is little-endian, so it must be read that way
                    // here; the header order above does not apply. pcmShorts holds interleaved
                    // left/right samples.
                    ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcmShorts)
                    // The encoder takes the per-channel sample count, not the total number of
                    // shorts.
                    val packedLen = enc.encode(pcmShorts, 0, frameSamples, opusBuf, 0, opusBuf.size)
                    sendBuf.putShort(1)
                    sendBuf.putShort(packedLen.toShort())
                    sendBuf.put(opusBuf, 0, packedLen)
                }
                // Takes one snapshot of the list. dropListener swaps in a new list from the
                // control thread, and sent and txBytes must match the list that was iterated.
                val targets = StreamStats.targets
                try {
                    for (ip in targets)
                        // The same buffer goes to every target. position() is the packet length.
                        udp.send(DatagramPacket(sendBuf.array(), sendBuf.position(),
                            targetCache.getOrPut(ip) { InetAddress.getByName(ip) }, 5004))
                } catch (_: IOException) {
                    // Sending failed: wait for a new socket, then carry on.
                    StreamStats.hostRetrying = true
                    // Every frame sent while no socket can be opened is dropped. n has already
                    // moved on, so listeners see a gap in the sequence. Frames already sent to
                    // earlier targets in this pass stay sent.
                    try { udp.close() } catch (_: Exception) {}
                    while (true) {
                        if (!coroutineContext.isActive) return
                        delay(500)
                        try {
                            val fresh = DatagramSocket()
                            bindToMatchingNetwork(fresh, target)
                            udp = fresh
                            sock = fresh
                            break
                        } catch (_: Exception) {}
                    }
                    // Skips the stats and the once-a-second work for the failed frame. The next
                    // read goes out on the new socket.
                    continue
                }
                if (StreamStats.hostRetrying) StreamStats.hostRetrying = false
                // sent counts broadcasts of the one read; txBytes counts copies on the wire
                if (targets.isNotEmpty()) StreamStats.sent++
                StreamStats.txBytes += targets.size.toLong() * sendBuf.position()
                // Runs about once a second, counted in frames: with frameMs 20 it fires when n is
                // 1, 51, 101 and so on. n has already been incremented here, so the first check
                // comes after the very first frame. If frameMs does not divide 1000 the period is
                // close to a second, not exact: 30 ms gives 33 frames, or 990 ms.
                if (n % (1000 / frameMs) == 1) {
                    for (ip in targets) sendHello(udp, targetCache.getOrPut(ip) { InetAddress.getByName(ip) })
                    checkBlocked(runPeak)
                    runPeak = 0f
                    if (!checkListeners()) return
                }
            }
        } catch (e: Exception) {
            // Cancellation from onDestroy makes read or send fail. Those failures are not reported
            // as stream errors.
            if (coroutineContext.isActive) {
                Log.e("ZalteTia", "stream failed", e)
                StreamStats.err = "${e.javaClass.simpleName} ${e.message ?: ""}"
            }
        } finally {
            releaseCapture(rec, sock)
        }
    }

    // Releases the recorder and socket, clears the host meters and stops the service.
    private fun releaseCapture(rec: AudioRecord?, sock: DatagramSocket?) {
        recRef = null
        try { rec?.stop() } catch (_: Exception) {}
        try { rec?.release() } catch (_: Exception) {}
        sock?.close()
        // Only the instance that still owns the host stats clears them, so a newer stream's meters
        // are left alone.
        if (current === this) {
            StreamStats.captureBlockedHint = ""
            StreamStats.hostRunning = false
            StreamStats.hostLevel = 0f
            StreamStats.hostBands.fill(0f)
        }
        // alive is false once onDestroy has run, so this does not stop the service a second time.
        if (alive) stopSelf()
    }

    // Sync mode sends no audio: 4 times a second it broadcasts the host's
    // profile and the local player's state and position.
    private suspend fun CoroutineScope.syncLoop() {
        var sock: DatagramSocket? = null
        try {
            val target = InetAddress.getByName(
                StreamStats.targets.firstOrNull() ?: throw IllegalStateException("no listener selected")
            )
            val targetCache = HashMap<String, InetAddress>()
            startControlListener()
            NowPlaying.start(this@CaptureService)

            // A failed send drops the socket; it is recreated and rebound
            // on the next pass.
            var tick = 0
            while (isActive) {
                // A failed create waits 500 ms and retries. The continue also skips the tick count
                // and the listener check.
                val out = sock ?: try {
                    DatagramSocket().also { bindToMatchingNetwork(it, target) }
                } catch (e: Exception) {
                    StreamStats.hostRetrying = true
                    delay(500); continue
                }
                sock = out
                val targets = StreamStats.targets
                try {
                    for (ip in targets) sendSync(out, targetCache.getOrPut(ip) { InetAddress.getByName(ip) }, offerArt = tick % 4 == 0)
                    if (StreamStats.hostRetrying) StreamStats.hostRetrying = false
                    if (targets.isNotEmpty()) StreamStats.sent++  // one per broadcast, not per copy
                } catch (e: IOException) {
                    StreamStats.hostRetrying = true
                    try { out.close() } catch (_: Exception) {}
                    sock = null
                }
                // Runs on tick 0, 4, 8 and so on; with the 250 ms delay that is once a second.
                if (tick % 4 == 0 && !checkListeners()) return
                tick++
                delay(250)
            }
        } catch (e: Exception) {
            if (isActive) {
                Log.e("ZalteTia", "sync failed", e)
                StreamStats.err = "${e.javaClass.simpleName} ${e.message ?: ""}"
            }
        } finally {
            try { sock?.close() } catch (_: Exception) {}
            if (current === this@CaptureService) StreamStats.hostRunning = false
            if (alive) stopSelf()
        }
    }

    // Routes the socket over the network whose IPv4 subnet holds the target.
    private fun bindToMatchingNetwork(sock: DatagramSocket, target: InetAddress) {
        try {
            val cm = getSystemService(ConnectivityManager::class.java)
            val want = target.address
            for (net in cm.allNetworks) {
                val lp = cm.getLinkProperties(net) ?: continue
                val onSubnet = lp.linkAddresses.any { la ->
                    val mine = la.address.address
                    // Only IPv4 on both sides. Prefixes outside 8..30 are skipped, so /31 and /32
                    // links never match.
                    mine.size == 4 && want.size == 4 && la.prefixLength in 8..30 &&
                        sameSubnet(mine, want, la.prefixLength)
                }
                if (onSubnet) {
                    // The first matching network wins. If none matches, or the lookup throws, the
                    // socket keeps the default route.
                    net.bindSocket(sock)
                    return
                }
            }
        } catch (e: Exception) {
            Log.w("ZalteTia", "bind skipped", e)
        }
    }

    // Listens on the control port for keep-alives, goodbyes, nudges, replies
    // and media keys from the current listeners.
    private fun startControlListener() {
        Thread {
            while (alive) {
                var s: DatagramSocket? = null
                try {
                    // Created unbound so reuseAddress can be set before bind. That lets a
                    // restarted listener take port 5006 while an old socket still holds it.
                    s = DatagramSocket(null)
                    s.reuseAddress = true
                    s.bind(InetSocketAddress(5006))
                    // The timeout lets the loop see alive go false within a second.
                    s.soTimeout = 1000
                    ctlSock = s
                    val p = DatagramPacket(ByteArray(256), 256)
                    while (alive) {
                        // receive() shrinks the length to the last packet's size, so it must be
                        // reset each time.
                        p.length = 256
                        try { s.receive(p) } catch (_: SocketTimeoutException) { continue }
                        val src = p.address?.hostAddress ?: continue
                        // Packets from addresses that are not current targets are ignored.
                        if (src !in StreamStats.targets) continue
                        val msg = String(p.data, 0, p.length, Charsets.UTF_8)
                        when {
                            msg == "MLALIVE" -> lastAlive[src] = SystemClock.elapsedRealtime()
                            msg == "MLBYE" -> dropListener(src)
                            msg.startsWith("MLNUDGE|") -> nudgedBack(msg)
                            msg.startsWith("MLMSG|") -> replied(src, msg)
                            // Any other text from a listener allowed to control is passed on as a
                            // media command; mediaKey ignores unknown ones.
                            StreamStats.canControl(src) -> mediaKey(msg)
                        }
                    }
                } catch (_: Exception) {
                } finally {
                    try { s?.close() } catch (_: Exception) {}
                }
                // After an error the socket is rebound after a one-second pause. An interrupt ends
                // the thread.
                if (alive) {
                    try { Thread.sleep(1000) } catch (_: InterruptedException) { return@Thread }
                }
            }
        }.start()
    }

    // Fields are newline-separated, so newlines inside a value become spaces. Each value is
    // capped at 80 chars.
    private fun clean(s: String) = s.replace("\n", " ").trim().take(80)

    private fun sendSync(sock: DatagramSocket, target: InetAddress, offerArt: Boolean) {
        val ad = NowPlaying.isAd
        // freeze the last real track while an ad plays, so an ad stops looking like a song
        if (!ad) {
            val pos = NowPlaying.positionMs()
            lastSong = listOf(
                clean(NowPlaying.title),
                clean(NowPlaying.artist),
                (if (pos < 0) 0L else pos).toString(),
                NowPlaying.durationMs.coerceAtLeast(0L).toString(),
                NowPlaying.artId.toString(),
                NowPlaying.mediaId.replace("\n", "").take(200),
            )
        }
        val song = lastSong
        // playing=0 during an ad, so listeners are not told the position is advancing
        val payload = listOf(
            Discovery.clean(StreamStats.myName), Discovery.clean(StreamStats.myBadge),
            if (StreamStats.canControl(target.hostAddress)) "1" else "0",
            song[0], song[1],
            if (NowPlaying.playing && !ad) "1" else "0",
            song[2], song[3], song[4],
            clean(NowPlaying.packageName), clean(NowPlaying.appLabel), song[5],
            if (ad) "1" else "0",
        ).joinToString("\n").toByteArray()
        val buf = ByteBuffer.allocate(12 + payload.size)
        // Type 6, with seq and time fields left at 0.
        buf.putInt(0); buf.putInt(0); buf.putShort(6); buf.putShort(payload.size.toShort())
        buf.put(payload)
        sock.send(DatagramPacket(buf.array(), buf.position(), target, 5004))
        StreamStats.txBytes += buf.position()
        // Art is offered to every target on every fourth round, about once a second; sendArt
        // decides whether it goes out.
        if (offerArt) sendArt(sock, target, force = true)
    }
    private var artSentId = 0
    // How many times the current art id has been offered to each listener.
    private val artRepeats = ConcurrentHashMap<String, Int>()
    private var lastSong = listOf("", "", "0", "0", "0", "")  // frozen across ads, see sendSync
    // When each listener last sent MLALIVE.
    private val lastAlive = ConcurrentHashMap<String, Long>()
    // When each target joined, so a listener that has not answered yet gets a grace period.
    private val addedAt = ConcurrentHashMap<String, Long>()
    private val JOIN_GRACE_MS = 30_000L  // grace before a new listener's first MLALIVE
    private val QUIET_MS = 15_000L        // listeners gone this long are dropped
    private val EMPTY_MS = 10_000L        // no listeners this long: stop the stream

    @Volatile private var ctlSock: DatagramSocket? = null   // closed by onDestroy

    @Volatile private var recRef: AudioRecord? = null    // stop()ed by onDestroy to unblock read()

    private var emptySince = 0L

    // Art goes out when the song is shared, or when forced. A new art id is
    // sent on the first three calls for each listener, then on every fifth.
    private fun sendArt(sock: DatagramSocket, target: InetAddress, force: Boolean = false) {
        if (!StreamStats.shareSong && !force) return
        val art = NowPlaying.art ?: return
        val id = NowPlaying.artId
        // A new art id restarts every listener's count. It is sent on calls 1, 2 and 3, then on
        // 5, 10, 15 and so on.
        if (id != artSentId) { artSentId = id; artRepeats.clear() }
        val n = (artRepeats[target.hostAddress] ?: 0) + 1
        artRepeats[target.hostAddress] = n
        if (n > 3 && n % 5 != 0) return
        val buf = ByteBuffer.allocate(12 + 4 + art.size)
        // Type 3; the length covers the 4-byte art id plus the image bytes.
        buf.putInt(0); buf.putInt(0); buf.putShort(3); buf.putShort((4 + art.size).toShort())
        buf.putInt(id); buf.put(art)
        sock.send(DatagramPacket(buf.array(), buf.position(), target, 5004))
    }

    // The host's profile, plus the song when it is being shared.
    private fun sendHello(sock: DatagramSocket, target: InetAddress) {
        try {
            val sendSong = StreamStats.shareSong && !NowPlaying.stopped &&
                (NowPlaying.title.isNotEmpty() || NowPlaying.artist.isNotEmpty())
            val body = buildString {
                // Control is per listener.
                append(Discovery.clean(StreamStats.myName)).append('\n')
                append(Discovery.clean(StreamStats.myBadge)).append('\n')
                append(if (StreamStats.canControl(target.hostAddress)) "1" else "0")
                if (sendSong) {
                    append('\n').append(clean(NowPlaying.title))
                    append('\n').append(clean(NowPlaying.artist))
                    append('\n').append(if (NowPlaying.playing) "1" else "0")
                    append('\n').append(NowPlaying.artId)
                }
            }.toByteArray()
            val buf = ByteBuffer.allocate(12 + body.size)
            // Type 2.
            buf.putInt(0); buf.putInt(0); buf.putShort(2); buf.putShort(body.size.toShort()); buf.put(body)
            sock.send(DatagramPacket(buf.array(), buf.position(), target, 5004))
            sendArt(sock, target)
        } catch (_: Exception) {}
    }

    private fun sameSubnet(a: ByteArray, b: ByteArray, prefix: Int): Boolean {
        var remaining = prefix
        var i = 0
        while (remaining > 0) {
            // Example for prefix 20: bytes 0 and 1 use 0xFF, byte 2 uses 0xF0, and byte 3 is never
            // compared. The and with mask also strips the sign extension from toInt().
            val mask = if (remaining >= 8) 0xFF else (0xFF shl (8 - remaining)) and 0xFF
            if ((a[i].toInt() and mask) != (b[i].toInt() and mask)) return false
            remaining -= 8
            i++
        }
        return true
    }

    private fun buildNotification(): Notification {
        // Creating a channel whose id already exists keeps its user settings, so this can run on
        // every rebuild.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("ml", "ZalteTia", NotificationManager.IMPORTANCE_LOW)
        )
        val sub = StreamStats.captureBlockedHint
        return Notification.Builder(this, "ml")
            .setContentTitle(if (sub.isNotEmpty()) "Your listeners hear silence" else "ZalteTia")
            .setContentText(sub.ifEmpty {
                if (StreamStats.hostSync) "Sync mode: sharing what you play, friends play it from their own app"
                else "Streaming system audio"
            })
            .setStyle(if (sub.isEmpty()) null
                else Notification.BigTextStyle().bigText(sub))
            .setOnlyAlertOnce(true)
            .setSmallIcon(android.R.drawable.ic_media_play).build()
    }

    // Forgets everything kept for a listener.
    private fun dropListener(ip: String) {
        // Assigns a new list instead of changing the old one in place, so loops holding the
        // previous list are not affected.
        synchronized(StreamStats) { StreamStats.targets = StreamStats.targets - ip }
        StreamStats.controlIps.remove(ip)
        StreamStats.awaitingReply.remove(ip)
        StreamStats.hostBubbles.remove(ip)
        lastAlive.remove(ip); addedAt.remove(ip); artRepeats.remove(ip)
    }

    // Drops listeners that went quiet. Returns false once there has been no
    // listener for EMPTY_MS, so the stream stops.
    private fun checkListeners(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val targetSet = StreamStats.targets.toSet()
        // Drops what is kept for addresses that are no longer targets.
        lastAlive.keys.retainAll(targetSet)
        addedAt.keys.retainAll(targetSet)
        artRepeats.keys.retainAll(targetSet)
        for (ip in targetSet) {
            // The first check after a target appears stamps its join time.
            val since = addedAt.getOrPut(ip) { now }
            val heard = lastAlive[ip]
            val last = heard ?: since
            // Example: a listener never heard from is dropped 30 s after joining. One that has
            // answered is dropped 15 s after its last MLALIVE.
            val grace = if (heard == null) JOIN_GRACE_MS else QUIET_MS
            if (now > last + grace) dropListener(ip)
        }
        if (StreamStats.targets.isNotEmpty()) { emptySince = 0; return true }
        // 0 means "not empty". This is called about once a second, so the stream ends after about
        // 10 s with no listeners.
        if (emptySince == 0L) emptySince = now
        if (now - emptySince < EMPTY_MS) return true
        StreamStats.hostNote = "Everyone stopped listening, so sharing has stopped."
        return false
    }

    private var silentSecs = 0

    // Counts seconds of near-silence while something is playing; after
    // BLOCKED_AFTER_S of it the host is told that capture looks blocked.
    private fun checkBlocked(peak: Float) {
        // The media session's state when it is tracked, the audio flag otherwise.
        val playing = if (NowPlaying.active) NowPlaying.playing
            else getSystemService(AudioManager::class.java).isMusicActive
        // One call per second, so the count is seconds. It resets as soon as a peak reaches 0.004
        // or playback stops.
        silentSecs = if (playing && peak < SILENT_PEAK) silentSecs + 1 else 0
        val hint = if (silentSecs >= BLOCKED_AFTER_S)
            StreamStats.blockedHintFor(NowPlaying.appLabel)
        else if (silentSecs == 0) "" else StreamStats.captureBlockedHint
        if (hint != StreamStats.captureBlockedHint) {
            StreamStats.captureBlockedHint = hint
            // Refresh the notification so it shows the hint.
            try {
                getSystemService(NotificationManager::class.java)
                    .notify(1, buildNotification())
            } catch (_: Exception) {}
        }
    }

    private val SILENT_PEAK = 0.004f

    private val BLOCKED_AFTER_S = 4

    private fun nudgedBack(msg: String) {
        val now = SystemClock.elapsedRealtime()
        // Ignore nudges within 1.5s of the last one.
        if (now - StreamStats.nudgeBackAt < 1500) return
        val parts = msg.split("|")
        StreamStats.nudgeBackFrom = parts.getOrElse(1) { "" }.ifBlank { "A listener" }
        StreamStats.nudgeBackFlare = parts.getOrElse(2) { "" }
        StreamStats.nudgeBackAt = now
        Control.buzz(this)
    }

    private fun replied(src: String, msg: String) {
        // With limit 4, any '|' inside the text is kept: MLMSG|a|b|text.
        val text = Control.cleanMsg(msg.split("|", limit = 4).getOrElse(3) { "" })
        if (text.isEmpty()) return
        // Only a reply to a message the host sent is shown.
        if (!StreamStats.awaitingReply.remove(src)) return
        StreamStats.hostBubbles[src] = StreamStats.Bubble(text, true, SystemClock.elapsedRealtime())
        Control.buzz(this)
    }

    private fun mediaKey(cmd: String) {
        // The media session handles the command first; otherwise a system
        // media key is sent.
        if (NowPlaying.control(cmd.trim())) return
        val code = when (cmd.trim()) {
            "MLCTL|PLAY" -> KeyEvent.KEYCODE_MEDIA_PLAY
            "MLCTL|PAUSE" -> KeyEvent.KEYCODE_MEDIA_PAUSE
            "MLCTL|NEXT" -> KeyEvent.KEYCODE_MEDIA_NEXT
            "MLCTL|PREV" -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
            else -> return
        }
        val am = getSystemService(AudioManager::class.java)
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        // A key press is a DOWN followed by an UP.
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Set first so the control thread exits and the loops' cleanup does not call stopSelf
        // again.
        alive = false
        StreamStats.hostBubbles.clear(); StreamStats.awaitingReply.clear()
        StreamStats.controlIps.clear()
        NowPlaying.stop()
        // Closing the socket wakes a receive() that is blocked.
        try { ctlSock?.close() } catch (_: Exception) {}
        wifi?.release()
        wifi = null
        job?.cancel()
        try { recRef?.stop() } catch (_: Exception) {}   // unblock read()
        try { projection?.stop() } catch (_: Exception) {}
        // Only the owning instance resets the shared stats.
        if (current === this) {
            current = null
            StreamStats.captureBlockedHint = ""
            StreamStats.hostRunning = false
            StreamStats.hostSync = false
            StreamStats.hostLevel = 0f
            StreamStats.hostBands.fill(0f)
        }
        Themes.applyIconWhenSafe(this)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_CODE = "code"
        const val EXTRA_DATA = "data"
        const val EXTRA_QUALITY = "quality"
        const val EXTRA_SYNC = "sync"
        const val EXTRA_FRAME_MS = "frame_ms"
        const val ACTION_STOP = "stop"

        // The instance that currently owns the host stats.
        @Volatile private var current: CaptureService? = null
    }
}
