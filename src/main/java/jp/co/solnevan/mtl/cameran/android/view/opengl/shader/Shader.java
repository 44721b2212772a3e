package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * One GLSL program. Subclasses pick the sources in setProgram() and set their uniforms in their
 * own draw(...), between useProgram() and draw().
 * <p>
 * Names shared with the shader sources: attributes "position" (location 0),
 * "inputTextureCoordinate" (1) and "inputTextureCoordinate2" (2); samplers "inputImageTexture"
 * (unit 0) and "inputImageTexture2" (unit 1).
 */
public abstract class Shader {

	private static final int ATTRIB_POSITION = 0;
	private static final int ATTRIB_COORD = 1;
	private static final int ATTRIB_COORD2 = 2;

	private int mProgram;

	public abstract void setProgram() throws Exception;

	/**
	 * Compiles and links the program. Shaders are shared between filters and set up again by each
	 * of them, so the previous program is deleted first.
	 */
	protected void setProgram(String vertexSource, String fragmentSource) throws Exception {
		deleteProgram();

		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glBindAttribLocation(program, ATTRIB_POSITION, "position");
		GLES20.glBindAttribLocation(program, ATTRIB_COORD, "inputTextureCoordinate");
		GLES20.glBindAttribLocation(program, ATTRIB_COORD2, "inputTextureCoordinate2");
		GLES20.glLinkProgram(program);
		// attached shaders are freed together with the program
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);

		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			String log = GLES20.glGetProgramInfoLog(program);
			GLES20.glDeleteProgram(program);
			throw new Exception(getClass().getSimpleName() + " link error:" + log);
		}
		mProgram = program;
	}

	private int loadShader(int type, String source) throws Exception {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new Exception(getClass().getSimpleName() + " compile error:" + log);
		}
		return shader;
	}

	public void deleteProgram() {
		if (mProgram != 0) {
			GLES20.glDeleteProgram(mProgram);
			mProgram = 0;
		}
	}

	protected void useProgram() {
		GLES20.glUseProgram(mProgram);
	}

	/**
	 * Location of a uniform, -1 if the program has none of that name (glUniform* ignores -1).
	 */
	protected int getHandle(String name) {
		return GLES20.glGetUniformLocation(mProgram, name);
	}

	/**
	 * One texture on unit 0, drawn over vertices with its coordinates.
	 */
	protected void setParameter(int texture, FloatBuffer vertices, FloatBuffer coords) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(getHandle("inputImageTexture"), 0);

		setAttribute(ATTRIB_POSITION, vertices);
		setAttribute(ATTRIB_COORD, coords);
	}

	/**
	 * Base texture on unit 0 with coords1, overlay texture on unit 1 with coords2.
	 */
	protected void setParameterBlend(int texture1, int texture2, FloatBuffer vertices, FloatBuffer coords1, FloatBuffer coords2) {
		setParameter(texture1, vertices, coords1);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2);
		GLES20.glUniform1i(getHandle("inputImageTexture2"), 1);

		setAttribute(ATTRIB_COORD2, coords2);
	}

	private void setAttribute(int location, FloatBuffer buffer) {
		buffer.position(0);
		GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer);
		GLES20.glEnableVertexAttribArray(location);
	}

	/**
	 * Draws the quad (4 vertices, triangle strip) into the bound framebuffer.
	 */
	protected void draw() {
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
}
