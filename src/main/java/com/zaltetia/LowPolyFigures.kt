package com.zaltetia

import androidx.compose.ui.graphics.Color
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
Low-poly figure builders and poses. Polygons are in figure units with Y pointing down:
the feet stand at 0 and the head sits near -1.
*/

/** FrontBody default skeleton bone indices. */
internal const val F_ROOT = 0; internal const val F_TORSO = 1
internal const val F_HEAD = 2
internal const val F_UARM_L = 3
internal const val F_FARM_L = 4
internal const val F_UARM_R = 5
internal const val F_FARM_R = 6
internal const val F_LEG_L = 7
internal const val F_SHIN_L = 8
internal const val F_LEG_R = 9
internal const val F_SHIN_R = 10
internal const val F_PHONE = 11  /** phone held in the left hand */
/**
 * Bone count, one past the highest index above. A new bone needs the next index and this value
 * raised.
 */
internal const val FRONT_BONES = 12

/** FrontBody joint anchors (right side; the left side mirrors x). */
internal const val F_SHOULDER_X = 0.105f; internal const val F_SHOULDER_Y = -0.78f
internal const val F_ELBOW_X = 0.112f; internal const val F_ELBOW_Y = -0.625f
internal const val F_HAND_X = 0.112f; internal const val F_HAND_Y = -0.455f
/** Ear cup centre on the head. */
internal const val F_CUP_X = 0.074f; internal const val F_CUP_Y = -0.885f
/** How far the torso drops toward the seat when seated. */
internal const val SEAT_DROP = 0.27f

/** WalkerBody default skeleton bone indices. */
internal const val W_ROOT = 0; internal const val W_TORSO = 1; internal const val W_HEAD = 2
internal const val W_THIGH_N = 3; internal const val W_SHIN_N = 4 /** near leg */
internal const val W_THIGH_F = 5; internal const val W_SHIN_F = 6   /** far leg */
internal const val W_ARM_F = 7   /** far arm */
internal const val W_ARM_P = 8   /** near arm: phone carry */
/**
 * Bone count, one past the highest walker index above.
 */
internal const val WALK_BONES = 9

/** WalkerBody headphone cup and phone anchors. */
internal const val W_CUP_X = -0.004f; internal const val W_CUP_Y = -0.893f
internal const val W_PHONE_X = 0.14f; internal const val W_PHONE_Y = -0.712f

internal val PHONE_BODY = Color(0xFF1A1F26)
internal val PHONE_SCREEN = Color(0xFF7FE3EE)

