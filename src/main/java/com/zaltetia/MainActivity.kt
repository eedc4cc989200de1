package com.zaltetia

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.core.widget.doAfterTextChanged
import java.util.UUID
import androidx.compose.ui.unit.dp as cdp

/** The one screen: the living background behind a scroll of the logo and the app's sections. */
class MainActivity : ComponentActivity() {
    private lateinit var col: LinearLayout
    private var scroll: ScrollView? = null
    internal val main = Handler(Looper.getMainLooper())
    /** Each section's refresh; the tick runs them about 4 times a second. */
    internal val refreshers = ArrayList<() -> Unit>()
    /** Folds open now, kept when a theme change rebuilds the screen. */
    private val open = HashSet<String>()
    /** Why sharing did not start, shown under the Share button. */
    internal var shareMsg = ""
    private val prefs by lazy { getSharedPreferences("zaltetia", MODE_PRIVATE) }

    // Sound mode asks for the screen-capture consent; its answer starts the capture or says why not.
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK && r.data != null) startForegroundService(
            Intent(this, CaptureService::class.java)
                .putExtra(CaptureService.EXTRA_CODE, r.resultCode).putExtra(CaptureService.EXTRA_DATA, r.data)
                .putExtra(CaptureService.EXTRA_QUALITY, StreamStats.quality)
                .putExtra(CaptureService.EXTRA_FRAME_MS, StreamStats.frameMs),
        ) else shareMsg = "Sharing was not started: the screen capture was refused."
    }

    private val tick = object : Runnable {
        override fun run() { refreshers.forEach { it() }; main.postDelayed(this, 250) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Themes.current = Themes.byId(prefs.getString("theme", null))
        StreamStats.myName = prefs.getString("name", null) ?: StreamStats.myName
        StreamStats.myBadge = prefs.getString("flare", null) ?: StreamStats.myBadge
        StreamStats.myId = prefs.getString("id", null)
            ?: UUID.randomUUID().toString().take(8).also { prefs.edit().putString("id", it).apply() }
        build()
    }

    /** Builds the whole screen in the current theme; a theme pick builds it again. */
    private fun build() {
        val y = scroll?.scrollY ?: 0
        refreshers.clear()
        col = vbox().apply { setPadding(0, 0, 0, dp(32)) }
        col.addView(ComposeView(this).apply { setContent { App() } })
        profile()
        shareSection(col)
        listenSection(col)
        syncSection(col)
        settings()
        howItWorks()
        val root = FrameLayout(this)
        root.addView(BgView(this))
        val s = ScrollView(this).apply { isFillViewport = true; addView(col) }
        root.addView(s)
        scroll = s
        setContentView(root)
        refreshers.forEach { it() }
        s.post { s.scrollTo(0, y) }
    }

    private fun save() = prefs.edit().putString("theme", Themes.current.id)
        .putString("name", StreamStats.myName).putString("flare", StreamStats.myBadge).apply()

    override fun onResume() {
        super.onResume()
        StreamStats.uiVisible = true
        Discovery.start()
        main.post(tick)
    }

    override fun onPause() {
        StreamStats.uiVisible = false
        main.removeCallbacks(tick)
        Discovery.stop()
        Themes.applyIconWhenSafe(this)
        super.onPause()
    }

    /** The Share button: stop, refuse with a reason, or start in the chosen mode. */
    internal fun share() {
        shareMsg = ""
        StreamStats.hostNote = ""
        val svc = Intent(this, CaptureService::class.java)
        when {
            StreamStats.hostRunning -> startService(svc.setAction(CaptureService.ACTION_STOP))
            StreamStats.targets.isEmpty() ->
                shareMsg = "Sharing was not started: no listener selected. Tick someone under Nearby listeners."
            !StreamStats.syncChosen ->
                consent.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
            !NowPlaying.hasAccess(this) -> {
                shareMsg = "Sync mode reads your music app through notification access. Allow it, then tap Share again."
                NowPlaying.openAccessSettings(this)
            }
            else -> startForegroundService(svc.putExtra(CaptureService.EXTRA_SYNC, true))
        }
    }

    // ── Profile ─────────────────────────────────────────────────────────────
    private fun profile() {
        val c = card(col, "You")
        val row = c.add(hbox())
        val avatar = row.add(FlareAvatarView(this), dp(84), dp(84))
        val name = row.add(field("Your name", StreamStats.myName) { StreamStats.myName = Discovery.clean(it); save() }, 0, weight = 1f)
        name.filters = arrayOf(InputFilter.LengthFilter(24))
        fold(c, "Choose your flare") {
            val cells = ArrayList<FlareView>()
            val grid = vbox()
            for (ids in Flares.IDS.chunked(4)) {
                val r = grid.add(hbox(), top = dp(6))
                for (id in ids) {
                    val cell = r.add(vbox().apply { gravity = Gravity.CENTER_HORIZONTAL }, 0, weight = 1f)
                    cells += cell.add(FlareView(context).apply { flare = id; picked = id == StreamStats.myBadge }, dp(48), dp(48))
                    cell.add(label(Flares.name(id), 12f, Themes.current.muted), WRAP)
                    cell.setOnClickListener {
                        StreamStats.myBadge = id
                        avatar.flare = id
                        cells.forEach { it.picked = it.flare == id }
                        save()
                    }
                }
            }
            add(CappedScroll(context, dp(240)).apply { addView(grid) })
        }
    }

    // ── Settings ────────────────────────────────────────────────────────────
    private fun settings() = fold(card(col, null), "Settings", 18f) {
        val t = Themes.current
        add(label("Theme", 13f, t.muted), top = dp(4))
        for (theme in Themes.ALL) {
            val row = add(hbox())
            row.add(RadioButton(context).apply {
                text = theme.name; setTextColor(t.text); buttonTintList = ColorStateList.valueOf(t.accent)
                isChecked = theme === Themes.current
                setOnClickListener { if (theme !== Themes.current) { Themes.current = theme; save(); build() } }
            })
            row.add(label(theme.blurb, 12f, t.muted).apply { setPadding(dp(8), 0, 0, 0) })
        }
        add(SpectrumStripView(context).apply { demo = FloatArray(16) { 0.9f - it * 0.045f } }, h = dp(48), top = dp(6))
        add(switch("Vibrate on nudge and message", StreamStats.vibrateOn) { StreamStats.vibrateOn = it }, top = dp(6))
        add(switch("Follow the host automatically", StreamStats.syncFollow) { StreamStats.syncFollow = it }, top = dp(6))
    }

    // ── How it works ────────────────────────────────────────────────────────
    private fun howItWorks() = fold(card(col, null), "How it works", 18f) {
        val t = Themes.current
        add(TutorialArt(context, 1, "You", "Them"), h = dp(190))
        add(TutorialArt(context, 2), h = dp(230), top = dp(8))
        add(ComposeView(context).apply {
            setContent {
                Column(verticalArrangement = Arrangement.spacedBy(10.cdp)) {
                    LowPolyGym(Modifier.fillMaxWidth().height(170.cdp))
                    LowPolyBeachWalk(Modifier.fillMaxWidth().height(170.cdp))
                    LowPolyMetro(Modifier.fillMaxWidth().height(170.cdp))
                }
            }
        }, top = dp(10))
        add(label(raw(R.raw.guide_how_to_use), 14f), top = dp(10))
        for ((name, id) in listOf("Copyright" to R.raw.legal_copyright, "Licences" to R.raw.legal_licences,
            "Privacy" to R.raw.legal_privacy, "Terms" to R.raw.legal_terms))
            fold(this, name) { add(label(raw(id), 12f, t.muted)) }
        add(button("Donate") {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.donate_url))))
        }.apply {
            setCompoundDrawablesWithIntrinsicBounds(CoffeeIcon(dp(22), t.bg), null, null, null)
            compoundDrawablePadding = dp(6)
        }, WRAP, top = dp(12))
    }

    private fun raw(id: Int) = resources.openRawResource(id).bufferedReader().use { it.readText().trim() }

    /** A header with [title] and a ChevronButton that shows and hides a body built on first open. */
    private fun fold(parent: LinearLayout, title: String, size: Float = 15f, content: LinearLayout.() -> Unit) {
        val head = parent.add(hbox(), top = dp(6))
        head.add(label(title, size, if (size > 15f) Themes.current.accent else Themes.current.text).apply {
            if (size > 15f) typeface = Typeface.DEFAULT_BOLD
        }, 0, weight = 1f)
        val chev = head.add(ChevronButton(this), dp(34), dp(34))
        val body = parent.add(vbox().apply { visibility = View.GONE })
        fun show(on: Boolean) {
            if (on && body.childCount == 0) body.content()
            body.shown(on)
            chev.rotation = if (on) 180f else 0f
            if (on) open += title else open -= title
        }
        head.setOnClickListener { show(body.visibility != View.VISIBLE) }
        if (title in open) show(true)
    }
}

