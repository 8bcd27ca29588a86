// Stand-in for the car's vendor framework (not available off the car): the body-work listener that
// service/KeepAliveService registers with BYDAutoBodyworkDevice.registerListener. The device calls
// onAutoSystemStateChanged when the arming state changes in standin.car.CarState.
package android.hardware.bydauto.bodywork;

public abstract class AbsBYDAutoBodyworkListener {
    public void onAutoSystemStateChanged(int state) {
    }
}
