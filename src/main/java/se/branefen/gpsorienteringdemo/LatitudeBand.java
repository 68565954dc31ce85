package se.branefen.gpsorienteringdemo;

/** The UTM latitude band letters: 8 degree bands from 80 S, X reaching 84 N. */
final class LatitudeBand {

    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";

    final UtmConverter converter;

    LatitudeBand(UtmConverter converter) {
        this.converter = converter;
    }

    /** The band letter of a latitude in degrees: A south of 80 S, Z north of 84 N. */
    final String letterFor(double latDegrees) {
        if (latDegrees < -80) {
            return "A";
        }
        if (latDegrees > 84) {
            return "Z";
        }
        int band = (int) Math.floor((latDegrees + 80) / 8);
        return String.valueOf(BANDS.charAt(Math.min(band, BANDS.length() - 1)));
    }
}
