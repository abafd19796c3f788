/*
 * 4x4 matrix of doubles stored column-major, so element (row, col) sits at values[4*col+row]. New
 * matrices start as identity. Data comes in from float arrays laid out the OpenGL way and goes out
 * to double or float arrays. getData exposes the live array, which is how Quaternion.copyToMatrix
 * writes a rotation straight into a matrix, while Quaternion.setFromMatrix reads one back through
 * copyTo.
 */
package com.dalnoren.panorama.math;

/**
 * 4x4 matrix - used by {@link com.dalnoren.panorama.math.Quaternion}, for example
 */
public final class Matrix4 {
	// values[4 * col + row]
	private double[] values = new double[16];
	private float[] floatValues = new float[16];

	private double[] doubleTemp = new double[16];

	private final Quaternion rotation = new Quaternion();
	private final Vector3 translation = new Vector3();
	private final Vector3 scale = new Vector3();
	private final Vector3 tmp = new Vector3();

	public Matrix4() {
		setIdentity();
	}

	/**
	 * The field initialiser gives this instance its own array before set copies other's values
	 * into it.
	 */
	public Matrix4(Matrix4 other) { set(other); }

	public Matrix4 setIdentity() {
		// Only the diagonal entries 0, 5, 10 and 15 are one.
		values[0] = 1;
		values[1] = 0;
		values[2] = 0;
		values[3] = 0;
		values[4] = 0;
		values[5] = 1;
		values[6] = 0;
		values[7] = 0;
		values[8] = 0;
		values[9] = 0;
		values[10] = 1;
		values[11] = 0;
		values[12] = 0;
		values[13] = 0;
		values[14] = 0;
		values[15] = 1;
		return this;
	}

	public Matrix4 set(Matrix4 other) {
		// Copies element by element, so the two matrices do not share storage afterwards.
		other.copyTo(values);
		return this;
	}

	public Matrix4 setFromArray(float[] matrix) {
		// The source array must be column-major, as android.opengl.Matrix uses, and hold at least
		// 16 elements; each float widens exactly to double.
		values[0] = matrix[0];
		values[1] =  matrix[1];
		values[2] = matrix[2];
		values[3] =  matrix[3];
		values[4] = matrix[4];
		values[5] = matrix[5];
		values[6] = matrix[6];
		values[7] =  matrix[7];
		values[8] = matrix[8];
		values[9] = matrix[9];
		values[10] =  matrix[10];
		values[11] =  matrix[11];
		values[12] = matrix[12];
		values[13] = matrix[13];
		values[14] = matrix[14];
		values[15] = matrix[15];
		return this;
	}

	public void copyTo(double[] data) {
		// The destination needs at least 16 elements, or arraycopy throws.
		System.arraycopy(values, 0, data, 0, 16);
	}

	public void copyToFloatArray(float[] data) {
		// Each value narrows to float and loses precision beyond float range.
		data[0] = (float) values[0];
		data[1] = (float) values[1];
		data[2] = (float) values[2];
		data[3] = (float) values[3];
		data[4] = (float) values[4];
		data[5] = (float) values[5];
		data[6] = (float) values[6];
		data[7] = (float) values[7];
		data[8] = (float) values[8];
		data[9] = (float) values[9];
		data[10] = (float) values[10];
		data[11] = (float) values[11];
		data[12] = (float) values[12];
		data[13] = (float) values[13];
		data[14] = (float) values[14];
		data[15] = (float) values[15];
	}

	/**
	 * @return in column-major order
	 */
	public double[] getData() {
		// Returns the live array, so writes change this matrix. Quaternion.copyToMatrix
		// relies on this.
		return values;
	}


	/**
	 * @return duplicate
	 */
	public Matrix4 copy() {
		return new Matrix4(this);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public String toString() {
		// Printed as rows: row r reads values[r], values[4+r], values[8+r] and values[12+r], so
		// the translation column appears on the right.
		return "["+values[0]+"|"+values[4]+"|"+values[8]+"|"+values[12]+"]\n"
				+ "["+values[1]+"|"+values[5]+"|"+values[9]+"|"+values[13]+"]\n"
				+ "["+values[2]+"|"+values[6]+"|"+values[10]+"|"+values[14]+"]\n"
				+ "["+values[3]+"|"+values[7]+"|"+values[11]+"|"+values[15]+"]\n";
	}
}
