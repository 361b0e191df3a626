package acorn.core;

/**
 * The TrigFunctions utilities class.
 */
public abstract class TrigFunctions {
	
	/**
	 * Returns the the arcsine function value of angle in the range -pi/2 to pi/2. 
	 */
	public static double arcsin(double angle) {
		boolean sign;
		if (angle < 0.0d) {
			angle = -angle; sign = true;
		}
		else sign = false;
		// Magnitudes above 1 lie outside the domain of arcsine.
		if (angle > 1.0d ) return Double.NaN;
		final double temp = Math.sqrt(1.0d - angle * angle);
		// Above 1/sqrt(2), about 0.7071, this form keeps the ratio at or below 1 and avoids
		// dividing by zero. For an input of 1, temp is 0 and the result is pi/2.
		if (angle > (1.0d / Math.sqrt(2.0d))) angle = Math.PI / 2d - arctan(temp / angle);
		else angle = arctan(angle / temp);
		if (sign) return -angle;
		else return angle;
	} 
	
	/**
	 * Returns the the arctangent function value of angle in the range -pi/2 to pi/2. 
	 */
	public static double arctan(double angle) {
		if (angle > 0) return arctanReduced(angle);
		else return -arctanReduced(-angle);
	}
	
	private static double arctanReduced(double angle) {
		// The bounds are tan(pi/8) and tan(3pi/8), so the polynomial only sees arguments up to
		// about 0.414. The middle range is shifted by pi/4; for example, 1 maps to 0, giving pi/4.
		if (angle < 0.41421356237309503d) return arctanPolynomial(angle);
		if (angle > 2.414213562373095d) return Math.PI / 2d - arctanPolynomial(1d / angle);
		else return arctanPolynomial((angle - 1.0d) / (angle + 1.0d)) + Math.PI / 4d;
	}
	
	// Rational approximation of arctan for the reduced argument range
	private static double arctanPolynomial(double X) {
		final double XX = X * X;
		final double num = ((((16.15364129822302 * XX) + 268.42548195503974) * XX + 1153.029351540485) * XX + 1780.406316433197) * XX + 896.7859740366387;
		return num / (((((XX + 58.95697050844462) * XX + 536.2653740312153) * XX + 1666.7838148816338) * XX + 2079.33497444541) * XX + 896.7859740366387) * X;
	}
}
