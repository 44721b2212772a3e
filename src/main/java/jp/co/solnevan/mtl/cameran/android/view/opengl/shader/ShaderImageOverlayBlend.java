/*
 * Blends two textures with the program built from vertex code 0 and fragment code 16. draw makes
 * the program current, binds both textures with their coordinate buffers via setParameterBlend,
 * then draws. setProgram must run first.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

public class ShaderImageOverlayBlend extends Shader {

	@Override
	public void setProgram() throws Exception {
		String vertexShader = CameranApp.ShaderCodes.getVertexShaderCode(0);
		String fragmentShader = CameranApp.ShaderCodes.getFragmentShaderCode(16);
		super.setProgram(vertexShader, fragmentShader);
	}

	public void draw(int textureIndex1, int textureIndex2, FloatBuffer verticesBuffer, FloatBuffer textureCoordinatesBuffer1, FloatBuffer textureCoordinatesBuffer2) {
		// Making the program current first lets setParameterBlend act on this shader's program.
		useProgram();
		super.setParameterBlend(textureIndex1, textureIndex2, verticesBuffer, textureCoordinatesBuffer1, textureCoordinatesBuffer2);
		draw();
	}

}
