// Stand-in for the car's vendor framework (not available off the car): the event type that
// service/KeepAliveService's body-work listener names in its own onEvent method. The app reads no member.
package android.hardware.bydauto;

public class BYDAutoEvent {
}
