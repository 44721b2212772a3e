/*
 * Draws one texture with the program built from vertex code 1 and fragment code 4, and sets no
 * uniforms of its own. draw makes the program current, binds the texture and its coordinates
 * through setParameter, and draws.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * 透過用Shader
 */
public class ShaderImagePassthrough extends Shader {

	/**
	 * プログラム設定
	 */
	public void setProgram() throws Exception {
		String vertexShader = CameranApp.ShaderCodes.getVertexShaderCode(1);
		String fragmentShader = CameranApp.ShaderCodes.getFragmentShaderCode(4);
		super.setProgram(vertexShader, fragmentShader);
	}

	/**
	 * 描画
	 */
	public void draw(int textureIndex, FloatBuffer verticesBuffer, FloatBuffer textureCoordinatesBuffer) {
		// glUseProgram
		useProgram();
		// パラメータセット
		super.setParameter(textureIndex, verticesBuffer, textureCoordinatesBuffer);
		// glDrawArrays
		draw();
	}

}
