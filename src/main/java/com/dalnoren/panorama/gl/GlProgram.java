/*
 * Compiles a vertex and fragment shader pair into one linked GL program and wraps binding it and
 * setting its uniforms. Attribute slots 0 and 1 are fixed to position and texture coordinate
 * before linking. A static field records which instance last called use() and is cleared by
 * unuse(). If compiling or linking fails, the handle stays 0 and the uniform setters then pass
 * location 0 instead of throwing.
 */
package com.dalnoren.panorama.gl;

import android.opengl.GLES20;
import android.util.Log;

public class GlProgram {

    /**
     * Shared by all instances; only use() and unuse() change it, so direct glUseProgram calls
     * elsewhere leave it stale.
     */
    public static GlProgram current = null;
    private static String logTag = "GLProgram";
    /**
     * GL program handle; 0 means creation, compilation or linking failed.
     */
    private int program = 0;

    public GlProgram(String vertexSource, String fragmentSource) {
        int vertexShader = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader != 0 && fragmentShader != 0) {
            program = GLES20.glCreateProgram();
            if (program != 0) {
                GLES20.glAttachShader(program, vertexShader);
                GlUtil.noOp(logTag, "glAttachShader");
                GLES20.glAttachShader(program, fragmentShader);
                GlUtil.noOp(logTag, "glAttachShader");
                // Bindings take effect only at link time, so they must precede glLinkProgram;
                // shaders must name their inputs a_position and a_texCoord0 to receive arrays 0
                // and 1.
                GLES20.glBindAttribLocation(program, 0, "a_position");
                GlUtil.noOp(logTag, "glBindAttribLocation position");
                GLES20.glBindAttribLocation(program, 1, "a_texCoord0");
                GlUtil.noOp(logTag, "glBindAttribLocation texcoord");
                GLES20.glLinkProgram(program);
                int[] linkStatus = new int[1];
                GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
                if (linkStatus[0] != GLES20.GL_TRUE) {
                    Log.e(logTag, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
                    GLES20.glDeleteProgram(program);
                    program = 0;
                }
            }
        }
        // Shaders are deleted on success as well; once attached, GL only marks them and frees them
        // with the program.
        if (vertexShader != 0) {
            GLES20.glDeleteShader(vertexShader);
        }
        if (fragmentShader != 0) {
            GLES20.glDeleteShader(fragmentShader);
        }
    }

    public void use() {
        current = this;
        GLES20.glUseProgram(program);
    }

    /**
     * The program must be in use for glUniform to affect it; an unknown uniform name throws in
     * getUniformLocation.
     */
    public void setUniformVec4(String name, float x, float y, float z, float w) {
        GLES20.glUniform4f(GlUtil.getUniformLocation(program, name), x, y, z, w);
    }

    public void setUniformMatrix4(String name, int count, boolean transpose, float[] value, int offset) {
        GLES20.glUniformMatrix4fv(GlUtil.getUniformLocation(program, name), count, transpose, value, offset);
    }

    public void unuse() {
        current = null;
        GLES20.glUseProgram(0);
    }

}
