/*
 * Checks QuadHitBox.hitTest and the vertex data of SphereMesh. gaze builds a 4x4 column-major
 * matrix whose only nonzero entries are the gaze direction in its third column. The sphere test
 * reads the private vertex array and checks the radius of each position and the range of u.
 */
package com.dalnoren.panorama.shape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ShapesTest {

    /** A matrix whose third column is the gaze direction (x, y, z). */
    static float[] gaze(float x, float y, float z) {
        float[] matrix = new float[16];
        matrix[2] = x;
        matrix[6] = y;
        matrix[10] = z;
        return matrix;
    }

    @Test
    public void quadHitTest() {
        QuadHitBox box = new QuadHitBox(-10, 10, 10, -10, -100);
        float[] out = {-1};
        // This ray reaches z = -100 at (3, 4), inside the box, and out gets 5, its distance from
        // the centre; at (20, 0) the ray misses, but out still gets 20.
        assertTrue(box.hitTest(gaze(0.03f, 0.04f, -1), out, false));
        assertEquals(5f, out[0], 1e-4f);
        assertFalse(box.hitTest(gaze(0.2f, 0, -1), out, false));
        assertEquals(20f, out[0], 1e-4f);

        out[0] = -1;
        // Both cases return false and leave out untouched, as the -1 shows.
        assertFalse(box.hitTest(gaze(0, 0, 1), out, false));
        assertFalse(box.hitTest(gaze(0, 0, -0.1f), out, false));
        assertEquals(-1f, out[0], 0);
        // With the last argument true the facing is reversed: a gaze along +z hits, here 5 from
        // the centre, and one along -z misses.
        assertTrue(box.hitTest(gaze(0.05f, 0, 1), out, true));
        assertEquals(5f, out[0], 1e-4f);
        assertFalse(box.hitTest(gaze(0, 0, -1), out, true));
    }

    @Test
    public void sphereVerticesLieOnRadiusAndSeamCloses() {
        int sectors = 8;
        // Five floats per vertex, with the position first and u at offset 3.
        float[] data = ReflectionHelpers.getField(new SphereMesh(10, sectors, 5), "data");
        float minU = 1, maxU = 0;
        for (int i = 0; i < data.length; i += 5) {
            assertEquals(10, Math.sqrt(data[i] * data[i] + data[i + 1] * data[i + 1] + data[i + 2] * data[i + 2]), 1e-4);
            minU = Math.min(minU, data[i + 3]);
            maxU = Math.max(maxU, data[i + 3]);
            if (data[i + 3] == 1f) {
                // The last column (u = 1) stands where the first (u = 0) does.
                assertEquals(0, data[i], 1e-4);
                assertTrue(data[i + 1] <= 0);
            }
        }
        // u spans exactly 0 to 1, so the texture wraps once around the sphere.
        assertEquals(0f, minU, 0);
        assertEquals(1f, maxU, 0);
    }
}
