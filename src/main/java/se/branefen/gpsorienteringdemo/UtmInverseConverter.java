/*
 * Turns a UTM string of zone, band letter, easting and northing into {latitude, longitude} in
 * degrees, using ellipsoid constants set in the constructor. calculateLatLon solves every point as
 * if it were northern: southern points are mirrored about the equator first and their latitude is
 * negated at the end. Each intermediate value lands in an instance field, so a call overwrites the
 * previous call's values.
 */
package se.branefen.gpsorienteringdemo;

final class UtmInverseConverter {

    final UtmConverter owner;
    double easting;
    double northing;
    double e1;
    double polarRadius;
    double equatorialRadius;
    double primeVerticalRadius;
    double meridianRadius;
    double eccentricity;
    double secondEccentricitySquared;
    double scaleFactor;
    String zoneLetters;
    double meridianArcParam;
    double footpointLatitude;
    double normalizedNorthing;
    double easternOffset;
    double normalizedEasting;
    double tanSquared;
    double eccentricityCosSq;
    double normalizedX;
    double footCoeff1, footCoeff2, footCoeff3, footCoeff4;
    double tanOverRadius;
    double halfDSquared;
    double seriesTerm4;
    double seriesTerm5;
    double seriesTerm6;
    double eastingFactor;
    double seriesTerm3;
    double longitudeDelta;
    double centralMeridian;
    int zoneNumber;


    UtmInverseConverter(UtmConverter converter) {
        this.owner = converter;
        // Latitude band letters of the southern hemisphere.
        this.zoneLetters = "ACDEFGHJKLM";
        this.polarRadius = 6356752.314;
        this.equatorialRadius = 6378137.00;

        this.eccentricity = 0.081819191;
        this.secondEccentricitySquared = 0.006739497;
        this.scaleFactor = 0.9996;
    }

    public final double[] calculateLatLon(String utmCoord) {
        final double[] latLong = { 0, 0 };
        // Fewer than four space-separated fields, or a zone or coordinate that does not parse,
        // makes this method throw.
        final String[] coords = utmCoord.split(" ");
        this.zoneNumber = Integer.parseInt(coords[0]);
        final String zoneLetter = coords[1];
        this.easting  = Double.parseDouble(coords[2]);
        this.northing = Double.parseDouble(coords[3]);
        // Any letter in zoneLetters, such as H, marks the point as southern.
        final String ph = (this.zoneLetters.indexOf(zoneLetter) >= 0) ? "S" : "N";
        if (ph.equals("S")) {
            // A southern northing counts from the 10,000,000 m false northing, so 6,000,000 is
            // solved as 4,000,000 m from the equator.
            this.northing = 10000000 - this.northing;
        }
        this.normalizedNorthing = this.northing / this.scaleFactor;
        // The scaled arc length divided by the rectifying radius gives mu, in radians.
        this.meridianArcParam = this.normalizedNorthing / (this.equatorialRadius * (1 - (Math.pow(this.eccentricity, 2) / 4) - (3 * Math.pow(this.eccentricity, 4) / 64) - (5 * Math.pow(this.eccentricity, 6) / 256)));
        this.e1 = (1 - Math.pow((1 - this.eccentricity * this.eccentricity), 1D/2D)) / (1 + Math.pow((1 - this.eccentricity * this.eccentricity), 1D/2D));
        this.footCoeff1 = (3 * this.e1 / 2 - 27 * Math.pow(this.e1, 3) / 32);
        this.footCoeff2 = (21 * Math.pow(this.e1, 2) / 16 - 55 * Math.pow(this.e1, 4) / 32);
        this.footCoeff3 = (151 * Math.pow(this.e1, 3) / 96);
        this.footCoeff4 = (1097 * Math.pow(this.e1, 4) / 512);
        // Footpoint latitude in radians; the radii and tangent terms below are all evaluated
        // there.
        this.footpointLatitude = (this.meridianArcParam + this.footCoeff1 * Math.sin(2 * this.meridianArcParam) + this.footCoeff2 * Math.sin(4 * this.meridianArcParam) + this.footCoeff3 * Math.sin(6 * this.meridianArcParam) + this.footCoeff4 * Math.sin(8 * this.meridianArcParam));

        this.primeVerticalRadius = this.equatorialRadius / (Math.pow(1 - Math.pow((this.eccentricity * Math.sin(this.footpointLatitude)), 2), 1D/2D));
        this.meridianRadius = (this.equatorialRadius * (1 - this.eccentricity * this.eccentricity)) / (Math.pow(1 - Math.pow((this.eccentricity * Math.sin(this.footpointLatitude)), 2), 3D/2D));
        this.tanOverRadius = this.primeVerticalRadius * Math.tan(this.footpointLatitude) / this.meridianRadius;
        // The offset is 500,000 minus easting, positive west of the central meridian, which is why
        // longitudeDelta is later subtracted.
        this.easternOffset = 500000 - this.easting;
        this.normalizedEasting = this.easternOffset / (this.primeVerticalRadius * this.scaleFactor);
        this.halfDSquared = (this.normalizedEasting * this.normalizedEasting) / 2;
        this.tanSquared = Math.pow(Math.tan(this.footpointLatitude), 2);
        this.eccentricityCosSq = this.secondEccentricitySquared * Math.pow(Math.cos(this.footpointLatitude), 2);
        this.seriesTerm4 = (5 + 3 * this.tanSquared + 10 * this.eccentricityCosSq - 4 * this.eccentricityCosSq * this.eccentricityCosSq - 9 * this.secondEccentricitySquared) * Math.pow(this.normalizedEasting, 4) / 24;
        this.seriesTerm6 = (61 + 90 * this.tanSquared + 298 * this.eccentricityCosSq + 45 * this.tanSquared * this.tanSquared - 252 * this.secondEccentricitySquared - 3 * this.eccentricityCosSq * this.eccentricityCosSq) * Math.pow(this.normalizedEasting, 6) / 720;
        this.normalizedX = this.easternOffset / (this.primeVerticalRadius * this.scaleFactor);
        this.seriesTerm3 = (1 + 2 * this.tanSquared + this.eccentricityCosSq) * Math.pow(this.normalizedEasting, 3) / 6;
        this.seriesTerm5 = (5 - 2 * this.eccentricityCosSq + 28 * this.tanSquared - 3 * Math.pow(this.eccentricityCosSq, 2) + 8 * this.secondEccentricitySquared + 24 * Math.pow(this.tanSquared, 2)) * Math.pow(this.normalizedEasting, 5) / 120;
        this.eastingFactor = (this.normalizedX - this.seriesTerm3 + this.seriesTerm5) / Math.cos(this.footpointLatitude);
        this.longitudeDelta = (eastingFactor * 180 / Math.PI);
        // At easting 500000 every series term is zero and the latitude equals the footpoint
        // latitude.
        latLong[0] = ((this.footpointLatitude - this.tanOverRadius * (this.halfDSquared - this.seriesTerm4 + this.seriesTerm6)) * 180 / Math.PI);
        // Zone 33 gives 6*33-183 = 15; a zone of 0 or below falls back to 3.
        this.centralMeridian = (this.zoneNumber > 0) ? (double)6 * this.zoneNumber - 183 : 3;
        // Easting 600000 gives offset -100000, a negative delta, and so a longitude east of the
        // central meridian.
        latLong[1] = this.centralMeridian - this.longitudeDelta;

        if (ph.equals("S")) {
          latLong[0] = -1 * latLong[0];
        }

        return latLong;
    }
}
