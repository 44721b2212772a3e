/*
 * Combines two textures with the program built from vertex code 0 and fragment code 3. draw makes
 * the program current, binds both textures and their separate coordinate buffers through
 * setParameterBlend, and then draws. No uniforms of its own are set, so setProgram must simply
 * come before draw.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

public class ShaderImageMultiplyBlend extends Shader {

	/**
	 * プログラム設定
	 */
	@Override
	public void setProgram() throws Exception {
		String vertexShader = CameranApp.ShaderCodes.getVertexShaderCode(0);
		String fragmentShader = CameranApp.ShaderCodes.getFragmentShaderCode(3);
		super.setProgram(vertexShader, fragmentShader);
	}

	/**
	 * 描画
	 */
	public void draw(int textureIndex1, int textureIndex2, FloatBuffer verticesBuffer, FloatBuffer textureCoordinatesBuffer1, FloatBuffer textureCoordinatesBuffer2) {
		// glUseProgram
		useProgram();
		// パラメータセット
		super.setParameterBlend(textureIndex1, textureIndex2, verticesBuffer, textureCoordinatesBuffer1, textureCoordinatesBuffer2);
		// glDrawArrays
		draw();
	}

}
