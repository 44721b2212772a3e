/*
 * Blends two textures with the program built from vertex code 0 and fragment code 7. draw makes
 * the program current, binds both textures and their separate coordinate buffers through
 * setParameterBlend, and then draws.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

public class ShaderImageScreenBlend extends Shader {

	/**
	 * プログラム設定
	 */
	@Override
	public void setProgram() throws Exception {
		String vertexShader = CameranApp.ShaderCodes.getVertexShaderCode(0);
		String fragmentShader = CameranApp.ShaderCodes.getFragmentShaderCode(7);
		super.setProgram(vertexShader, fragmentShader);
	}

	public void draw(int textureIndex1, int textureIndex2, FloatBuffer verticesBuffer, FloatBuffer textureCoordinatesBuffer1, FloatBuffer textureCoordinatesBuffer2) {
		// useProgram must come first so the blend parameters apply to this program.
		useProgram();
		super.setParameterBlend(textureIndex1, textureIndex2, verticesBuffer, textureCoordinatesBuffer1, textureCoordinatesBuffer2);
		draw();
	}

}
