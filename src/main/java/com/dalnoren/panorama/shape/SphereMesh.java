/*
 * Builds a sphere around the z axis as one triangle strip of interleaved position and texture
 * coordinates, five floats per vertex. The constructor first computes a grid of lines rings by
 * sectors columns, then copies it row by row into data, with duplicated vertices joining the rows.
 * The attribute and draw methods use the same layout and slots 0 and 1 as Mesh.
 */
package com.dalnoren.panorama.shape;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SphereMesh extends Renderable {

    private float[] data;
	private FloatBuffer vertexBuffer;
	
    public SphereMesh(float radius, int sectors, int lines) {
        float[][] vertices = new float[sectors * lines][];
        for (int i = 0; i < lines; i ++) {
        	// a runs from 0 to 1 along a cosine curve, so rings lie closer together near the
        	// poles; the first ring sits at height -radius, the last at +radius, and a doubles as
        	// v.
        	double a = (1 - Math.cos(i / (lines - 1.0) * Math.PI)) / 2;      	
        	double latitude = Math.PI * (1 - a);
        	float height = (float) (radius * Math.cos(latitude));
        	double sinLatitude = Math.sin(latitude);
        	for (int s = 0; s < sectors; s ++) {
        		double b = s / (sectors - 1.0);
        		double longitude = (b * 2 - 1) * Math.PI; 
        		// The last column keeps u = 1 but takes the first column's longitude, so both seam
        		// columns get identical positions.
        		if (s == sectors - 1)
        			longitude = -Math.PI;
        		float x = (float) (radius * Math.sin(longitude) * sinLatitude);
        		float y = (float) (Math.cos(longitude) * radius * sinLatitude);
        		float u = (float) b;
        		float v = (float) a;
        		float vertex[] = new float[] { x, y, height, u, v };
        		vertices[i * sectors + s] = vertex;
        	}
        }
        
        int index = 0;
        data = new float[(lines - 1) * 5 * ((sectors - 1) * 6 + 2)];
        /*
         * Note: This is what lines (v) and sectors (u) should be represented on a normal axis
         * 
         *  (i - 1) +---+ (i - 1)
         *          |   |        
         *   (i)    +---+ (i)    
         *        (s)   (s + 1)
         */
        for (int i = 0; i < lines - 1; i++) {
        	// Repeat the vertex twice for degenerate triangles
        	System.arraycopy(vertices[i * sectors], 0, data, index, 5);
        	index += 5;
        	
    		// Each quad adds v(i,s), v(i,s+1), v(i+1,s), v(i+1,s+1), v(i+1,s), v(i,s+1) in that
    		// order, with iup and idown naming the shared corners.
    		for (int s = 0; s < sectors - 1; s ++) {    			    			
    			int iup = i * sectors + (s + 1);
    			int idown = (i + 1) * sectors + s;

    			System.arraycopy(vertices[i * sectors + s], 0, data, index, 5);
    			index += 5;
    			// fishnet pattern (outer triangle) 
    			// | \ |
    			System.arraycopy(vertices[iup], 0, data, index, 5);
    			index += 5;
    			// / \
    			System.arraycopy(vertices[idown], 0, data, index, 5);
    			index += 5;
    			System.arraycopy(vertices[(i + 1) * sectors + (s + 1)], 0, data, index, 5);
    			index += 5;
    			// inner triangle
    			// |/ |
    			System.arraycopy(vertices[idown], 0, data, index, 5);
    			index += 5;
    			// | /|
    			System.arraycopy(vertices[iup], 0, data, index, 5);
    			index += 5;
    		}
    		// Duplicate the last vertex twice for degenerate triangle
        	System.arraycopy(vertices[i * sectors + sectors - 1], 0, data, index, 5);
        	index += 5;
        }
        
        // Allocate vertex buffers
        vertexBuffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();        
        ((Buffer) vertexBuffer.put(data)).position(0);
    }
     
	public void enableAttributes() {
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);		
        ((Buffer) vertexBuffer).position(0);
    	GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);
    	((Buffer) vertexBuffer).position(3);
    	GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);		
	}

	public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexBuffer.capacity() / 5);
	}

	public void disableAttributes() {
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);
		
	}    
}
