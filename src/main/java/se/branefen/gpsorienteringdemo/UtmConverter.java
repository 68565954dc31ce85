/*
 * Converts between latitude/longitude and UTM. toUtm projects forward with WGS84 values from a
 * fresh EllipsoidParameters and returns a space-separated string, and toLatLon hands such a string
 * to a new UtmInverseConverter. fromUtm is a standalone Transverse Mercator inverse whose
 * ellipsoid, origin and false offsets are all arguments. Nothing is kept between calls.
 */
package se.branefen.gpsorienteringdemo;

public final class UtmConverter {

    /** Scale factor on the central meridian of UTM. */
    public static final double K0_UTM94 = 0.9996;
    /** Semi-major axis of the GRS 80 ellipsoid, in metres. */
    public static final double GRS80_A = 6378137.0;
    /** Eccentricity squared of the GRS 80 ellipsoid. */
    public static final double GRS80_E2 = 0.0066943800229;

    public final String toUtm(double latitude, double longitude) {
        final EllipsoidParameters params = new EllipsoidParameters(this);
        // Longitude 180 is excluded because the zone formula would yield 61; 179.9 still gives
        // zone 60.
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude >= 180) {
            throw new IllegalArgumentException("Legal ranges: latitude [-90,90], longitude [-180,180).");
        }
        // The degree value is kept for LatitudeBand.letterFor; everything after this line works in
        // radians.
        final double latitudeDegrees = latitude;
        latitude = Math.PI * latitude / 180;
        params.radiusMeridian      = params.semiMajorAxis * (1 - params.eccentricity * params.eccentricity) / Math.pow((1 - Math.pow((params.eccentricity * Math.sin(latitude)), 2)), 3D/2D);
        params.radiusPrimeVertical = params.semiMajorAxis / Math.pow((1 - Math.pow((params.eccentricity * Math.sin(latitude)), 2)), 1D/2D);
        // Zone from longitude: 18.07 gives (int)(18.07/6)+31 = 34, with central meridian 34*6-183
        // = 21; -3.7 gives (int)(176.3/6)+1 = 30, with meridian -3.
        final double lng = (longitude < 0) ? (int)((longitude + 180) / 6) + 1 : (int)(longitude / 6) + 31;
        final double lambda0 = (lng * 6 - 183);
        // Offset from the central meridian in units of 10,000 arc seconds, so 18.07 in zone 34
        // gives (18.07-21)*0.36 = -1.0548. The coefficients below carry the matching powers 10^4,
        // 10^8, 10^12 and 10^16 so that each term comes out in metres.
        params.lambdaCoeff = (longitude - lambda0) * 3600 / 10000;
        // Signed meridian arc from the equator in metres, so southern latitudes give a negative
        // length.
        params.meridianArcLength = params.meridianArcCoefficient * latitude - params.arcCoeffA * Math.sin(latitude * 2) + params.arcCoeffB * Math.sin(latitude * 4) - params.arcCoeffC * Math.sin(latitude * 6) + params.arcCoeffD * Math.sin(latitude * 8);
        params.northingBase = (params.meridianArcLength * params.scaleFactor);
        params.coefficientU = params.radiusPrimeVertical * Math.sin(latitude) * Math.cos(latitude) * Math.pow(params.arcsecToRad, 2) * params.scaleFactor * 100000000 / 2;
        params.coefficientV = Math.pow(params.arcsecToRad, 4) * params.radiusPrimeVertical * Math.sin(latitude) * Math.pow(Math.cos(latitude), 3) / 24 * (5 - Math.pow((Math.tan(latitude)), 2) + params.secondEccentricitySquared * 9 * (Math.pow(Math.cos(latitude), 2)) + Math.pow(params.secondEccentricitySquared, 2) * 4 * (Math.pow(Math.cos(latitude), 4))) * params.scaleFactor * 10000000000000000D;
        params.eastingScale = params.radiusPrimeVertical * Math.cos(latitude) * params.arcsecToRad * params.scaleFactor * 10000;
        params.coefficientX = Math.pow((params.arcsecToRad * Math.cos(latitude)), 3) * (params.radiusPrimeVertical / 6) * (1 - Math.pow(Math.tan(latitude), 2) + params.secondEccentricitySquared * (Math.pow(Math.cos(latitude), 2))) * params.scaleFactor * 1000000000000D;
        params.coefficientY = Math.pow(params.lambdaCoeff * params.arcsecToRad, 6) * params.radiusPrimeVertical * Math.sin(latitude) * Math.pow(Math.cos(latitude), 5) / 720 * (61 - 58 * Math.pow(Math.tan(latitude), 2) + Math.pow(Math.tan(latitude), 4) + 270 * params.secondEccentricitySquared * Math.pow(Math.cos(latitude), 2) - 330 * params.secondEccentricitySquared * Math.pow((Math.sin(latitude)), 2)) * params.scaleFactor * 1E24;