/** Walk-mode silhouette: dimmed far leg and arm first, then the near leg, torso, head and the near arm with the phone. */
internal fun buildWalker(l: Look): Array<Facet> {
    val b = FacetBuilder()
    // Far-side parts use colours dimmed by this factor and are drawn first, so the near side
    // overlaps them.
    val g = 0.7f  // far-side shade
    // far leg
    b.poly(W_THIGH_F, dim(l.pants, g), f(
        -0.048f, -0.530f, 0.048f, -0.530f, 0.040f, -0.260f, -0.036f, -0.260f), 1.1f, 0.012f)
    b.disc(W_SHIN_F, dim(l.pants, g), 0.003f, -0.262f, 0.036f, 0.034f, 6)
    b.poly(W_SHIN_F, dim(l.pants, g), f(
        -0.034f, -0.275f, 0.036f, -0.275f, 0.026f, -0.040f, -0.026f, -0.040f), 1.1f, 0.010f)
    b.poly(W_SHIN_F, dim(l.shoes, g), f(
        -0.036f, -0.055f, 0.030f, -0.050f, 0.070f, -0.018f, 0.068f, 0.000f, -0.040f, 0.000f), 1.2f, -0.005f, -0.010f)
    // far arm
    b.poly(W_ARM_F, dim(l.skin, g), f(
        -0.026f, -0.690f, 0.022f, -0.690f, 0.016f, -0.520f, -0.020f, -0.520f), 1.1f, 0.008f)
    b.disc(W_ARM_F, dim(l.skin, g), -0.002f, -0.505f, 0.022f, 0.024f, 5)
    b.poly(W_ARM_F, dim(l.shirt, g), f(
        -0.036f, -0.795f, 0.032f, -0.795f, 0.028f, -0.670f, -0.030f, -0.670f), 1.1f, 0.010f)
    // near leg
    b.poly(W_THIGH_N, l.pants, f(
        -0.048f, -0.530f, 0.048f, -0.530f, 0.040f, -0.260f, -0.036f, -0.260f), 1.1f, 0.012f)
    // The near leg repeats the far leg's points exactly; only the bone and the 0.7 shade differ,
    // so edit both together.
    b.disc(W_SHIN_N, l.pants, 0.003f, -0.262f, 0.036f, 0.034f, 6)
    b.poly(W_SHIN_N, l.pants, f(
        -0.034f, -0.275f, 0.036f, -0.275f, 0.026f, -0.040f, -0.026f, -0.040f), 1.1f, 0.010f)
    b.poly(W_SHIN_N, l.shoes, f(
        -0.036f, -0.055f, 0.030f, -0.050f, 0.070f, -0.018f, 0.068f, 0.000f, -0.040f, 0.000f), 1.2f, -0.005f, -0.010f)
    // neck
    b.poly(W_HEAD, l.skin, f(
        -0.022f, -0.835f, 0.024f, -0.835f, 0.026f, -0.785f, -0.024f, -0.785f))
    // torso
    b.poly(W_TORSO, l.shirt, f(
        -0.068f, -0.800f, 0.055f, -0.800f, 0.075f, -0.660f, 0.060f, -0.500f,
        -0.062f, -0.480f, -0.080f, -0.650f), 0.9f, 0.014f, 0.020f)
    // head: long tail, skin, hair
    if (l.hairStyle == Hair.LONG)
        // Drawn before the head disc so the tail shows only behind and below the head.
        b.poly(W_HEAD, l.hair, f(
            -0.030f, -0.950f, 0.000f, -0.930f, -0.035f, -0.860f, -0.050f, -0.790f,
            -0.082f, -0.800f, -0.078f, -0.900f), 1.1f)
    b.disc(W_HEAD, l.skin, 0.012f, -0.893f, 0.064f, 0.074f, 7, 1.2f, 0.016f, -0.008f)  // head
    // ear
    b.poly(W_HEAD, l.skin, f(0.068f, -0.906f, 0.090f, -0.874f, 0.066f, -0.866f), 1.3f)
    b.poly(W_HEAD, l.hair, f(
        -0.056f, -0.870f, -0.060f, -0.925f, -0.030f, -0.962f, 0.020f, -0.970f,
        0.062f, -0.945f, 0.075f, -0.915f, 0.040f, -0.928f, 0.000f, -0.920f, -0.030f, -0.895f), 1.1f, -0.010f, 0.010f)
    // headphones
    b.poly(W_HEAD, l.cans, f(
        -0.008f, -0.910f, 0.014f, -0.910f, 0.010f, -0.975f, -0.006f, -0.992f, -0.024f, -0.982f, -0.012f, -0.970f), 0.8f)
    b.disc(W_HEAD, l.cans, W_CUP_X, W_CUP_Y, 0.032f, 0.038f, 6, 1.6f, 0.006f, -0.006f)
    // Same centre as the cup, drawn after it so the emissive dot stays on top.
    b.disc(W_HEAD, GLOW, W_CUP_X, W_CUP_Y, 0.012f, 0.014f, 5, emissive = true)
    // near arm carrying the phone
    b.poly(W_ARM_P, l.skin, f(
        -0.008f, -0.670f, 0.040f, -0.670f, 0.040f, -0.600f, 0.002f, -0.598f), 1.1f)
    b.poly(W_ARM_P, l.skin, f(
        0.000f, -0.622f, 0.040f, -0.594f, 0.135f, -0.645f, 0.125f, -0.676f), 1.1f, 0.0f, -0.006f)
    b.poly(W_ARM_P, l.shirt, f(
        -0.034f, -0.795f, 0.032f, -0.790f, 0.042f, -0.665f, -0.010f, -0.660f), 1.1f, 0.010f)
    b.poly(W_ARM_P, PHONE_BODY, f(
        0.112f, -0.705f, 0.135f, -0.716f, 0.168f, -0.630f, 0.146f, -0.620f), 1.4f)
    b.poly(W_ARM_P, PHONE_SCREEN, f(
        0.117f, -0.700f, 0.129f, -0.706f, 0.158f, -0.634f, 0.148f, -0.629f), emissive = true)
    // Drawn after the phone so the hand covers its lower edge.
    b.disc(W_ARM_P, l.skin, 0.137f, -0.655f, 0.022f, 0.020f, 5)  // hand
    return b.build()
}

