/*
 * Renders one texture with the program built from vertex code 1 and fragment code 5. The red,
 * green and blue float uniforms are set first; how they change the pixels is decided by the
 * fragment code. The texture is then bound through setParameter and drawn.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * RGB補正用Shader
 */
public class ShaderImageRGB extends Shader {

	/**
	 * プログラム設定
	 */
	public void setProgram() throws Exception {
		String vertexShader = CameranApp.ShaderCodes.getVertexShaderCode(1);
		String fragmentShader = CameranApp.ShaderCodes.getFragmentShaderCode(5);
		super.setProgram(vertexShader, fragmentShader);
	}
	
	/**
	 * 描画
	 */
	public void draw(float red, float green, float blue, int textureIndex, FloatBuffer verticesBuffer, FloatBuffer textureCoordinatesBuffer) {
		// glUseProgram
		useProgram();
		// パラメータセット
		GLES20.glUniform1f(getHandle("red"), red);
		// Each channel is a separate uniform, sent unchanged after useProgram so it lands on this
		// program.
		GLES20.glUniform1f(getHandle("green"), green);
		GLES20.glUniform1f(getHandle("blue"), blue);
		super.setParameter(textureIndex, verticesBuffer, textureCoordinatesBuffer);
		// glDrawArrays
		draw();
	}

}
