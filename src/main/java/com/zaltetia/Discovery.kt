package com.zaltetia

import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Finds listeners on the local network. A visible listener announces its id, name and flare once a
 * second (ReceiverService's upkeep calls [announceOnce]); while the main screen shows, [start]
 * hears those announcements and keeps the room of nearby phones that hosts pick targets from.
 */
object Discovery {
    const val PORT = 5005
    private const val NAME_MAX = 24
    /** Listeners not heard for this long leave the room. */
    const val STALE_MS = 5000L

    /**
     * Where announcements go: the LAN broadcast address, or the address in the system property
     * zaltetia.broadcast (runs on one machine set it to 127.0.0.1).
     */
    @Volatile var broadcastAddress: String = System.getProperty("zaltetia.broadcast") ?: "255.255.255.255"

    class Peer(val ip: String, val id: String, val name: String, val flare: String, val heardAt: Long)

    private val peers = ConcurrentHashMap<String, Peer>()   // ip -> latest announcement
    @Volatile private var sock: DatagramSocket? = null

    /** Names and flares go into newline-separated bodies and '|'-separated strings. */
    fun clean(s: String) = s.replace("\n", "").replace("\r", "").replace("|", "").trim().take(NAME_MAX)

    fun announceOnce(s: DatagramSocket) {
        val body = ("MLHERE|" + clean(StreamStats.myId) + "|" + clean(StreamStats.myName) + "|" +
            clean(StreamStats.myBadge)).toByteArray(Charsets.UTF_8)
        s.send(DatagramPacket(body, body.size, InetAddress.getByName(broadcastAddress), PORT))
    }

    /** The nearby listeners heard lately, by name; older ones are dropped. */
    fun room(): List<Peer> {
        val now = SystemClock.elapsedRealtime()
        peers.values.removeIf { now - it.heardAt > STALE_MS }
        return peers.values.sortedBy { it.name.lowercase() }
    }

    /** Listen for announcements until [stop]. */
    fun start() {
        if (sock != null) return
        // A port already held (another phone on the same address) leaves this room empty.
        val s = try { DatagramSocket(PORT) } catch (_: Exception) { return }
        sock = s
        peers.clear()   // the room starts from what is heard now
        Thread {
            val p = DatagramPacket(ByteArray(512), 512)
            while (sock === s) try {
                p.length = 512
                s.receive(p)
                val f = String(p.data, 0, p.length, Charsets.UTF_8).split('|')
                if (f.size == 4 && f[0] == "MLHERE") {
                    val ip = p.address.hostAddress ?: continue
                    peers[ip] = Peer(ip, f[1], f[2], f[3], SystemClock.elapsedRealtime())
                }
            } catch (_: Exception) {}
        }.start()
    }

    fun stop() {
        val s = sock ?: return
        sock = null
        s.close()
    }
}
