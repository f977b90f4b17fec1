/*
 * Static OpenGL ES 2.0 helpers that create shaders, textures and programs and load attributes and
 * uniforms, turning any GL error into a RuntimeException. createProgram builds on createShader and
 * compileShader, which read shader text from raw resources. Every method issues GL calls, so it
 * must run on a thread with a current GL context. Each check uses glGetError, which reports and
 * clears one pending error flag, so an error left by an earlier unrelated call can surface here.
 */
package app.depth.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import androidx.annotation.NonNull;

import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

public class GlUtils
{
    private static final String TAG = "GLES20Helper";

    /**
     * One 4x4 identity matrix shared by every caller; writing into it changes it for all of them.
     */
    public static final float[] identityMatrix = new float[16];

    static {
        Matrix.setIdentityM(identityMatrix, 0);
    }

    /**
     * A zero handle or a pending GL error both count as failure; the exception names the shader
     * type from the requested type.
     */
    public static int createShader(int type)
    {
        int shader = glCreateShader(type);

        int error = glGetError();
        if (error != GL_NO_ERROR || shader == 0)
        {
            String shaderTypeName;
            switch (type)
            {
                case GL_FRAGMENT_SHADER:
                    shaderTypeName = "Fragment";
                    break;

                case GL_VERTEX_SHADER:
                    shaderTypeName = "Vertex";
                    break;

                default:
                    shaderTypeName = "Unknown";
                    break;
            }

            throw new RuntimeException("Unable to create " +
                    shaderTypeName + " shader " +
                    "with error " + error);
        }

        return shader;
    }

    /**
     * Reads the type back from an existing shader object, for use in error messages.
     */
    public static String shaderTypeName(int shader)
    {
        int[] params = new int[1];
        glGetShaderiv(shader, GL_SHADER_TYPE, params, 0);
        switch (params[0])
        {
            case GL_FRAGMENT_SHADER:
                return "Fragment";

            case GL_VERTEX_SHADER:
                return "Vertex";

            default:
                return "Unknown";
        }
    }

    /**
     * On a failed compile the info log is logged, the shader object is deleted, and a
     * RuntimeException follows, so the caller must not reuse the handle.
     */
    public static void compileShader(int shader, @NonNull String source)
    {
        glShaderSource(shader, source);
        glCompileShader(shader);

        int[] params = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, params, 0);

