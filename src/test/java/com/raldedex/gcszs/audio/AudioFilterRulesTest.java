/*
 * Feeds synthetic 16 kHz, 16-bit little-endian PCM through NoiseGate, the two biquad filters and
 * SquealNotch. peak checks only the second half of each buffer, after start-up effects have
 * settled.
 */
package com.raldedex.gcszs.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules of the shout filter chain that AudioRecordService runs the mic through. */
public class AudioFilterRulesTest {

    static byte[] tone(int samples, int amplitude) {
        byte[] b = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine sampled at 16 kHz. Amplitude 100 is a peak of about -50 dBFS against
            // 32768, or about -53 dBFS as RMS.
            int v = (int) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            b[2 * i] = (byte) v;
            b[2 * i + 1] = (byte) (v >> 8);
        }
        return b;
    }

    static int peak(byte[] b, int from) {
        int max = 0;
        for (int i = from; i < b.length / 2; i++) {
            // Rebuilds each signed sample from its low byte (masked) and its high byte.
            max = Math.max(max, Math.abs((short) ((b[2 * i + 1] << 8) | (b[2 * i] & 0xFF))));
        }
        return max;
    }

    @Test
    public void gateClosesBelowItsThresholdAndPassesLoudSpeech() {
        NoiseGate gate = new NoiseGate(16000);
        gate.setThresholdDb(-40f);
        byte[] hiss = tone(16000, 100);          // about -53 dBFS
        gate.process(hiss, hiss.length);
        assertEquals(0, peak(hiss, 8000));       // closed once hold and release have passed

        byte[] speech = tone(16000, 8000);       // about -15 dBFS
        gate.process(speech, speech.length);
        assertTrue(peak(speech, 8000) > 7000);
    }

    @Test
    public void highPassRemovesDcAndLowPassPassesIt() {
        byte[] dc = new byte[16000 * 2];
        // Every sample is the constant 8000, i.e. pure DC.
        for (int i = 0; i < dc.length; i += 2) { dc[i] = (byte) 8000; dc[i + 1] = (byte) (8000 >> 8); }
        byte[] high = dc.clone(), low = dc.clone();

        new HighPassBiquad(16000, 120f).process(high, high.length);
        assertTrue(peak(high, 8000) < 50);

        new LowPassBiquad(16000, 6000f).process(low, low.length);
        short last = (short) ((low[low.length - 1] << 8) | (low[low.length - 2] & 0xFF));
        assertEquals(8000, last, 2);
    }

    @Test
    public void squealNotchReportsTheToneItConfirmsOverTwoBlocks() {
        SquealNotch notch = new SquealNotch(16000);
        notch.process(tone(512, 8000), 1024);
        // Only the second block reports the tone, after the first has been seen.
        assertEquals(440, notch.process(tone(512, 8000), 1024));
        assertEquals(440, notch.detectedFreq());
    }
}