/** Vertical reach of a leg (thigh 0.24, shin 0.26) for the given thigh and knee angles. */
private fun legReach(thigh: Float, knee: Float): Float =
    cos(thigh) * 0.24f + cos(thigh + knee) * 0.26f

/** Walk cycle: legs swing in opposite phase, the knee folding on the forward swing. */
internal fun poseWalk(m: FloatArray, p: Float, nod: Float) {
    val swing = 0.42f
    val s = sin(p); val cs = cos(p)
    // The max clamps the knee to 0.08–0.83 rad. The left knee folds only while cos(p) > 0 and the
    // right only while cos(p) < 0, so one knee bends at a time.
    val ltilt = s * -swing; val lkn = 0.08f + max(0f, cs) * 0.75f   // lift leg: knee folds on the forward swing
    val rtilt = s * swing; val rkn = 0.08f + max(0f, -cs) * 0.75f
    // root height follows the leg that reaches furthest down
    val reach = max(legReach(ltilt, lkn), legReach(rtilt, rkn))
    // Thigh (0.24) plus shin (0.26) equals the 0.50 hip height, so straight legs give no shift. At
    // p = π/2 both knees sit at 0.08 and the thighs at ±0.42, so reach ≈ 0.464 and the root moves
    // by ≈ 0.036 to keep the lower foot on the ground line.
    bone(m, W_ROOT, -1, 0f, 0f, 0f, 0f, 0.5f - reach)
    // The bob runs at twice the phase, so it happens once per step with two steps per walk cycle.
    bone(m, W_TORSO, W_ROOT, 0.035f + sin(p * 2f) * 0.012f, 0f, -0.50f)
    bone(m, W_HEAD, W_TORSO, nod * 0.08f, 0f, -0.80f)
    bone(m, W_THIGH_N, W_ROOT, ltilt, 0f, -0.50f); bone(m, W_SHIN_N, W_THIGH_N, lkn, 0.005f, -0.26f)
    bone(m, W_THIGH_F, W_ROOT, rtilt, 0f, -0.50f); bone(m, W_SHIN_F, W_THIGH_F, rkn, 0.005f, -0.26f)
    // far arm swings against the far leg; near arm carries the phone
    bone(m, W_ARM_F, W_TORSO, s * -0.35f, -0.005f, -0.76f)
    // The phone arm jiggles at twice the phase as well, in step with the torso bob.
    bone(m, W_ARM_P, W_TORSO, sin(p * 2f) * 0.030f, 0f, -0.76f)
}

/** Bone and anchor of the pick-up phone: on the left upper arm with dumbbells, else in the left hand. */
internal fun phoneBone(gear: Gear): Int =
    if (gear == Gear.DUMBBELLS) F_UARM_L else F_PHONE
/**
 * Must match the phone polygons in buildFrontFigure. The strapped phone spans y -0.730 to -0.668;
 * the palm phone spans -0.513 to -0.443.
 */
internal fun phoneY(gear: Gear): Float =
    if (gear == Gear.DUMBBELLS) -0.700f else -0.485f
/**
 * -0.112 is the left hand's x, which is F_HAND_X mirrored.
 */
internal fun phoneX(gear: Gear): Float =
    if (gear == Gear.DUMBBELLS) -0.112f else -0.112f

