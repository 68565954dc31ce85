package se.branefen.gpsorienteringdemo;

/**
 * Holds WGS84 constants plus intermediate terms of the forward projection. toUtm fills a new
 * instance on every call.
 */
final class EllipsoidParameters {

    final UtmConverter owner;
    double semiMajorAxis;
    double semiMinorAxis;
    double flattening;
    double inverseFlattening;
    double meanRadius;
    double eccentricity;
    double secondEccentricitySquared;
    double thirdFlattening;
    double radiusMeridian;
    double radiusPrimeVertical;
    double scaleFactor;
    double meridianArcLength;
    double meridianArcCoefficient;
    double arcCoeffA;
    double arcCoeffB;
    double arcCoeffC;
    double arcCoeffD;
    double lambdaCoeff;
    double arcsecToRad;
    double northingBase;
    double coefficientU;
    double coefficientV;
    double eastingScale;
    double coefficientX;
    double coefficientY;

    EllipsoidParameters(UtmConverter converter) {
        this.owner = converter;
        // Ellipsoid parameters for WGS84.

        // Semimajor axis (a).
        this.semiMajorAxis = 6378137.00;
        // Semiminor axis (b).
        this.semiMinorAxis = 6356752.314;
        // Ellipsoid flattening (f=(a-b)/a).
        this.flattening = 0.00335281066474748;
        // Inverse flattening (1/f).
        this.inverseFlattening = 298.257223563;
        // Mean radius (R).
        this.meanRadius = Math.pow((this.semiMajorAxis * this.semiMinorAxis), 1D/2D);
        // UTM scale factor.
        this.scaleFactor = 0.9996;

        // Eccentricity e = sqrt(1 - (b/a)^2)
        // Second eccentricity squared e'2 = e2 / (1 - e2)
        // Third flattening n = (a-b)/(a+b)
        this.eccentricity = Math.sqrt(1 - Math.pow((this.semiMinorAxis / this.semiMajorAxis), 2));
        // For WGS84 this is about 0.0067395.
        this.secondEccentricitySquared = (this.eccentricity * this.eccentricity) / (1 - (this.eccentricity * this.eccentricity));
        // For WGS84, n = 21384.686 / 12734889.314, about 0.0016792.
        this.thirdFlattening = (this.semiMajorAxis - this.semiMinorAxis) / (this.semiMajorAxis + this.semiMinorAxis);

        // Default values; the per-point terms are recomputed for each conversion.
        this.radiusMeridian = 6368573.744;
        this.radiusPrimeVertical = 6389236.914;
        this.meridianArcLength = 5103266.421;
        // Linear term of the meridian arc series in toUtm. Unlike the values above it, it is never
        // recomputed.
        this.meridianArcCoefficient = 6367449.14600;

        // Meridian arc series coefficients.
        this.arcCoeffA = 16038.42955;
        // Coefficients of sin(2φ), sin(4φ), sin(6φ) and sin(8φ) in the meridian arc length,
        // alongside arcCoeffA.
        this.arcCoeffB = 16.83261333;
        this.arcCoeffC = 0.021984404;
        this.arcCoeffD = 0.000312705;

        this.lambdaCoeff = -0.483084;
        // arcsec2rad
        // (1 / 3600) * (Math.PI / 180)
        this.arcsecToRad = 4.84814e-06;

        // meridianArcLength * scaleFactor
        this.northingBase = 5101225.115;
        this.coefficientU = 3750.291596;
        this.coefficientV = 1.397608151;
        this.eastingScale = 214839.3105;
        this.coefficientX = -2.995382942;
        this.coefficientY = -0.000000100541;
    }
}
