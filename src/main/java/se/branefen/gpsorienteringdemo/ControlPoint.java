package se.branefen.gpsorienteringdemo;

/** A simple class used to store a control point */
public final class ControlPoint {

    String name;
    int number;
    double latitude;
    double longitude;

    /**
     * The first space-separated word of nm must be an integer, or NumberFormatException is thrown.
     */
    public ControlPoint(double lt, double lng, String nm) {
        latitude = lt;
        longitude = lng;
        name = nm;
        String[] items = nm.split(" ");
        number = Integer.parseInt(items[0]);
    }

    /** Deserialize a control point string into a ControlPoint instance */
    public ControlPoint(String data) {
        // Expects "number label lat lng" separated by single spaces. Only items[1] is kept as the
        // label, so a label with a space shifts the coordinates.
        String[] items = data.split(" ");
        number = Integer.parseInt(items[0]);
        name = items[0] + " " + items[1];
        latitude = Double.parseDouble(items[2]);
        longitude = Double.parseDouble(items[3]);
    }

    /** Serialize */
    public final String serialize() {
        // The String constructor reads this back correctly only when name is exactly two words.
        return (name + " " + latitude + " " + longitude);
    }
}
