package se.branefen.gpsorienteringdemo;

public final class Waypoint {

    String name;
    double northing;
    double easting;
    int index;
    String notes;
    String description;
    int flags;
    int status;
    double maxDistance;

    public Waypoint(String name, String desc, double x, double y) {
        this.index = -100000;
        this.name  = "";
        this.notes = "";
        this.description = "";
        this.easting  = x;
        this.northing = y;
        this.flags = 0;
        this.status = 0;
        this.maxDistance = 1000;
        // The empty defaults above are overwritten, so null arguments end up as null fields.
        this.name = name;
        this.description = desc;
    }

    public final void setStatus(int status) {
        this.status = status;
        // Activating a waypoint (status 1) always resets its maximum distance to 1000.
        if (status == 1) {
            this.maxDistance = 1000;
        }
    }

    public final boolean isActive() {
        return this.status == 1;
    }
}
