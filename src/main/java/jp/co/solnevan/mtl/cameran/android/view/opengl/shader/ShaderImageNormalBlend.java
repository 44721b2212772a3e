/*
 * Blends two textures with the program built from vertex code 0 and fragment code 8. draw makes
 * the program current, hands both textures and both coordinate buffers to setParameterBlend, and
 * draws. setProgram must run before draw.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

public class ShaderImageNormalBlend extends Shader {

	@Override
	public void setProgram() throws Exception {
		String vertexShader = CameranApp.ShaderCodes.getVertexShaderCode(0);
		String fragmentShader = CameranApp.ShaderCodes.getFragmentShaderCode(8);
		super.setProgram(vertexShader, fragmentShader);
	}

	public void draw(int textureIndex1, int textureIndex2, FloatBuffer verticesBuffer, FloatBuffer textureCoordinatesBuffer1, FloatBuffer textureCoordinatesBuffer2) {
		// The program goes current first, so anything setParameterBlend sets on a program targets
		// this one.
		useProgram();
		super.setParameterBlend(textureIndex1, textureIndex2, verticesBuffer, textureCoordinatesBuffer1, textureCoordinatesBuffer2);
		draw();
	}

}
