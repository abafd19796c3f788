/*
 * Holds an interleaved buffer of five floats per vertex, x y z then u v, which subclasses fill
 * with addVertex and then rewind to 0. enableAttributes points attribute 0 at the positions and
 * attribute 1 at the texture coordinates with a 20-byte stride, and draw issues one triangle strip
 * over all of them.
 */
package com.dalnoren.panorama.shape;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class Mesh extends Renderable {
    protected FloatBuffer vertexBuffer;	
	public Mesh() {
	}    
	
	public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexBuffer.capacity() / 5);		
	}	

	protected void addVertex(float x, float y, float z, float u, float v) {
    	vertexBuffer.put(x);
    	vertexBuffer.put(y);
    	vertexBuffer.put(z);
    	vertexBuffer.put(u);
    	vertexBuffer.put(v);		
	}

	/**
	 * Called to destroy any resources that might still linger around. A derived classes should release
	 * renderable resources here
	 */
	public void release() {
		
	}

	public void enableAttributes() {
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);		
        ((Buffer) vertexBuffer).position(0);
    	GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);
    	((Buffer) vertexBuffer).position(3);
    	GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);		
	}

	public void disableAttributes() {
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);		
	}
}
