/*
 * Mutable 3D vector of doubles with in-place normalisation and a tolerance-based unit-length test.
 * Quaternion.setFromAxisAngle calls isNormalized and normalises the axis only when that test
 * fails. The static axis constants are ordinary instances with public fields.
 */
package com.dalnoren.panorama.math;

/**
 * Simple 3D vector class <br/>
 */
public class Vector3 {
	public double x, y, z;

	public static final Vector3 X_AXIS = new Vector3(1, 0, 0);
	public static final Vector3 Y_AXIS = new Vector3(0, 1, 0);
	public static final Vector3 Z_AXIS = new Vector3(0, 0, 1);
	public static final Vector3 ZERO = new Vector3(0, 0, 0);

	private Vector3 link = null;

	public Vector3() {
		x = 0;
		y = 0;
		z = 0;
	}

	public Vector3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Normalizes this vector
	 */
	public double normalize() {
		double len = Math.sqrt(x * x + y * y + z * z);
		// A zero vector is left as it is, avoiding division by zero, and an exactly unit vector
		// skips the scaling.
		if ( len != 0.0 && len != 1.0) {
			// The method returns the reciprocal of the length, not the length. For (3, 4, 0) the
			// length is 5, the components become (0.6, 0.8, 0), and 0.2 is returned; a zero vector
			// returns 0 and a unit vector returns 1.
			len = 1.0f / len;
			x *= len;
			y *= len;
			z *= len;
		}
		return len;
	}

	/**
	 * For (1.00000001, 0, 0) the squared length is about 1.00000002, and the difference of 2e-8
	 * fails a tolerance of 1e-8.
	 */
	public boolean isUnitLength(double tolerance) {
		// Squared length is compared with tolerance, so 1e-8 allows a deviation of 1e-8.
		return Math.abs(lengthSquared() - 1) < tolerance;
	}

	public double lengthSquared() {
		return (x * x) + (y * y) + (z * z);
	}

	/**
	 * @return duplicate
	 */
	public Vector3 copy() {
		// New instance with the same components, so later changes to either vector do not affect
		// the other.
		return new Vector3(x, y, z);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	public boolean isNormalized() {
		return isUnitLength(1e-08);
	}

	@Override
	public String toString() {
		final StringBuffer result = new StringBuffer();
		result.append("Vector3 <x, y, z>: ");
		result.append("<").append(x).append(", ").append(y).append(", ").append(z).append(">");
		return result.toString();
	}
}