/** Front-facing figure, standing or seated, holding the phone or dumbbells. */
internal fun buildFrontFigure(l: Look, seated: Boolean, gear: Gear,
        gearColor: Color = Color.Gray): Array<Facet> {
    val b = FacetBuilder()
    // long hair behind the head
    if (l.hairStyle == Hair.LONG)
        // Drawn first so every other part covers it and only its edges show around the head.
        b.poly(F_HEAD, dim(l.hair, 0.85f), f(
            -0.082f, -0.930f, 0.082f, -0.930f, 0.090f, -0.800f, 0.040f, -0.775f,
            -0.040f, -0.775f, -0.090f, -0.800f), 0.9f)
    // legs first (torso draws on top)
    if (!seated) for (side in listOf(-1f, 1f)) {
        val thigh = if (side < 0) F_LEG_L else F_LEG_R
        val shin = if (side < 0) F_SHIN_L else F_SHIN_R
        // Leg points are written for the left leg (negative x), and the right leg reuses them
        // through mirror. Disc centres take side * x directly instead.
        fun sx(pts: FloatArray) = if (side < 0) pts else mirror(pts)
        b.poly(thigh, l.pants, sx(f(
            -0.088f, -0.530f, -0.004f, -0.530f, -0.014f, -0.270f, -0.076f, -0.270f)), 1.1f)
        b.disc(shin, l.pants, side * 0.046f, -0.272f, 0.034f, 0.026f, 6)
        b.poly(shin, l.pants, sx(f(
            -0.076f, -0.285f, -0.017f, -0.285f, -0.024f, -0.045f, -0.070f, -0.045f)), 1.1f)
        b.poly(shin, l.shoes, sx(f(
            -0.082f, -0.055f, -0.012f, -0.055f, -0.004f, 0.000f, -0.094f, 0.000f)), 1.2f, 0f, -0.010f)
    }
    // torso (tapered) with shoulder overlap
    b.poly(F_TORSO, l.pants, f(
        -0.082f, -0.540f, 0.082f, -0.540f, 0.088f, -0.470f, -0.088f, -0.470f), 0.8f)
    b.poly(F_TORSO, l.shirt, f(
        -0.100f, -0.805f, 0.100f, -0.805f, 0.098f, -0.660f, 0.078f, -0.500f,
        -0.078f, -0.500f, -0.098f, -0.660f), 0.9f, -0.012f, -0.010f)
    // neck
    b.poly(F_HEAD, l.skin, f(-0.026f, -0.845f, 0.026f, -0.845f, 0.030f, -0.790f, -0.030f, -0.790f))
    // shirt V over the neck
    b.poly(F_TORSO, dim(l.shirt, 0.75f), f(-0.030f, -0.805f, 0.030f, -0.805f, 0.000f, -0.765f), 0.6f)
    // seated legs in front of the torso
    if (seated) for (side in listOf(-1f, 1f)) {
        val thigh = if (side < 0) F_LEG_L else F_LEG_R
        val shin = if (side < 0) F_SHIN_L else F_SHIN_R
        fun sx(pts: FloatArray) = if (side < 0) pts else mirror(pts)
        b.poly(thigh, l.pants, sx(f(
            -0.092f, -0.290f, -0.004f, -0.290f, 0.000f, -0.215f, -0.100f, -0.215f)), 1.0f, 0f, 0.010f)
        b.poly(shin, l.pants, sx(f(
            -0.086f, -0.225f, -0.014f, -0.225f, -0.022f, -0.045f, -0.076f, -0.045f)), 1.1f)
        b.disc(thigh, l.pants, side * 0.050f, -0.215f, 0.050f, 0.030f, 6, 1.1f)
        b.poly(shin, l.shoes, sx(f(
            -0.090f, -0.055f, -0.012f, -0.055f, -0.004f, 0.004f, -0.098f, 0.004f)), 1.2f, 0f, -0.010f)
    }
    // head
    b.disc(F_HEAD, l.skin, 0f, -0.895f, 0.066f, 0.078f, 8, 1.15f, -0.012f, -0.010f)
    // hair
    b.poly(F_HEAD, l.hair, f(
        -0.071f, -0.885f, -0.068f, -0.940f, -0.036f, -0.974f, 0.000f, -0.982f,
        0.040f, -0.974f, 0.070f, -0.940f, 0.072f, -0.885f, 0.052f, -0.925f,
        0.010f, -0.940f, -0.050f, -0.922f), 1.1f, 0f, 0.012f)
    // Added after the main hair so the bun sits on top of it.
    if (l.hairStyle == Hair.BUN)
        b.disc(F_HEAD, l.hair, 0.005f, -0.995f, 0.036f, 0.030f, 6, 1.4f)
    // headphone band over the head
    for (i in 0 until 6) {
        // Angles run from π to 2π, so sin is negative and, with Y down, the arc goes over the top
        // of the head from left to right in six 30° steps. Outer radii 0.088/0.094 and inner radii
        // 0.076/0.082 make the band 0.012 thick.
        val a0 = (i.toFloat() / 6 + 1f) * Math.PI.toFloat()
        val a1 = ((i + 1f) / 6 + 1f) * Math.PI.toFloat()
        b.poly(F_HEAD, l.cans, f(
            0.088f * cos(a0), -0.900f + 0.094f * sin(a0),
            0.088f * cos(a1), -0.900f + 0.094f * sin(a1),
            0.076f * cos(a1), -0.900f + 0.082f * sin(a1),
            0.076f * cos(a0), -0.900f + 0.082f * sin(a0)), 0.9f)
    }
    // ear cups with a glow dot
    for (side in floatArrayOf(-1f, 1f)) {
        b.disc(F_HEAD, l.cans, side * F_CUP_X, F_CUP_Y, 0.024f, 0.036f, 6, 1.6f, side * 0.004f)
        b.disc(F_HEAD, GLOW, side * F_CUP_X, F_CUP_Y, 0.009f, 0.012f, 5, emissive = true)
    }
    // arms; with dumbbells each hand grips a weight
    fun arm(left: Boolean, upper: Int, fore: Int) {
        val sx = { pts: FloatArray -> if (left) pts else mirror(pts) }
        b.poly(upper, l.skin, sx(f(
            -0.132f, -0.730f, -0.088f, -0.730f, -0.096f, -0.615f, -0.128f, -0.615f)), 1.1f)
        b.poly(upper, l.shirt, sx(f(
            -0.142f, -0.810f, -0.080f, -0.810f, -0.086f, -0.715f, -0.138f, -0.715f)), 1.1f, if (left) -0.006f else 0.006f, -0.010f)
        b.poly(fore, l.skin, sx(f(
            -0.130f, -0.635f, -0.094f, -0.635f, -0.100f, -0.470f, -0.124f, -0.470f)), 1.1f)
        val hx = F_HAND_X * (if (left) -1f else 1f)
        // The bar goes down first so both weights and the gripping hand cover it.
        if (gear == Gear.DUMBBELLS) {
            // bar between the two weights
            b.poly(fore, Color(0xFFC9CED6), f(
                hx - 0.05f, -0.463f, hx + 0.05f, -0.463f,
                hx + 0.05f, -0.44700003f, hx - 0.05f, -0.44700003f), 0.8f)
            b.disc(fore, gearColor, hx - 0.046f, F_HAND_Y, 0.017f, 0.036f, 6, 1.5f)
            b.disc(fore, gearColor, hx + 0.046f, F_HAND_Y, 0.017f, 0.036f, 6, 1.5f)
            b.disc(fore, l.skin, hx, F_HAND_Y, 0.022f, 0.020f, 5)  // gripping hand
            // Returning here skips the plain hand disc, because the gripping hand replaces it.
            return
        }
        // the phone hand is drawn together with the phone
        if (left && gear == Gear.PHONE_IN_HAND) return
        b.disc(fore, l.skin, hx, F_HAND_Y, 0.020f, 0.021f, 5)
    }
    arm(true, F_UARM_L, F_FARM_L); arm(false, F_UARM_R, F_FARM_R)

    if (gear == Gear.DUMBBELLS) {
        // phone strapped to the left upper arm
        b.poly(F_UARM_L, PHONE_BODY, f(
            -0.12900001f, -0.730f, -0.095f, -0.730f, -0.096f, -0.668f, -0.128f, -0.668f), 1.2f)
        b.poly(F_UARM_L, PHONE_SCREEN, f(
            -0.123f, -0.724f, -0.101f, -0.724f, -0.102000006f, -0.675f, -0.122f, -0.675f), emissive = true)
    } else {
        // phone resting in the left palm
        b.poly(F_PHONE, PHONE_BODY, f(
            -0.134f, -0.513f, -0.090f, -0.513f, -0.090f, -0.44300002f, -0.134f, -0.44300002f), 1.2f)
        b.poly(F_PHONE, PHONE_SCREEN, f(
            -0.128f, -0.507f, -0.096f, -0.507f, -0.096f, -0.45900002f, -0.128f, -0.45900002f), emissive = true)
        b.disc(F_PHONE, l.skin, -0.108f, -0.449f, 0.024f, 0.018f, 5)               // thumb
    }
    return b.build()
}

