/*
 * Draws sprites with OpenGL ES 2. It keeps a copy of the model matrix and builds a shader program
 * the first time draw is called. Each draw maps a unit quad onto a rectangle centred at the given
 * point and colours it with a weighted sum of two textures. Both methods are synchronized, so a
 * draw never sees a half-copied matrix.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The projection and the shader that draw a sprite's image, blending its two weighted images.
 */
public class RenderContext {
    /**
     * Corners run from 0 to 1. The shader subtracts 0.5, scales by the size in uRect.zw, and adds
     * the centre in uRect.xy. For centre (0.2, 0) and size (0.4, 0.3), corner (1, 1) lands at
     * (0.4, 0.15).
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n"
            + "uniform vec4 uRect;\n"
            + "attribute vec2 aCorner;\n"
            + "varying vec2 vCoord;\n"
            + "void main() {\n"
            + "  vCoord = aCorner;\n"
            + "  gl_Position = uMatrix * vec4(uRect.xy + (aCorner - 0.5) * uRect.zw, 0.0, 1.0);\n"
            + "}\n";
    /**
     * With weights 0.25 and 0.75, a pixel is a quarter of the first image plus three quarters of
     * the second; weights of 1 and 0 show the first image alone.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D uFirst;\n"
            + "uniform sampler2D uSecond;\n"
            + "uniform vec2 uWeights;\n"
            + "varying vec2 vCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uFirst, vCoord) * uWeights.x + texture2D(uSecond, vCoord) * uWeights.y;\n"
            + "}\n";
    /**
     * A unit quad as a triangle strip, counter-clockwise on screen.
     */
    private static final float[] CORNERS = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};

    private final float[] modelMatrix = new float[16];
    /**
     * GL reads vertex data from a direct buffer in native byte order.
     */
    private final FloatBuffer corners = ByteBuffer.allocateDirect(CORNERS.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(CORNERS);
    /**
     * Zero until the first draw creates a program.
     */
    private int program;

    /**
     * The source array must hold at least 16 floats, or arraycopy throws.
     */
    public synchronized void setModelMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, modelMatrix, 0, modelMatrix.length);
    }

    /**
     * Draws an image centred at x, y with the given size, in scene units.
     */
    public synchronized void draw(float x, float y, float width, float height, int first, int second,
                                  float firstWeight, float secondWeight) {
        // A new GL context has no program, so a lost one is built again.
        if (program == 0 || !GLES20.glIsProgram(program)) {
            program = createProgram();
        }
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, modelMatrix, 0);
        // The same corner values serve as both the position input and the texture coordinates, so
        // each image fills the whole rectangle.
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uRect"), x, y, width, height);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uWeights"), firstWeight, secondWeight);
        // The first image uses texture unit 0 and the second uses unit 1, matching the sampler
        // values set below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, first);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uFirst"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, second);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uSecond"), 1);
        int corner = GLES20.glGetAttribLocation(program, "aCorner");
        // Calling put() left the position at 8, and glVertexAttribPointer reads from the current
        // position, so it is rewound first.
        corners.position(0);
        GLES20.glEnableVertexAttribArray(corner);
        GLES20.glVertexAttribPointer(corner, 2, GLES20.GL_FLOAT, false, 0, corners);
        // Four vertices in a strip make two triangles covering the rectangle.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(corner);
    }

    /**
     * Shader compile and link results are returned without being checked here.
     */
    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
