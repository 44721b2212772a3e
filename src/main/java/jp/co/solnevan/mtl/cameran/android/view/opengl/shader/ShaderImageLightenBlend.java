/*
 * Combines two textures in one draw with the program built from vertex code 0 and fragment code
 * 10. draw makes that program current, binds both textures with their own coordinate buffers
 * through setParameterBlend, and then issues the draw call. setProgram must run before draw.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

public class ShaderImageLightenBlend extends Shader {

	/**
	 * プログラム設定
	 */
	@Override
	public void setProgram() throws Exception {
		String vertexShader = CameranApp.ShaderCodes.getVertexShaderCode(0);
		String fragmentShader = CameranApp.ShaderCodes.getFragmentShaderCode(10);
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
