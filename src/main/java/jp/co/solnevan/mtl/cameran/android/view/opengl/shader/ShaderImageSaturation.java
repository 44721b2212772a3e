/*
 * Renders one texture with the program built from vertex code 1 and fragment code 6. draw sets the
 * saturation float uniform while the program is current, then binds the texture through
 * setParameter and draws.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

public class ShaderImageSaturation extends Shader {

	/**
	 * プログラム設定
	 */
	public void setProgram() throws Exception {
		String vertexShader = CameranApp.ShaderCodes.getVertexShaderCode(1);
		String fragmentShader = CameranApp.ShaderCodes.getFragmentShaderCode(6);
		super.setProgram(vertexShader, fragmentShader);
	}

	/**
	 * 描画
	 */
	public void draw(float saturation, int textureIndex, FloatBuffer verticesBuffer, FloatBuffer textureCoordinatesBuffer) {
		// glUseProgram
		useProgram();
		// パラメータセット
		GLES20.glUniform1f(getHandle("saturation"), saturation);
		// The saturation value is passed through unchecked, so any range limit has to come from
		// the fragment code or the caller.
		super.setParameter(textureIndex, verticesBuffer, textureCoordinatesBuffer);
		// glDrawArrays
		draw();
	}

}
