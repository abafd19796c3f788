/*
 * Draws a ring-shaped video menu with OpenGL ES 2.0 and turns a gaze held on one spot into
 * choices. setMenuItems and then createResources must run before draw, because only
 * createResources builds the shader, the quads and the textures, and it does so only when items
 * exist. Each frame draws either the ring of thumbnails, timing a 3-second hover on one item, or,
 * once a video is chosen, a close button whose 3-second gaze requests going back. Requests are
 * raised in one frame and acted on in a later frame where click is true, and listener callbacks
 * are posted through a Handler.
 */
package com.dalnoren.panorama.menu;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;

import com.dalnoren.panorama.gl.GlProgram;
import com.dalnoren.panorama.gl.GlUtil;
import com.dalnoren.panorama.model.MenuItem;
import com.dalnoren.panorama.shape.ProgressCircle;
import com.dalnoren.panorama.shape.QuadHitBox;

import java.util.ArrayList;

public class MenuRenderer {
	// Shape
	private QuadHitBox thumbHitBox, textHitBox, highlightHitBox;
	private QuadHitBox closeHitBox, ringHitBox;
	private QuadHitBox crossHitBox;
	// Progress shape for mouse click/gaze
	private ProgressCircle progressCircle;
	// Menu items
	private ArrayList<MenuItem> menuItems;
	private boolean overlayEnabled;
	
	public interface MenuListener {
		void onSelectedVideoURL(String url);		
		void onBackMenu();		
	}
	
	private final MenuListener listener;
	private Context context;
	/**
	 * new Handler() binds to the looper of the thread that constructs this renderer, so listener
	 * callbacks run on that thread and not inside draw.
	 */
	Handler handler = new Handler();
	/**
	 * Seconds at which the close-button countdown started; it is reset whenever the gaze leaves
	 * the ring area and after each back request.
	 */
	double animStartTime;
	
	public MenuRenderer(Context context, MenuListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * Looks up a drawable by name in the app package, opens it as a raw stream and returns
	 * GlUtil.loadTexture's result, which the draw methods bind as a texture.
	 */
	private int loadTexture(Resources resources, String textureName) {
		return GlUtil.loadTexture(resources.openRawResource(
				resources.getIdentifier(textureName, "drawable", context.getPackageName())));		
	}
	
	private int[][] thumbTextures;
	private int highlightTexture, highlightRingTexture, crossTexture, closeTexture, logoTexture;
	
	private GlProgram shader;
	
	/**
	 * Builds mipmaps for a texture that is already loaded and switches its minification filter to
	 * trilinear; it leaves no texture bound afterwards.
	 */
	private void generateMipmap(int texture) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}
	
    /**
     * Texture coordinates go through u_TMatrix, which createResources sets to identity, while
     * positions use u_MVPMatrix.
     */
    String vertexShaderSource = "" //
	        + "attribute vec3 a_position;\n"
	        + "attribute vec2 a_texCoord0;\n"
	        + "\n"
	        + "varying vec2 v_texCoord0;\n"
	        + "\n"
	        + "uniform mat4 u_MVPMatrix;\n"
	        + "uniform mat4 u_TMatrix;\n"
	        + "\n"
	        + "void main() {\n"
	        + "    v_texCoord0 = (u_TMatrix * vec4(a_texCoord0, 0, 0)).xy;\n"
	        + "    gl_Position = u_MVPMatrix * vec4(a_position, 1);\n"
	        + "}\n" //
	        + "";	
	
	String fragmentShaderSource = "" //
	        + "uniform sampler2D u_texture0;\n"
	        + "uniform lowp vec4 u_multiplier;\n"
	        + "varying highp vec2 v_texCoord0;\n"
	        + "\n"
	        + "void main() {\n"
	        + "    gl_FragColor = texture2D(u_texture0, mod(v_texCoord0, vec2(1, 1))) * u_multiplier;\n"
	        + "}\n" //
	        + "";
	
	float[] transform = new float[16];

	private boolean videoSelected;

	/**
	 * Set after a 3-second hover, and turned into a selection by the next draw call whose click is
	 * true.
	 */
	private boolean selectRequested;