        final String zone = (String.valueOf((longitude < 0) ? (int)((longitude + 180) / 6) + 1 : (int)(longitude / 6) + 31));
        // Zones 1 to 9 are padded to two digits, for example "05".
        final String ups = (zone.length() == 1) ? "0" + zone : zone;
        final LatitudeBand latitudeBand = new LatitudeBand(this);
        final String utmZone = latitudeBand.letterFor(latitudeDegrees);
        // The 500,000 m false easting puts the central meridian at 500000 and keeps eastings
        // positive.
        final double utmEasting = params.eastingScale * params.lambdaCoeff + params.coefficientX * Math.pow(params.lambdaCoeff, 3) + 500000;
        // Southern points add the 10,000,000 m false northing to their negative arc length.
        final double utmNorthing = (latitude < 0)
            ? params.northingBase + params.coefficientU * params.lambdaCoeff * params.lambdaCoeff +
                                  params.coefficientV * Math.pow(params.lambdaCoeff, 4) + 10000000
            : params.northingBase + params.coefficientU * params.lambdaCoeff * params.lambdaCoeff +
                                  params.coefficientV * Math.pow(params.lambdaCoeff, 4);

        // The order is zone, band letter, easting, northing, which
        // UtmInverseConverter.calculateLatLon splits on single spaces.
        return ups + " " + utmZone + " " + Double.toString(utmEasting) + " " +
            Double.toString(utmNorthing);
    }

    public final double[] toLatLon(String utmCoord) {
        // A new instance is made for each call, since the inverse keeps its intermediate values in
        // fields.
        UtmInverseConverter inverseConverter = new UtmInverseConverter(this);
        return inverseConverter.calculateLatLon(utmCoord);
    }

    // Meridian arc length from the equator to latitude phi (radians).
    private static double meridianArc(double phi, double a, double e2) {
        // Series in e2 up to the cubic term; its phi coefficient is the same divisor fromUtm uses
        // to turn arc length into mu.
        return a * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * phi
                - (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * phi)
                + (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * phi)
                - (35 * e2 * e2 * e2 / 3072) * Math.sin(6 * phi));
    }

    /**
     * Transverse Mercator inverse: grid x (easting) and y (northing) to {latitude, longitude} in
     * degrees, for central meridian lon0 and origin latitude lat0 (degrees), false easting and
     * northing, scale factor k0, semi-major axis a and eccentricity squared e2.
     */
    public final double[] fromUtm(double x, double y, double lon0, double lat0, double falseEasting,
                                  double falseNorthing, double k0, double a, double e2) {
        final double ep2 = e2 / (1 - e2);
        // Arc length at the origin latitude plus the true northing unscaled by k0; with lat0 0 and
        // falseNorthing 0 this is just y/k0.
        final double m = meridianArc(Math.toRadians(lat0), a, e2) + (y - falseNorthing) / k0;
        final double mu = m / (a * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256));
        final double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
        // Footpoint latitude phi1, whose meridian arc equals m, from a series in e1 and mu.
        final double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
        final double sin1 = Math.sin(phi1);
        final double c1 = ep2 * Math.cos(phi1) * Math.cos(phi1);
        final double t1 = Math.tan(phi1) * Math.tan(phi1);
        final double n1 = a / Math.sqrt(1 - e2 * sin1 * sin1);
        final double r1 = a * (1 - e2) / Math.pow(1 - e2 * sin1 * sin1, 1.5);
        // Easting distance from the central meridian in units of the prime-vertical radius; when x
        // equals falseEasting, d is 0 and the result is exactly (phi1, lon0).
        final double d = (x - falseEasting) / (n1 * k0);
        final double lat = phi1 - (n1 * Math.tan(phi1) / r1) * (d * d / 2
                - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * Math.pow(d, 4) / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
        final double lon = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / Math.cos(phi1);
        // The latitude takes its sign from y, so no hemisphere letter is needed; callers pick
        // falseNorthing, such as 10000000 for southern UTM.
        return new double[] { Math.toDegrees(lat), lon0 + Math.toDegrees(lon) };
    }
}
