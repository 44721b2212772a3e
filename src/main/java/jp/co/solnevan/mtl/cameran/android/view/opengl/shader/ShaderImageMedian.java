/*
 * Filters one texture with the program built from vertex code 4 and fragment code 25. The
 * texelWidth and texelHeight float uniforms are sent after useProgram and before the texture is
 * bound and drawn.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

public class ShaderImageMedian extends Shader {

	/**
	 * プログラム設定
	 */
	@Override
	public void setProgram() throws Exception {
		String vertexShader = CameranApp.ShaderCodes.getVertexShaderCode(4);
		String fragmentShader = CameranApp.ShaderCodes.getFragmentShaderCode(25);
		super.setProgram(vertexShader, fragmentShader);
	}

	/**
	 * 描画
	 */
	public void draw(float texelWidth, float texelHeight, int textureIndex, FloatBuffer verticesBuffer, FloatBuffer textureCoordinatesBuffer) {
		// glUseProgram
		useProgram();
		// パラメータセット
		GLES20.glUniform1f(getHandle("texelWidth"), texelWidth);
		// glUniform writes go to the current program, so these calls only reach this shader
		// because useProgram runs first. The values are passed on without any check.
		GLES20.glUniform1f(getHandle("texelHeight"), texelHeight);
		super.setParameter(textureIndex, verticesBuffer, textureCoordinatesBuffer);
		// glDrawArrays
		draw();
	}

}
