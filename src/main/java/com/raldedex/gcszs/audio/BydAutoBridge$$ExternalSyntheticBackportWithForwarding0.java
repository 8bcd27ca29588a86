/*
 * Declares an empty final class in the audio package whose only member is a public no-argument
 * constructor.
 */
package com.raldedex.gcszs.audio;

public final class BydAutoBridge$$ExternalSyntheticBackportWithForwarding0 {
    public BydAutoBridge$$ExternalSyntheticBackportWithForwarding0() {
    }
}