/** Sets both arms; the phone bone counter-rotates the left arm so the phone stays level. */
private fun arms(m: FloatArray, upL: Float, foreL: Float, upR: Float, foreR: Float) {
    bone(m, F_UARM_L, F_TORSO, upL, -F_SHOULDER_X, F_SHOULDER_Y)
    bone(m, F_FARM_L, F_UARM_L, foreL, -F_ELBOW_X, F_ELBOW_Y)
    bone(m, F_UARM_R, F_TORSO, upR, F_SHOULDER_X, F_SHOULDER_Y)
    bone(m, F_FARM_R, F_UARM_R, foreR, F_ELBOW_X, F_ELBOW_Y)
    // Turning by -(upL + foreL) cancels both arm angles, so the phone keeps the torso's
    // orientation whatever the arms do.
    bone(m, F_PHONE, F_FARM_L, -(upL + foreL), -F_HAND_X, F_HAND_Y)
}

/** Shoulder-press cycle: both arms move between the lowered and the pressed angles. */
internal fun posePress(m: FloatArray, p: Float, nod: Float) {
    // At p = 0, norm is 0 (upper arm 1.38, forearm 1.72). At p = π, norm is 1 (2.72, 0.32). Any p
    // works, since cos stays within [-1, 1].
    val norm = (0.5f - cos(p) * 0.5f)  // 0 lowering/rest → 1 pressing up
    val upAng = lerp(1.38f, 2.72f, norm)
    val foreAng = lerp(1.72f, 0.32f, norm)
    // The dip peaks at 0.012 with the arms lowered and is zero at full press.
    val dip = (1f - norm) * 0.012f
    bone(m, F_ROOT, -1, 0f, 0f, 0f, 0f, dip)
    bone(m, F_TORSO, F_ROOT, 0f, 0f, -0.5f, 0f, norm * -0.006f)
    bone(m, F_HEAD, F_TORSO, 0.05f * nod * sin(p * 0.5f), 0f, -0.80f, 0f, nod * 0.01f)
    // The right arm takes the negated angles so it mirrors the left.
    arms(m, upAng, foreAng, -upAng, -foreAng)
    // legs: planted hip-width with a soft knee bend following the dip
    bone(m, F_LEG_L, F_ROOT, 0.040f, -0.046f, -0.530f)
    // The shins bend in opposite directions. At rest (dip 0.012), the left turns -0.064 and the
    // right +0.064.
    bone(m, F_SHIN_L, F_LEG_L, -0.040f - dip * 2f, -0.046f, -0.272f)
    bone(m, F_LEG_R, F_ROOT, -0.040f, 0.046f, -0.530f)
    bone(m, F_SHIN_R, F_LEG_R, dip * 2f + 0.040f, 0.046f, -0.272f)
}

