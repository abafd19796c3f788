package com.dalnoren.panorama.math;

/**
 * Quaternion class
 */
public final class Quaternion {
	private static final Quaternion ZERO = new Quaternion(0, 0, 0, 0);
	private static final Quaternion EMPTY = new Quaternion(0, 0, 0, 0);
	public double w;
	public double x;
	public double y;
	public double z;


	private Vector3 vectorA = new Vector3();
	private Vector3 vectorB = new Vector3();
	private Vector3 vectorC = new Vector3();

	public Quaternion() {
		setIdentity();
	}

	public Quaternion(double w, double x, double y, double z) {
		set(w, x, y, z);
	}

	/**
	 * angle is in degrees. A non-unit axis is normalized in place, so the caller's vector changes.
	 */
	public Quaternion(Vector3 axis, double angle) {
		setFromAxisAngle(axis, angle);
	}


	public Quaternion setIdentity() {
		w = 1;
		x = 0;
		y = 0;
		z = 0;
		return this;
	}

	/**
	 * Argument order is w, x, y, z.
	 */
	public Quaternion set(double q0, double q1, double q2, double q3) {
		this.w = q0;
		this.x = q1;
		this.y = q2;
		this.z = q3;
		return this;
	}

	/**
	 * Sets the rotation of this {@link Quaternion} from the given rotation matrix.
	 *
	 * @param m00 Component m00 of the rotation matrix
	 * @param m01 Component m01 of the rotation matrix
	 * @param m02 Component m02 of the rotation matrix
	 * @param m10 Component m10 of the rotation matrix
	 * @param m11 Component m11 of the rotation matrix
	 * @param m12 Component m12 of the rotation matrix
	 * @param m20 Component m20 of the rotation matrix
	 * @param m21 Component m21 of the rotation matrix
	 * @param m22 Component m22 of the rotation matrix
	 */
	public Quaternion setFromRotationMatrix(double m00, double m01, double m02, double m10, double m11, double m12, double m20, double m21, double m22) {
		double qw, qx, qy, qz;
		double tr = m00 + m11 + m22;

		// Using trace ≥ 0 keeps s ≥ 1, so 0.5 / s cannot blow up. Otherwise the largest diagonal
		// entry picks the dominant component. Example: for the identity, tr = 3 and s = 2, giving
		// qw = 1. Then s = 0.25 and qx = qy = qz = 0.
		if (tr >= 0) {
			double s = Math.sqrt(tr + 1);
			qw = s * 0.5;
			s = 0.5 / s;
			qx = (m21 - m12) * s;
			qy = (m02 - m20) * s;
			qz = (m10 - m01) * s;
		} else if ((m00 > m11)&&(m00 > m22)) {
			double s = Math.sqrt(1.0 + m00 - m11 - m22);
			qx = s * 0.5; // |x| >= .5
			s = 0.5 / s;
			qy = (m10 + m01) * s;
			qz = (m02 + m20) * s;
			qw = (m21 - m12) * s;
		} else if (m11 > m22) {
			double s = Math.sqrt(1.0 + m11 - m00 - m22);
			qy = s * 0.5; // |y| >= .5
			s = 0.5 / s;
			qx = (m10 + m01) * s;
			qz = (m21 + m12) * s;
			qw = (m02 - m20) * s;
		} else {
			double s = Math.sqrt(1.0 + m22 - m00 - m11);
			qz = s * 0.5; // |z| >= .5
			s = 0.5 / s;
			qx = (m02 + m20) * s;
			qy = (m21 + m12) * s;
			qw = (m10 - m01) * s;
		}

		set(qw, qx, qy, qz);

		return this;
	}

	/**
	 * Sets the rotation of this {@link Quaternion} from the given rotation matrix.
	 *
	 * @param matrix the rotation matrix
	 * @return this quaternion for the purpose of chaining operations together.
	 */
	public Quaternion setFromMatrix(Matrix4 matrix) {
		// Copies into a fresh array each call; the matrix itself is not modified.
		double[] data = new double[16];
		matrix.copyTo(data);
		return setFromRotationMatrix(data[0], data[1], data[2], data[4], data[5], data[6], data[8], data[9], data[10]);
	}

	/**
	 * Multiply the given Quaternion by another and store the values from the multiplication into this
	 * Quaternion.
	 *
	 * @param q1 The left quaternion of the multiplication.
	 * @return this quaternion for the purpose of chaining operations together.
	 */