        if (params[0] == 0)
        {
            String infoLog = glGetShaderInfoLog(shader);

            String error = "Failed to compile " + shaderTypeName(shader) + " shader " + shader;
            Log.e(TAG, error);
            Log.e(TAG, infoLog);

            glDeleteShader(shader);

            throw new RuntimeException(error);
        }
    }

    /**
     * Returns a fresh texture name; zero is never returned, since it is treated as failure.
     */
    public static int createTexture()
    {
        int[] textures = new int[1];
        glGenTextures(1, textures, 0);

        int error = glGetError();
        if (error != GL_NO_ERROR || textures[0] == 0)
        {
            throw new RuntimeException("Unable to create GlTexture with error: " + error);
        }

        return textures[0];
    }

    public static void deleteTexture(int texture){
        // Non-positive names, such as 0 for no texture, are ignored.
        if (texture <= 0) return;
        int[] textures = new int[1];
        textures[0] = texture;
        glDeleteTextures(1, textures, 0);
    }

    /**
     * Creates the program, compiles vertex then fragment shaders from the two raw resources,
     * attaches both and links; any failure throws.
     */
    public static int createProgram(Context context, int vertexShaderResource, int fragmentShaderResource)
    {
        int program = glCreateProgram();

        int error = glGetError();
        if (error != GL_NO_ERROR || program == 0)
        {
            throw new RuntimeException("Unable to crate program with error " + error);
        }

        String vertexShaderSource = RawResourceReader.readRawResource(context, vertexShaderResource);
        int vertexShader = GlUtils.createShader(GL_VERTEX_SHADER);
        GlUtils.compileShader(vertexShader, vertexShaderSource);

        String fragmentShaderSource = RawResourceReader.readRawResource(context, fragmentShaderResource);
        int fragmentShader = GlUtils.createShader(GL_FRAGMENT_SHADER);
        GlUtils.compileShader(fragmentShader, fragmentShaderSource);

        int[] shaders = new int[2];
        shaders[0] = vertexShader;
        shaders[1] = fragmentShader;
        for (int shader : shaders)
        {
            glAttachShader(program, shader);
            error = glGetError();
            if (error != GL_NO_ERROR)
            {
                throw new RuntimeException("Unable to attach " +
                        GlUtils.shaderTypeName(shader) + " shader " +
                        shader +
                        " to program " + program +
                        " with error " + error);
            }
        }

        // After a failed link the program is deleted before throwing, and its log is written
        // first.
        glLinkProgram(program);

        int[] params = new int[1];
        glGetProgramiv(program, GL_LINK_STATUS, params, 0);
        if (params[0] == 0)
        {
            String infoLog = glGetProgramInfoLog(program);

            String errorStr = "Failed to link program " + program;
            Log.e(TAG, errorStr);
            Log.e(TAG, infoLog);

            glDeleteProgram(program);

            throw new RuntimeException(errorStr);
        }

        return program;
    }

    /**
     * The stride is size times four bytes, so entries are tightly packed: size 2 gives an 8-byte
     * stride. A name not found in the program yields location -1, which the pointer call rejects
     * with an error, so an unknown attribute throws here.
     */
    public static void loadAttribute(int program,
                                     @NonNull String attrName,
                                     @NonNull FloatBuffer buffer,
                                     int size)
    {
        int loc = glGetAttribLocation(program, attrName);
        glVertexAttribPointer(loc, size, GL_FLOAT, false, size * Float.BYTES, buffer);
        glEnableVertexAttribArray(loc);

        int error = glGetError();
        if (error != GL_NO_ERROR)
        {
            String errorStr = "Unable to load \"" + attrName + "\" attribute into program " + program;
            Log.e(TAG, errorStr);
            Log.e(TAG, "Float buffer with " + size + " elements per entry.");

            Log.e(TAG, buffer.toString());
            throw new RuntimeException(errorStr);
        }
    }

    /**
     * Uniform setters use the program only to look up the location; glUniform writes to the
     * program currently in use, so glUseProgram must come first. An unknown name gives location
     * -1, which GL ignores without error.
     */
    public static void setUniformInt(int program, @NonNull String uniformName, int value)
    {
        int loc = glGetUniformLocation(program, uniformName);
        glUniform1i(loc, value);

        int error = glGetError();
        if (error != GL_NO_ERROR)
        {
            throw new RuntimeException("Unable to load \"" + uniformName + "\" uniform " +
                    "with value " + value +
                    " into program " + program);
        }
    }

    public static void setUniformFloat(int program, @NonNull String uniformName, float value)
    {
        int loc = glGetUniformLocation(program, uniformName);
        glUniform1f(loc, value);

        int error = glGetError();
        if (error != GL_NO_ERROR)
        {
            throw new RuntimeException("Unable to load \"" + uniformName + "\" uniform " +
                    "with value " + value +
                    " into program " + program);
        }
    }
    /**
     * Uploads value.length floats, filling a float-array uniform from its first element.
     */
    public static void setUniformFloats(int program, @NonNull String uniformName, float[] value)
    {
        int loc = glGetUniformLocation(program, uniformName);
        glUniform1fv(loc,value.length, value,0);

        int error = glGetError();
        if (error != GL_NO_ERROR)
        {
            throw new RuntimeException("Unable to load \"" + uniformName + "\" uniform " +
                    "with value " + value +
                    " into program " + program);
        }
    }

    /**
     * Reads the first two floats of value into a single vec2.
     */
    public static void setUniformVec2(
            int program,
            @NonNull String uniformName,
            float[] value)
    {
        int loc = glGetUniformLocation(program, uniformName);
        glUniform2fv(loc, 1, value, 0);

        int error = glGetError();
        if (error != GL_NO_ERROR)
        {
            throw new RuntimeException("Unable to load \"" + uniformName + "\" uniform " +
                    "with vec2 into program " + program);
        }
    }

    /**
     * Loads 16 floats as one 4x4 matrix in column order; ES 2.0 only accepts transpose false, so
     * true raises an error and throws.
     */
    public static void setUniformMatrix(
            int program,
            @NonNull String uniformName,
            @NonNull float[] mat,
            boolean transpose)
    {
        int loc = glGetUniformLocation(program, uniformName);
        glUniformMatrix4fv(loc, 1, transpose, mat, 0);

        int error = glGetError();
        if (error != GL_NO_ERROR)
        {
            throw new RuntimeException("Unable to load \"" + uniformName + "\" uniform " +
                    "with mat into program " + program);
        }
    }

    /**
     * The code is shown in hex, e.g. GL_INVALID_OPERATION reads as glError 0x502.
     */
    public static void checkGlError()
    {
        int err = glGetError();
        if (err != GL_NO_ERROR)
        {
            String errorStr = "glError 0x" + Integer.toHexString(err);
            Log.e(TAG, errorStr);
            throw new RuntimeException(errorStr);
        }
    }

    public static void checkGlErrorWithLabel(String label)
    {
        int err = glGetError();
        if (err != GL_NO_ERROR)
        {
            String errorStr = label + ": glError 0x" + Integer.toHexString(err);
            Log.e(TAG, errorStr);
            throw new RuntimeException(errorStr);
        }
    }
}