/** Seated pose: torso sways with the phase, arms and shins follow the pulse depending on the style. */
internal fun poseSeated(m: FloatArray, p: Float, pulse: Float, style: Int) {
    // Style 3 sways the torso with amplitude 0.045 instead of 0.012.
    val ty = if (style == 3) sin(p) * 0.045f else sin(p) * 0.012f
    bone(m, F_ROOT, -1, 0f, 0f, 0f)
    bone(m, F_TORSO, F_ROOT, ty, 0f, -0.50f, 0f, SEAT_DROP)   // sit bone: torso drops toward the seat
    bone(m, F_HEAD, F_TORSO, sin(p) * 0.09f, 0f, -0.80f, 0f, pulse * 0.012f)
    // Style 1 moves the right forearm over 1.50 rad of pulse and other styles over 0.15. At pulse
    // 1 that gives 2.12 against 0.77.
    arms(m, 0.28f, -1.50f, -0.10f, (if (style == 1) 1.50f else 0.15f) * pulse + 0.62f)
    bone(m, F_LEG_L, F_ROOT, 0f, 0f, 0f); bone(m, F_LEG_R, F_ROOT, 0f, 0f, 0f)
    // Only style 2 moves the left shin with the pulse, by 0.018 × pulse.
    bone(m, F_SHIN_L, F_LEG_L, 0f, 0f, 0f, 0f, -(if (style == 2) 0.018f * pulse else 0f))
    bone(m, F_SHIN_R, F_LEG_R, 0f, 0f, 0f)
}