	/**
	 * Draws the close quad and, on click frames, measures how far the gaze lands from the centre
	 * of that quad to drive a 3-second countdown that ends in backRequested. ringVisible and
	 * selectVisible change only on click frames, so the frames between them reuse the last values.
	 */
	private void drawSelection(float[] pvMatrix, float[] viewMatrix, float[] mvpMatrix, boolean click) {		
		double now = System.currentTimeMillis() / 1000d;
		
		shader.use();
		shader.setUniformMatrix4("u_MVPMatrix", 1, false, mvpMatrix, 0);
		shader.setUniformMatrix4("u_TMatrix", 1, false, transform, 0);
		shader.setUniformVec4("u_multiplier", 1, 1, 1, 1);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, closeTexture);
		closeHitBox.enableAttributes();
		closeHitBox.draw();		
		closeHitBox.disableAttributes();
		
		// For example, 1.5 seconds after the countdown started, progress is 0.5 and half the ring
		// is drawn; progress reaches 1 at 3 seconds.
		double progress = (now - animStartTime) / 3;
		
		if (click) {
		    // Starts far beyond either threshold, so a miss in which hitTest leaves the value
		    // untouched counts as outside both areas.
		    float[] hitResult = new float[] { 100000 } ;
		    Matrix.transposeM(this.inverseScratch, 0, mvpMatrix, 0);
			
		    // Only the distance from the centre is used, not whether the box was hit
		    closeHitBox.hitTest(this.inverseScratch, hitResult, false);
		    // With six items menuRadius is about 63, so the ring shows within about 79 units of
		    // the centre and the cross within 150.
		    ringVisible = hitResult[0] < menuRadius * 1.25f;
		    selectVisible = hitResult[0] < 150;
		    if (!ringVisible) {
		    	progress = 0;
		    	animStartTime = now;
		    }
		    if (progress >= 1)
		    	backRequested = true;
		} 		
		
