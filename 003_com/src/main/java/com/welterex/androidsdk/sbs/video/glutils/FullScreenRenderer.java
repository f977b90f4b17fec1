package com.welterex.androidsdk.sbs.video.glutils;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.depth.render.GlUtils;

/**
 * A program from a vertex and a fragment shader in raw resources, drawn over a full-screen quad.
 * The vertex shader takes aPosition (clip space) and aTexCoord (0..1).
 */
public class FullScreenRenderer {
    /** Triangle strip: x, y of the position, then s, t of the texture coordinate. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    private final int program;
    private final FloatBuffer positions, texCoords;

    public FullScreenRenderer(Context context, int vertexRaw, int fragmentRaw) {
        program = GlUtils.createProgram(context, vertexRaw, fragmentRaw);
        positions = buffer(0);
        texCoords = buffer(2);
    }

    private static FloatBuffer buffer(int offset) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(8 * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = offset; i < QUAD.length; i += 4) {
            buffer.put(QUAD[i]).put(QUAD[i + 1]);
        }
        buffer.rewind();
        return buffer;
    }

    public int getProgram() {
        return program;
    }

    /** Uses the program and binds the quad; set uniforms after this, then call {@link #render}. */
    public void prerender() {
        GLES20.glUseProgram(program);
        GlUtils.loadAttribute(program, "aPosition", positions, 2);
        GlUtils.loadAttribute(program, "aTexCoord", texCoords, 2);
    }

    public void render() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void release() {
        GLES20.glDeleteProgram(program);
    }
}
