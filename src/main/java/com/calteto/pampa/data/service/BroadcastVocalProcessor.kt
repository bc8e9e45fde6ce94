package com.calteto.pampa.data.service

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.tanh
import kotlin.ranges.coerceIn

/**
 * Motor interno de procesamiento DSP por muestra.
 * Pipeline: HPF -> EQ broadcast -> usergain -> auto-gate -> soft-clip.
 * Los coeficientes se precalculan una vez al arrancar para mantener costo bajo.
 */
internal class BroadcastVocalProcessor(sampleRate: Int) {
    /**
     * One-pole high-pass with an 85 Hz cutoff, alpha = RC/(RC+dt). At 48000 Hz, alpha ≈ 0.989.
     */
    private val hpfAlpha: Double = run {
        val dt = 1.0 / sampleRate
        val rc = 1.0 / (2.0 * PI * 85.0)
        rc / (rc + dt)
    }

    private var hpfPrevIn = 0.0
    private var hpfPrevOut = 0.0

    private val eqB0: Double
    private val eqB1: Double
    private val eqB2: Double
    private val eqA1: Double
    private val eqA2: Double
    private var eqX1 = 0.0
    private var eqX2 = 0.0
    private var eqY1 = 0.0
    private var eqY2 = 0.0

    private val warmB0: Double
    private val warmB1: Double
    private val warmB2: Double
    private val warmA1: Double
    private val warmA2: Double
    private var warmX1 = 0.0
    private var warmX2 = 0.0
    private var warmY1 = 0.0
    private var warmY2 = 0.0

    /**
     * Envelope time constants are 8 ms attack and 140 ms release. At 48000 Hz, attack ≈ 0.9974.
     */
    private val attackCoeff = exp(-1.0 / (0.008 * sampleRate))
    private val releaseCoeff = exp(-1.0 / (0.14 * sampleRate))
    private var env = 0.0
    private var gateGain = 1.0

    /**
     * Coefficients depend only on sampleRate. Filter state carries across calls, so each instance
     * must process a single continuous stream.
     */
    init {
        val eq = computePeakingEq(sampleRate.toDouble(), 3200.0, 1.1, 2.6)
        eqB0 = eq[0]; eqB1 = eq[1]; eqB2 = eq[2]; eqA1 = eq[3]; eqA2 = eq[4]

        val warm = computePeakingEq(sampleRate.toDouble(), 190.0, 0.85, 1.4)
        warmB0 = warm[0]; warmB1 = warm[1]; warmB2 = warm[2]; warmA1 = warm[3]; warmA2 = warm[4]
    }

    /**
     * Peaking biquad normalized by a0, returned as b0, b1, b2, a1, a2 in the order init reads
     * them.
     */
    private fun computePeakingEq(sr: Double, freq: Double, q: Double, gainDb: Double): DoubleArray {
        val a = 10.0.pow(gainDb / 40.0)
        val w0 = 2.0 * PI * freq / sr
        val alpha = sin(w0) / (2.0 * q)

        val b0 = 1.0 + (alpha * a)
        val b1 = -2.0 * cos(w0)
        val b2 = 1.0 - (alpha * a)
        val a0 = 1.0 + (alpha / a)
        val a1 = -2.0 * cos(w0)
        val a2 = 1.0 - (alpha / a)

        return doubleArrayOf(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
    }

    /**
     * Procesa una muestra y devuelve la salida filtrada, con gate, compresión y soft-clip.
     */
    fun processSample(input: Double, userGain: Double): Double {
        // HPF 85Hz
        val hpfOut = hpfAlpha * (hpfPrevOut + input - hpfPrevIn)
        hpfPrevIn = input
        hpfPrevOut = hpfOut

        // Low-mid warmth
        val warmOut = (warmB0 * hpfOut + warmB1 * warmX1 + warmB2 * warmX2) - (warmA1 * warmY1 + warmA2 * warmY2)
        warmX2 = warmX1
        warmX1 = hpfOut
        warmY2 = warmY1
        warmY1 = warmOut

        // Presence peak
        val eqOut = (eqB0 * warmOut + eqB1 * eqX1 + eqB2 * eqX2) - (eqA1 * eqY1 + eqA2 * eqY2)
        eqX2 = eqX1
        eqX1 = warmOut
        eqY2 = eqY1
        eqY1 = eqOut

        // The gate and compressor read the level after userGain, so raising the gain also changes
        // their response.
        val shaped = eqOut * userGain

        // Envelope auto-gate (anti glitch)
        val absSig = abs(shaped)
        val c = if (absSig > env) attackCoeff else releaseCoeff
        env = (c * env) + ((1.0 - c) * absSig)

        // Below 0.01, gain rises linearly from 0.22 at silence to 1.0. For example, env 0.005
        // gives 0.61.
        val gateTarget = if (env < 0.01) (0.22 + (env / 0.01) * 0.78).coerceIn(0.22, 1.0) else 1.0
        // Moves only 0.8% toward the target each sample, so gain changes ramp instead of clicking.
        gateGain += (gateTarget - gateGain) * 0.008

        // Compresión 3:1 por encima de 0.2 de envolvente
        val compressorGain = if (env > 0.2) {
            // For example, env 0.8 gives boosted 4 and gain ≈ 0.397, so 0.8 is pulled down to
            // about 0.32.
            val boosted = env / 0.2
            boosted.pow(1.0 / 3.0) / boosted
        } else {
            1.0
        }

        val gated = shaped * gateGain * compressorGain * 1.18

        // Soft-clip curva (tanh): above 0.82 the excess is bent toward 1.0, so the curve stays
        // continuous and never turns a louder sample quieter.
        return if (abs(gated) > 0.82) sign(gated) * (0.82 + 0.18 * tanh((abs(gated) - 0.82) / 0.18)) else gated
    }
}
