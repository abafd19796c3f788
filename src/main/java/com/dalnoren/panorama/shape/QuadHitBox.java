/*
 * Builds an axis-aligned quad at a fixed depth as a four-vertex triangle strip, and tests where a
 * direction taken from a matrix meets the plane z = depth.
 */
package com.dalnoren.panorama.shape;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class QuadHitBox extends Mesh {
	float left, right, bottom, top, depth;

	public QuadHitBox(float left, float top, float right, float bottom, float depth) {
		initQuad(left, top, right, bottom, depth, 0, 0);
	}
	/**
	 * Initializes the quad's edges and vertex buffer.
	 * @param left, right, top, bottom: Position of each edge
	 * @param depth: z value
	 * @param insetX, insetY: Texture coordinate inset applied on each edge
	 */
	protected void initQuad(float left, float top, float right, float bottom, float depth, float insetX, float insetY) {
		this.depth = depth;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		
        vertexBuffer = ByteBuffer.allocateDirect(4 * 5 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexBuffer).position(0);
        // Vertex
        addVertex(left, top, depth, 0 + insetX, 0 + insetY);
        addVertex(left, bottom, depth, 0 + insetX, 1 - insetY);
        addVertex(right, top, depth, 1 - insetX, 0 + insetY);
        addVertex(right, bottom, depth, 1 - insetX, 1 - insetY);    
        
        ((Buffer) vertexBuffer).position(0);
	}

	/**
	 * Reads matrix elements 2, 6 and 10 as a direction and scales it to reach z = depth, writing
	 * the distance of that point from (0, 0) into out[0]. Example: depth -450 and direction (0.1,
	 * 0, -0.9) give scale 500, point (50, 0) and distance 50. With front false the z part must be
	 * below -0.2, with front true above 0.2; otherwise the method returns false and leaves out
	 * untouched.
	 */
	public boolean hitTest(float[] matrix, float[] out, boolean front) {
		float[] point = new float[3];
		
		for (int i = 0; i < 3; i++) {
			point[i] = matrix[i * 4 + 2];
		}
		
		if ((!front && point[2] < -0.2f) || (front && point[2] > 0.2f)) {
			float scale = depth / point[2];
			float x = point[0] * scale;
			float y = point[1] * scale;		
			
			if (out != null && out.length > 0)
				out[0] = (float) Math.sqrt(x * x + y * y);
			return x > left && x < right && y < top && y > bottom;
		}
		return false;
	}
}