// ── Small builders for the screen's plain views: density-scaled, in Themes.current ──────────────
internal const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
internal const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

internal fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
internal fun Context.vbox() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
internal fun Context.hbox() = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }

/** Adds [v]; width defaults to the parent's direction (full across a column, wrapped in a row). */
internal fun <T : View> LinearLayout.add(
    v: T, w: Int = if (orientation == LinearLayout.VERTICAL) MATCH else WRAP, h: Int = WRAP,
    weight: Float = 0f, top: Int = 0,
): T { addView(v, LinearLayout.LayoutParams(w, h, weight).apply { topMargin = top }); return v }

internal fun View.shown(on: Boolean) { val v = if (on) View.VISIBLE else View.GONE; if (visibility != v) visibility = v }

/** Sets the text only when it changed (no relayout each tick); empty hides the view. */
internal fun TextView.put(s: String) { if (text.toString() != s) text = s; shown(s.isNotEmpty()) }

internal fun Context.label(s: String, size: Float = 14f, color: Int = Themes.current.text) =
    TextView(this).apply { text = s; textSize = size; setTextColor(color) }

/** A section: a rounded panel over the background, with an optional accent title. */
internal fun Context.card(parent: LinearLayout, title: String?): LinearLayout {
    val t = Themes.current
    val c = parent.add(vbox().apply {
        setPadding(dp(16), dp(10), dp(16), dp(14))
        background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat(); setColor(withA(t.bg, 0xC8)); setStroke(dp(1), withA(t.accent, 0x48))
        }
    })
    (c.layoutParams as LinearLayout.LayoutParams).setMargins(dp(12), dp(6), dp(12), dp(6))
    if (title != null) c.add(label(title, 18f, t.accent).apply { typeface = Typeface.DEFAULT_BOLD })
    return c
}