		if (ringVisible) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, highlightRingTexture);
			progressCircle.enableAttributes();
			progressCircle.drawProgress(progress);
			progressCircle.disableAttributes();
		}
		
		if (selectVisible)
			drawCross(viewMatrix);
		shader.unuse();		
		
		GLES20.glDisable(GLES20.GL_BLEND);		
	}
	
	/**
	 * Draws every item rotated around the viewer and highlights the item whose thumbnail the gaze
	 * crosses. While the gaze stays within menuRadius of that item on click frames, it times a
	 * hover that sets selectRequested after 3 seconds. Depth testing and depth writes are off, so
	 * quads overlay one another in the order they are drawn.
	 */
	private void drawMenuRing(float[] pvMatrix, float[] viewMatrix, float[] vpMatrix, boolean click) {
		double now = System.currentTimeMillis() / 1000d;
		// Disable face culling and depth testing
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(false);		
		
		shader.use();		
		shader.setUniformMatrix4("u_MVPMatrix", 1, false, vpMatrix, 0);
		shader.setUniformMatrix4("u_TMatrix", 1, false, transform, 0);
		shader.setUniformVec4("u_multiplier", 1, 1, 1, 1);		
		
		float hit[] = new float[1];
		float tmp1[] = new float[16];
		float tmp2[] = new float[16];
		int gazedIndex = -1;
		int index = 0;
		
		for (MenuItem menuItem : menuItems) {					
			// Spreads the items evenly around z: with four items, item 1 is rotated by -90
			// degrees, then the quad is turned 90 degrees about x.
			Matrix.rotateM(tmp2, 0, vpMatrix, 0, index * -360f / menuItems.size(), 0, 0, 1);
			Matrix.rotateM(tmp1, 0, tmp2, 0, 90, 1, 0, 0);
			shader.setUniformMatrix4("u_MVPMatrix", 1, false, tmp1, 0);
			shader.setUniformVec4("u_multiplier", 0.6f, 0.6f, 0.6f, 1);
			
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, thumbTextures[index][0]);
			thumbHitBox.enableAttributes();
			thumbHitBox.draw();
			thumbHitBox.disableAttributes();
			
			shader.setUniformVec4("u_multiplier", 1, 1, 1, 1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, thumbTextures[index][1]);
			textHitBox.enableAttributes();
			textHitBox.draw();
			textHitBox.disableAttributes();
			
			if (index % 2 == 0) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, logoTexture);
				ringHitBox.enableAttributes();
				ringHitBox.draw();
				ringHitBox.disableAttributes();
			}
			
			if (thumbHitBox.hitTest(tmp1, hit, false)) {
				shader.setUniformVec4("u_multiplier", 1, 1, 1, 1);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, highlightTexture);
				GLES20.glEnable(GLES20.GL_BLEND);
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				highlightHitBox.enableAttributes();
				highlightHitBox.draw();
				highlightHitBox.disableAttributes();
				
				// Hover timing restarts whenever the hovered item changes, so the 3 seconds must
				// accumulate on one item; this progress ring is drawn on every frame, click or
				// not.
				if (hit[0] < menuRadius) {
					shader.setUniformVec4("u_multiplier", 0.6f, 0.6f, 0.6f, 0.6f);
					if (click) {
						if (hoveredIndex != index) {
							hoveredIndex = index;
							selectStartTime = now;
						}
						if (now - selectStartTime > 3 && !videoSelected)
							selectRequested = true;
					}					
					
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, highlightRingTexture);
					progressCircle.enableAttributes();
					progressCircle.drawProgress((now - selectStartTime) / 3);
					progressCircle.disableAttributes();
					gazedIndex = index;
				}
				
				GLES20.glDisable(GLES20.GL_BLEND);
			}
			
			index++;
		}
		
		drawCross(viewMatrix);
		// Leaving the centre area of every item on a click frame clears the hover, so a later
		// return starts the timing from zero.
		if (click && hoveredIndex != gazedIndex) {
			hoveredIndex = -1;
		}
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		
		shader.unuse();

		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(true);		
	}
	/**
	 * Clears the selection states.
	 */
	public void resetSelection() {
		videoSelected = false;
		selectRequested = false;
	}
		
	public void setMenuItems(ArrayList<MenuItem> menuItems) {
		this.menuItems = menuItems;
		menuReady = hasMenuItems();		
	}
	
    public void setOverlayEnabled(boolean overlayEnabled) {
    	this.overlayEnabled = overlayEnabled;
    }
    
    float[][] originCoords = new float[][] { {0.0f}, {0}, {0} };
	boolean ringVisible;
    
    /**
     * Draws the cross with blending, using the matrix passed in as u_MVPMatrix; both callers pass
     * draw's viewMatrix, so the cross is not rotated with the menu items.
     */
    void drawCross(float[] pvMatrix) {
    	shader.setUniformVec4("u_multiplier", 1, 1, 1, 1);
    	shader.setUniformMatrix4("u_MVPMatrix", 1, false, pvMatrix, 0);
 	   
    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, crossTexture);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        crossHitBox.enableAttributes();
 	   	crossHitBox.draw();
 	   	crossHitBox.disableAttributes();
        GLES20.glDisable(GLES20.GL_BLEND);
    } 
    
    private float menuRadius;
    /**
     * Index of the item under the gaze centre, or -1; draw reads it to pick the URL when a
     * selection is confirmed.
     */
    private int hoveredIndex = -1;
    private double selectStartTime;
	boolean backRequested;
	private float[] viewProjection = new float[16];
	float[] inverseScratch = new float[16];
    /**
     * Entry point for each frame: it first acts on requests raised in earlier frames, then draws
     * one of the two views, using viewMatrix × pvMatrix as the combined matrix.
     */
    public void draw(float[] pvMatrix, float[] viewMatrix, boolean click) {
    	Matrix.multiplyMM(viewProjection, 0, viewMatrix, 0, pvMatrix, 0);
    	if (click && this.selectRequested) {
    		videoSelected = true;
			this.selectRequested = false;
    		if (this.listener != null && hoveredIndex >= 0) {
    			final String url = menuItems.get(hoveredIndex).url;  
    			handler.post(new Runnable() {
    				@Override
    				public void run() {
    	    			listener.onSelectedVideoURL(url);
    				}
    			});    			
    		}
    		hoveredIndex = -1;	    		
    	}
    	
		if (click && this.backRequested) {
			this.backRequested = false;
			animStartTime = System.currentTimeMillis() / 1000d;
			if (this.listener != null) {
    			handler.post(new Runnable() {
    				@Override
    				public void run() {
    	    			listener.onBackMenu();
    				}
    			});				
			}
    	}
    	if (this.videoSelected) {
    		drawSelection(pvMatrix, viewMatrix, this.viewProjection, click);
    	} else {
    		drawMenuRing(pvMatrix, viewMatrix, this.viewProjection, click);
    	}    	
    }
    
    public boolean hasMenuItems() {
    	return this.menuItems != null && this.menuItems.size() > 0;
    }
    
    private boolean menuReady = false;
    boolean selectVisible;
    
    public boolean isMenuReady() {
    	return menuReady;
    }
    
	/**
	 * Does nothing when there are no items; otherwise it sizes every shape from the item count and
	 * loads the shared and per-item textures, which needs a current GL context.
	 */
	public void createResources() {
		if (this.menuItems != null && this.menuItems.size() > 0) {
	        shader = new GlProgram(this.vertexShaderSource, this.fragmentShaderSource);
	        Matrix.setIdentityM(this.transform, 0);
			
			float radii = 450f;
			// Half-width that lets n thumbnails fit around a circle of radius 450: with six items,
			// sin(π/6) × 450 × 0.975 ≈ 219.4, giving a height of ≈ 137.1.
			float thumbWidth = (float) (Math.sin(Math.PI * 2 / menuItems.size() / 2) * radii * 0.975);
			float thumbHeight = thumbWidth * 640 / 1024;
			thumbHitBox = new QuadHitBox(-thumbWidth, thumbHeight, thumbWidth, -thumbHeight, -radii);
			
			float logoHeight = thumbWidth * 32 / 256;
			float textTop = -thumbHeight * 1.1f;
			float textBottom = textTop - logoHeight * 2;
			textHitBox = new QuadHitBox(-thumbWidth, textTop, thumbWidth, textBottom, -radii);
			highlightHitBox = new QuadHitBox(-thumbWidth, thumbHeight, thumbWidth, -thumbHeight, -radii);
			
			float width = thumbWidth * 0.3f;
			float top = thumbHeight * 1.1f + width;
			float bottom = top - width;
			ringHitBox = new QuadHitBox(-width, top + width, width, bottom, -radii);
	
			// Scales with thumbnail height: 294 × 137.1 / 640 ≈ 63 for six items; it serves as
			// both the hover radius and the radius of the progress ring.
			menuRadius = 294 * thumbHeight / 640;
			progressCircle = new ProgressCircle(menuRadius, -radii * 0.975f);
			
			width = menuRadius * 2 / 3;
			closeHitBox = new QuadHitBox(-width, width, width, -width, -radii);
			// Highlight cross
			float crossSize = thumbWidth * 0.05f; 
		    crossHitBox = new QuadHitBox(-crossSize, crossSize, crossSize, -crossSize, -radii * 0.95f);
		    		    
		    thumbTextures = new int[menuItems.size()][];
		    Resources resources = this.context.getResources();	    
			// Loads the shared textures here; of these, only the two highlight textures get
			// mipmaps.
			if (thumbHitBox != null) {
				// Release existing resources
				thumbHitBox.release();
				textHitBox.release();
				highlightHitBox.release();
				// Load textures
				highlightTexture = loadTexture(resources, "highlight");				
				highlightRingTexture = loadTexture(resources, "highlight_ring");
				crossTexture = loadTexture(resources, "cross");
				closeTexture = loadTexture(resources, "close_vr");
				ringHitBox.release();
				logoTexture = loadTexture(resources, "logo_texture");
				generateMipmap(highlightTexture);
				generateMipmap(highlightRingTexture);				
			}

			int i = 0;
			// Item i's thumbnail and text textures go into thumbTextures[i] in list order,
			// matching the index that drawMenuRing uses; only the thumbnails get mipmaps.
			for (MenuItem menuItem: menuItems) {
				thumbTextures[i] = new int[] { 
						loadTexture(resources, "thumb_" + menuItem.index),
						loadTexture(resources, "text_" + menuItem.index)
					};
			    generateMipmap(thumbTextures[i][0]);
				i++;
			}
		}
		
	}    
}
