package se.branefen.gpsorienteringdemo;

public final class UtmConverter {

    /**
     * Returns "zone band easting northing". Single-digit zones are padded, and easting and
     * northing are in metres.
     */
    public final String toUtm(double latitude, double longitude) {
        // Each call gets a fresh parameter set, because the per-point terms are written into it.
        final EllipsoidParameters params = new EllipsoidParameters(this, (byte) 0);
        // Longitude 180 is rejected because the zone formula would give zone 61.
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude >= 180) {
            throw new IllegalArgumentException("Legal ranges: latitude [-90,90], longitude [-180,180).");
        }
        final double latitudeDegrees = latitude;
        // The degree value is kept for the latitude band lookup, while the trigonometry below
        // needs radians.
        latitude = Math.PI * latitude / 180;
        params.radiusMeridian      = params.semiMajorAxis * (1 - params.eccentricity * params.eccentricity) / Math.pow((1 - Math.pow((params.eccentricity * Math.sin(latitude)), 2)), 3D/2D);
        params.radiusPrimeVertical = params.semiMajorAxis / Math.pow((1 - Math.pow((params.eccentricity * Math.sin(latitude)), 2)), 1D/2D);
        // Zones count 1 to 60 eastward from -180. For example, longitude -3 gives (int)(177/6)+1 =
        // 30, with central meridian 30*6-183 = -3.
        final double lng = (longitude < 0) ? (int)((longitude + 180) / 6) + 1 : (int)(longitude / 6) + 31;
        final double lambda0 = (lng * 6 - 183);
        // The offset from the central meridian is in units of 10000 arcseconds; 2 degrees gives
        // 0.72. The large power-of-ten factors on the series terms undo this scaling.
        params.lambdaCoeff = (longitude - lambda0) * 3600 / 10000;
        params.meridianArcLength = params.meridianArcCoefficient * latitude - params.arcCoeffA * Math.sin(latitude * 2) + params.arcCoeffB * Math.sin(latitude * 4) - params.arcCoeffC * Math.sin(latitude * 6) + params.arcCoeffD * Math.sin(latitude * 8);
        params.northingBase = (params.meridianArcLength * params.scaleFactor);
        params.coefficientU = params.radiusPrimeVertical * Math.sin(latitude) * Math.cos(latitude) * Math.pow(params.arcsecToRad, 2) * params.scaleFactor * 100000000 / 2;
        params.coefficientV = Math.pow(params.arcsecToRad, 4) * params.radiusPrimeVertical * Math.sin(latitude) * Math.pow(Math.cos(latitude), 3) / 24 * (5 - Math.pow((Math.tan(latitude)), 2) + params.secondEccentricitySquared * 9 * (Math.pow(Math.cos(latitude), 2)) + Math.pow(params.secondEccentricitySquared, 2) * 4 * (Math.pow(Math.cos(latitude), 4))) * params.scaleFactor * 10000000000000000D;
        params.eastingScale = params.radiusPrimeVertical * Math.cos(latitude) * params.arcsecToRad * params.scaleFactor * 10000;
        params.coefficientX = Math.pow((params.arcsecToRad * Math.cos(latitude)), 3) * (params.radiusPrimeVertical / 6) * (1 - Math.pow(Math.tan(latitude), 2) + params.secondEccentricitySquared * (Math.pow(Math.cos(latitude), 2))) * params.scaleFactor * 1000000000000D;
        params.coefficientY = Math.pow(params.lambdaCoeff * params.arcsecToRad, 6) * params.radiusPrimeVertical * Math.sin(latitude) * Math.pow(Math.cos(latitude), 5) / 720 * (61 - 58 * Math.pow(Math.tan(latitude), 2) + Math.pow(Math.tan(latitude), 4) + 270 * params.secondEccentricitySquared * Math.pow(Math.cos(latitude), 2) - 330 * params.secondEccentricitySquared * Math.pow((Math.sin(latitude)), 2)) * params.scaleFactor * 1E24;

        final String zone = (String.valueOf((longitude < 0) ? (int)((longitude + 180) / 6) + 1 : (int)(longitude / 6) + 31));
        // Zone 7 becomes "07", so the zone is always two characters.
        final String ups = (zone.length() == 1) ? "0" + zone : zone;
        final LatitudeBand latitudeBand = new LatitudeBand(this);
        final String utmZone = latitudeBand.letterFor(latitudeDegrees);
        // 500000 m is the false easting at the central meridian.
        final double utmEasting = params.eastingScale * params.lambdaCoeff + params.coefficientX * Math.pow(params.lambdaCoeff, 3) + 500000;
        // Southern latitudes get the 10000000 m false northing, which the inverse removes again.
        final double utmNorthing = (latitude < 0)
            ? params.northingBase + params.coefficientU * params.lambdaCoeff * params.lambdaCoeff +
                                  params.coefficientV * Math.pow(params.lambdaCoeff, 4) + 10000000
            : params.northingBase + params.coefficientU * params.lambdaCoeff * params.lambdaCoeff +
                                  params.coefficientV * Math.pow(params.lambdaCoeff, 4);

        return ups + " " + utmZone + " " + Double.toString(utmEasting) + " " +
            Double.toString(utmNorthing);
    }

    /**
     * Expects the space-separated four-token form that toUtm returns.
     */
    public final double[] toLatLon(String utmCoord) {
        UtmInverseConverter inverseConverter = new UtmInverseConverter(this, (byte) 0);
        return inverseConverter.calculateLatLon(utmCoord);
    }
}
