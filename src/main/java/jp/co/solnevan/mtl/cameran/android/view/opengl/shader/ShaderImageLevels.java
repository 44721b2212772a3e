/*
 * Applies a levels adjustment to one texture with the program built from vertex code 1 and
 * fragment code 26. draw turns min, gamma, max, minOut and maxOut into five vec3 uniforms, copying
 * each scalar into all three channels so the red, green and blue triples always match. The arrays
 * behind those uniforms are created on the first draw and reused after that.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * level補正用shader
 */
public class ShaderImageLevels extends Shader {

	/**
	 * プログラム設定
	 */
	public void setProgram() throws Exception {
		String vertexShader = CameranApp.ShaderCodes.getVertexShaderCode(1);
		String fragmentShader = CameranApp.ShaderCodes.getFragmentShaderCode(26);
		super.setProgram(vertexShader, fragmentShader);
	}

	/**
	 * 描画
	 */
	public void draw(float min, float gamma, float max, float minOut, float maxOut, int textureIndex, FloatBuffer verticesBuffer, FloatBuffer textureCoordinatesBuffer) {
		// glUseProgram
		useProgram();
		// パラメータリセット
		init();
		// パラメータセット
		setParam(min, gamma, max, minOut, maxOut);
		// glDrawArrays
		if (gamma > 0f) {
			// Any positive midtone gamma is drawn. Zero or below has no meaning and throws here,
			// after the uniforms are already sent, so nothing is bound or drawn.
			super.setParameter(textureIndex, verticesBuffer, textureCoordinatesBuffer);
		} else {
			// NaN also reaches this branch, because gamma > 0f is false for NaN.
			throw new IllegalArgumentException("gamma value [" + gamma + "] not supported");
		}
		draw();
	}

	/**
	 * Each setter fills one channel and then uploads all five uniforms, so one call makes three
	 * uploads. Only the last upload, after setBlue, holds complete triples. For example, min 0.1
	 * ends as u_min (0.1, 0.1, 0.1).
	 */
	private void setParam(float min, float gamma, float max, float minOut, float maxOut) {
		setRed(min, gamma, max, minOut, maxOut);
		setGreen(min, gamma, max, minOut, maxOut);
		setBlue(min, gamma, max, minOut, maxOut);
	}

	/**
	 * Allocates an array only while it is null, so later draws overwrite the same arrays in place.
	 */
	private void init() {
		if (vec3min == null) {
			vec3min = new float[3];
		}
		if (vec3mid == null) {
			vec3mid = new float[3];
		}
		if (vec3max == null) {
			vec3max = new float[3];
		}
		if (vec3minOutput == null) {
			vec3minOutput = new float[3];
		}
		if (vec3maxOutput == null) {
			vec3maxOutput = new float[3];
		}
	}

	/**
	 * Index 0, 1 and 2 of each array feed the first, second and third component of the matching
	 * vec3 uniform.
	 */
	private float[] vec3min;
	private float[] vec3mid;
	private float[] vec3max;
	private float[] vec3minOutput;
	private float[] vec3maxOutput;

	/**
	 * 変更値をuniformに反映
	 */
	private void updateUniforms() {
		// The string keys must match uniform names in fragment code 26. The upload only works
		// while this program is current, which draw ensures by calling useProgram first.
		GLES20.glUniform3f(getHandle("u_min"), vec3min[0], vec3min[1], vec3min[2]);
		GLES20.glUniform3f(getHandle("u_mid"), vec3mid[0], vec3mid[1], vec3mid[2]);
		GLES20.glUniform3f(getHandle("u_max"), vec3max[0], vec3max[1], vec3max[2]);
		GLES20.glUniform3f(getHandle("minOutput"), vec3minOutput[0], vec3minOutput[1], vec3minOutput[2]);
		GLES20.glUniform3f(getHandle("maxOutput"), vec3maxOutput[0], vec3maxOutput[1], vec3maxOutput[2]);
	}

	/**
	 * レッド値のセット
	 */
	private void setRed(float min, float gamma, float max, float minOut, float maxOut) {
		// Only index 0 is written here. On the first draw the other two indexes are still zero
		// when this upload runs.
		vec3min[0] = min;
		vec3mid[0] = gamma;
		vec3max[0] = max;
		vec3minOutput[0] = minOut;
		vec3maxOutput[0] = maxOut;

		// 変更値をuniformに反映
		updateUniforms();
	}

	/**
	 * 緑値のセット
	 */
	private void setGreen(float min, float gamma, float max, float minOut, float maxOut) {
		vec3min[1] = min;
		vec3mid[1] = gamma;
		vec3max[1] = max;
		vec3minOutput[1] = minOut;
		vec3maxOutput[1] = maxOut;

		// 変更値をuniformに反映
		updateUniforms();
	}

	/**
	 * 青値のセット
	 */
	private void setBlue(float min, float gamma, float max, float minOut, float maxOut) {
		// Writing index 2 completes every triple, so the upload below is the one the draw actually
		// uses.
		vec3min[2] = min;
		vec3mid[2] = gamma;
		vec3max[2] = max;
		vec3minOutput[2] = minOut;
		vec3maxOutput[2] = maxOut;

		// 変更値をuniformに反映
		updateUniforms();
	}

}