	public Quaternion multiply(Quaternion q1) {
		// Computes q1 × this (q1 on the left) and stores the result in this. The temporaries are
		// needed because the w term still reads the old x, y and z.
		double lx = q1.w * x + q1.x * w + q1.y * z - q1.z * y;
		double ly = q1.w * y + q1.y * w + q1.z * x - q1.x * z;
		double lz = q1.w * z + q1.z * w + q1.x * y - q1.y * x;
		return set(q1.w * w - q1.x * x - q1.y * y - q1.z * z, lx, ly, lz);
	}

	/**
	 * Sets the rotation of this {@link Quaternion} from the given axis rotation.
	 *
	 * @param axis the axis to rotate around
	 * @param degrees The rotation angle in degrees.
	 * @return this quaternion for the purpose of chaining operations together.
	 */
	public Quaternion setFromAxisAngle(Vector3 axis, double degrees) {
		// Squared length must be within 1e-8 of 1 to skip normalizing. A zero axis stays zero,
		// giving (cos(a/2), 0, 0, 0).
		if (!axis.isNormalized())
			axis.normalize();
		double radians = Math.toRadians(degrees);
		// Example: for 90° about (0, 0, 1), w = cos 45° ≈ 0.7071 and z ≈ 0.7071.
		double sinHalfAngle = Math.sin(radians * .5f);
		w = Math.cos(radians * .5f);
		this.x = axis.x * sinHalfAngle;
		this.y = axis.y * sinHalfAngle;
		this.z = axis.z * sinHalfAngle;
		return this;
	}

	/**
	 <pre>{@code
	 | 1 - 2(y2 + z2)	2(xy - wz)		2(xz + wy)		0 |
	 m = | 2(xy + wz)		1 - 2(x2 + z2)	2(yz - wx)		0 |
	 | 2(xz - wy)		2(yz + wx)		1 - 2(x2 + y2)	0 |
	 | 0				0				0				1 |
	 }</pre>
	 */
	public void toMatrixArray(double[] matrix) {
		// TODO: Move "2" to a var to multiply?
		double xx = x * x;
		double yy = y * y;
		double zz = z * z;
		double xy = x * y;
		double xz = x * z;
		double yz = y * z;
		double wx = w * x;
		double wy = w * y;
		double wz = w * z;
		// The formula holds only for a unit quaternion. matrix needs 16 slots, and all are
		// overwritten. Example: (1, 0, 0, 0) gives the identity.
		matrix[0] = 1 - 2 * (yy + zz); // matrix.M00
		matrix[1] = 2 * (xy - wz);	// matrix.M10
		matrix[2] = 2 * (xz + wy);	// matrix.M20
		matrix[3] = 0;			// matrix.M30
		matrix[4] = 2 * (xy + wz);	// matrix.M01
		matrix[5] = 1 - ((zz + xx) * 2);	// matrix.M11
		matrix[6] = 2 * (yz - wx);	// matrix.M21
		matrix[7] = 0;			// matrix.M31
		matrix[8] = 2 * (xz - wy);	// matrix.M02
		matrix[9] = 2 * (yz + wx);	// matrix.M12
		matrix[10] = 1 - ((xx + yy) * 2);	// matrix.M22
		matrix[11] = 0;			// matrix.M32
		matrix[12] = 0;			// matrix.M03
		matrix[13] = 0;			// matrix.M13
		matrix[14] = 0;			// matrix.M23
		matrix[15] = 1;			// matrix.M33
	}

	/**
	 * @return a duplicate of this {@link Quaternion}
	 */
	public Quaternion copy() {
		return new Quaternion(w, x, y, z);
	}

	public void copyToMatrix(Matrix4 matrix) {
		// Writes this rotation into the matrix's live array, replacing all 16 values. The
		// quaternion itself is unchanged.
		toMatrixArray(matrix.getData());
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	/**
	 * @return whether the components of the given quaternion are equal to the components of this one
	 */
	@Override
	public boolean equals(Object obj) {
		// Components are compared exactly. q and -q describe the same rotation but are unequal,
		// and a NaN component never matches.
		if (this == obj)
			return true;
		if (!(obj instanceof Quaternion))
			return false;
		Quaternion other = (Quaternion) obj;
		if (x != other.x)
			return false;
		if (y != other.y)
			return false;
		if (z != other.z)
			return false;
		if (w != other.w)
			return false;
		return true;
	}

	@Override
	public String toString() {
		final StringBuffer result = new StringBuffer();
		result.append("Quaternion <w, x, y, z>: ");
		result.append("<").append(w).append(", ").append(x).append(", ").append(y).append(", ").append(z).append(">");
		return result.toString();
	}


}
