/*
 * Plain holder of VUI colour flags; -1 marks primaries or transfer unset.
 */
package com.example.beam.receiver;

/** VUI colour signalling; primaries and transfer stay -1 until set. */
public final class VuiInfo {
    public boolean fullRange;
    public int primaries = -1, transfer = -1;
}