internal fun Context.button(s: String, onTap: () -> Unit) = Button(this).apply {
    text = s; isAllCaps = false; letterSpacing = 0f; textSize = 15f; setTextColor(Themes.current.bg)
    background = GradientDrawable().apply { cornerRadius = dp(20).toFloat(); setColor(Themes.current.accent) }
    stateListAnimator = null; minWidth = 0; minimumWidth = 0; minHeight = dp(40); minimumHeight = dp(40)
    setPadding(dp(18), dp(6), dp(18), dp(6))
    setOnClickListener { onTap() }
}

internal fun Context.field(hint: String, value: String = "", changed: ((String) -> Unit)? = null) = EditText(this).apply {
    this.hint = hint; setText(value); textSize = 15f; isSingleLine = true
    setTextColor(Themes.current.text); setHintTextColor(Themes.current.muted)
    backgroundTintList = ColorStateList.valueOf(Themes.current.accent)
    if (changed != null) doAfterTextChanged { changed(it.toString()) }
}

private fun Context.toggleTints(): ColorStateList = ColorStateList(
    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()), intArrayOf(Themes.current.accent, Themes.current.muted))

internal fun Context.switch(s: String, on: Boolean, set: (Boolean) -> Unit) = Switch(this).apply {
    text = s; textSize = 14f; setTextColor(Themes.current.text); isChecked = on
    thumbTintList = toggleTints(); trackTintList = toggleTints()
    setOnCheckedChangeListener { _, c -> set(c) }
}

internal fun Context.check(s: String, on: Boolean, set: (Boolean) -> Unit) = CheckBox(this).apply {
    text = s; textSize = 14f; setTextColor(Themes.current.text); isChecked = on
    buttonTintList = toggleTints()
    setOnCheckedChangeListener { _, c -> set(c) }
}

/** One choice of [options]; [pick] gets the index tapped. */
internal fun Context.radios(options: List<String>, picked: Int, across: Boolean = false, pick: (Int) -> Unit) =
    RadioGroup(this).apply {
        orientation = if (across) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        options.forEach { s ->
            addView(RadioButton(context).apply {
                id = View.generateViewId(); text = s; textSize = 14f; setTextColor(Themes.current.text)
                buttonTintList = toggleTints(); setPadding(0, 0, dp(10), 0)
            })
        }
        check(getChildAt(picked).id)
        setOnCheckedChangeListener { g, id -> pick(g.indexOfChild(g.findViewById(id))) }
    }

/** A FlareView beside a line of text; the returned setter shows it while the text is non-empty. */
internal fun LinearLayout.banner(): (flare: String, text: String) -> Unit {
    val row = add(context.hbox(), top = context.dp(8))
    val fv = row.add(FlareView(context), context.dp(36), context.dp(36))
    val tv = row.add(context.label("", 15f, Themes.current.accent2).apply { setPadding(context.dp(8), 0, 0, 0) }, 0, weight = 1f)
    return { f, s -> fv.flare = f; if (tv.text.toString() != s) tv.text = s; row.shown(s.isNotEmpty()) }
}

/** A text in a SpeechBubble whose tail points up at what it answers. */
internal fun Context.bubble() = label("", 15f).apply {
    val d = resources.displayMetrics.density
    background = SpeechBubble(withA(Themes.current.accent, 0x30), Themes.current.accent, d, 24 * d, true)
    setPadding(dp(14), dp(8) + (SpeechBubble.TAIL * d).toInt(), dp(14), dp(8))
}
