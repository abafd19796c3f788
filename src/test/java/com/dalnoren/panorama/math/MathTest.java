/*
 * Checks the Quaternion, Matrix4 and Vector3 classes: axis-angle rotations must survive a trip
 * through a matrix, multiply must keep its operand order, and normalize must handle both a zero
 * vector and an ordinary one.
 */
package com.dalnoren.panorama.math;

import org.junit.Test;

import static org.junit.Assert.*;

public class MathTest {

    static void assertQuaternion(double w, double x, double y, double z, Quaternion q) {
        assertArrayEquals(new double[]{w, x, y, z}, new double[]{q.w, q.x, q.y, q.z}, 1e-9);
    }

    @Test
    public void axisAngleToMatrixAndBack() {
        Vector3[] axes = {new Vector3(2, 0, 0), Vector3.Y_AXIS, Vector3.Z_AXIS, new Vector3(1, 1, 1)};
        for (Vector3 axis : axes) {
            for (double degrees : new double[]{0, 90, 180, 270}) {
                Quaternion q = new Quaternion(axis.copy(), degrees);
                Matrix4 matrix = new Matrix4();
                q.copyToMatrix(matrix);
                Quaternion back = new Quaternion().setFromMatrix(matrix);
                // q and -q are the same rotation, so setFromMatrix may return either; the sign of
                // the dot product picks which one to compare against.
                double sign = Math.signum(back.w * q.w + back.x * q.x + back.y * q.y + back.z * q.z);
                assertQuaternion(q.w * sign, q.x * sign, q.y * sign, q.z * sign, back);
            }
        }
        double half = Math.sqrt(0.5);
        // The axis (0, 0, 5) is not unit length, so this checks that the constructor normalizes
        // it: 90 degrees gives w = cos 45° = sqrt(0.5) and z = sin 45°.
        assertQuaternion(half, 0, 0, half, new Quaternion(new Vector3(0, 0, 5), 90));
    }

    @Test
    public void multiplyPutsTheArgumentOnTheLeft() {
        Quaternion aboutX = new Quaternion(Vector3.X_AXIS, 90);
        Quaternion aboutZ = new Quaternion(Vector3.Z_AXIS, 90);
        // aboutX.multiply(aboutZ) gives the product aboutZ × aboutX, and swapping the operands
        // flips only the sign of y.
        assertQuaternion(0.5, 0.5, 0.5, 0.5, aboutX.copy().multiply(aboutZ));
        assertQuaternion(0.5, 0.5, -0.5, 0.5, aboutZ.copy().multiply(aboutX));
    }

    @Test
    public void normalize() {
        Vector3 zero = new Vector3();
        // A zero vector stays zero and normalize returns 0 rather than dividing by zero; for (3,
        // 4, 0) the length is 5 and the return value is its reciprocal, 0.2.
        assertEquals(0, zero.normalize(), 0);
        assertEquals(0, zero.lengthSquared(), 0);
        Vector3 v = new Vector3(3, 4, 0);
        assertEquals(0.2, v.normalize(), 1e-9);
        assertArrayEquals(new double[]{0.6, 0.8, 0}, new double[]{v.x, v.y, v.z}, 1e-9);
        Vector3 diagonal = new Vector3(1, 1, 1);
        diagonal.normalize();
        assertTrue(diagonal.isNormalized());
        // An unnormalized (1, 1, 1) has length sqrt(3), so it must not count as normalized.
        assertFalse(new Vector3(1, 1, 1).isNormalized());
    }
}
