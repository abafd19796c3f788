/*
 * Empty abstract base that Mesh and SphereMesh extend; it holds no state.
 */
package com.dalnoren.panorama.shape;

public abstract class Renderable {
	public Renderable() {
		
	}	

}
