// Stand-in for the car's vendor framework (not available off the car): the feature-id table that
// mirror/MirrorLinkSignals scans for a rear-collision warning id. The stand-in car offers none, so the
// app reports that warning as unsupported.
package android.hardware.bydauto;

public final class BYDAutoFeatureIds {
    private BYDAutoFeatureIds() {}
}
