/*
 * Holds a waypoint's name, type and position plus mutable control data: index, code, value, status
 * and gate angle.
 */
package se.branefen.gpsorienteringdemo;

public final class Waypoint {

    String name;
    double longitude;
    double latitude;
    int index;
    String controlCode;
    String type;
    int value;
    int status;
    double gateAngle;

    public Waypoint(String name, String type, double latitude, double longitude) {
        // Defaults are index -100000, an empty code, status 0 and gate angle 1000, the same angle
        // that setStatus(1) restores.
        this.index = -100000;
        this.name  = "";
        this.controlCode = "";
        this.type = "";
        this.latitude  = latitude;
        this.longitude = longitude;
        this.value = 0;
        this.status = 0;
        this.gateAngle = 1000;
        this.name = name;
        this.type = type;
    }

    public final void setStatus(int status) {
        this.status = status;
        // Activating a waypoint (status 1) always resets its gate angle to 1000.
        if (status == 1) {
            this.gateAngle = 1000;
        }
    }

    /**
     * Active means status exactly 1, the value that makes setStatus reset the gate angle.
     */
    public final boolean isActive() {
        return this.status == 1;
    }
}
