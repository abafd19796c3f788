/*
 * Builds a triangle-fan disc of one centre vertex and 512 rim vertices, whose texture coordinates
 * map into the unit square, and draws only a leading fraction of it.
 */
package com.dalnoren.panorama.shape;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ProgressCircle extends Mesh {
	public ProgressCircle(float radius, float depth) {
        float sectors = 512;
        vertexBuffer = ByteBuffer.allocateDirect((int)((sectors + 1) * 5 * 4)).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexBuffer).position(0);
        
		addVertex(0, 0, depth, 0.5f, 0.5f);
        for (int i = 0; i < sectors; i ++) {
        	// Dividing by 511 puts the last rim vertex at -2π, on top of the first, which closes
        	// the circle.
        	float angle = (float) (-2 * Math.PI * i / (sectors - 1));
        	float x = (float) -Math.sin(angle);
        	float y = (float) Math.cos(angle);
 
        	addVertex(x * radius, y * radius, depth, 0.5f+ x * 0.5f, 0.5f + y *  0.5f);
        }

        ((Buffer) vertexBuffer).position(0);
	}

	@Override
	public void draw() {
    	// ignore
	}
	
	public void drawProgress(double progress) {
		int total = vertexBuffer.capacity() / 5;
		// Example: progress 0.5 of 513 vertices gives 256, the centre plus 255 rim vertices, about
		// half the disc.
		int elements = (int)((total * progress));
		if (elements > total)
			elements = total;
		if (elements < 0)
			elements = 0;
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, elements);	
	}

}
