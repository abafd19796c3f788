/*
 * Static GL ES 2.0 helpers: compiling a shader with error logging, uploading a decoded image
 * stream as a 2D texture, and looking up uniform locations. Shader failures are reported as a 0
 * handle, while a missing uniform in a valid program throws. Every call needs a current GL context
 * on the calling thread.
 */
package com.dalnoren.panorama.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class GlUtil {

    private static String logTag = "GLUtils";

    /**
     * Returns 0 if the shader object cannot be created or fails to compile; on failure the compile
     * log is written and the object deleted, so callers only check for 0.
     */
    public static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e(logTag, "Could not compile shader " + shaderType + ":");
                Log.e(logTag, GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * Returns the new texture id, filled from the stream, with GL_TEXTURE_2D unbound again
     * afterward; the stream is closed whether or not decoding succeeds.
     */
    public static int loadTexture(InputStream inputStream) {
        int[] textureObjectIds = new int[1];
        GLES20.glGenTextures(1, textureObjectIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureObjectIds[0]);
        // No mipmaps are built, so the minification filter must be a non-mipmap mode such as
        // GL_LINEAR for the texture to be usable.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Repeats horizontally but clamps vertically, so horizontal coordinates wrap around while
        // the top and bottom edges do not.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                // Ignore.
            }
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // The pixels have been copied into GL by this point, so the bitmap's memory can be
        // released.
        bitmap.recycle();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textureObjectIds[0];
    }

    // Intentionally does nothing.
    public static void noOp(String logTag, String msg) {
    }

    public static int getUniformLocation(int program, String uniform) {
        // Program 0 marks a failed build; returning 0 lets the setters run without throwing.
        if (program == 0) {
            return 0;
        }

        int location = GLES20.glGetUniformLocation(program, uniform);
        // GL returns -1 for a name that is absent from the linked program or was optimized out.
        if (location == -1) {
            throw new RuntimeException("Could not get attrib location for " + uniform);
        }
        return location;
    }

}
