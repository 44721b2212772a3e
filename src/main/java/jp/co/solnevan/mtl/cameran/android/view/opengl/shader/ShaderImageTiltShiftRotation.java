/*
 * Draws from two textures with the program built from vertex code 0 and fragment code 19. It first
 * sets four uniforms: the excluded centre point as a vec2, excludeBlurSize, aspectRatio and
 * blurAngle. The two textures and their coordinate buffers then go through setParameterBlend, the
 * same path the two-texture blend shaders use.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

public class ShaderImageTiltShiftRotation extends Shader {

	/**
	 * プログラム設定
	 */
	@Override
	public void setProgram() throws Exception {
		String vertexShader = CameranApp.ShaderCodes.getVertexShaderCode(0);
		String fragmentShader = CameranApp.ShaderCodes.getFragmentShaderCode(19);
		super.setProgram(vertexShader, fragmentShader);
	}

	/**
	 * 描画
	 */
	public void draw(float excludeCenterX, float excludeCenterY, float excludeSize, float ratio, float rotate, int textureIndex1, int textureIndex2, FloatBuffer verticesBuffer, FloatBuffer textureCoordinatesBuffer1, FloatBuffer textureCoordinatesBuffer2) {
		// glUseProgram
		useProgram();
		// パラメータセット
		GLES20.glUniform2f(getHandle("excludeCenterPoint"), excludeCenterX, excludeCenterY);
		// Every value is sent as given, with no range or unit check here.
		GLES20.glUniform1f(getHandle("excludeBlurSize"), excludeSize);
		GLES20.glUniform1f(getHandle("aspectRatio"), ratio);
		GLES20.glUniform1f(getHandle("blurAngle"), rotate);
		// The uniforms are set before the textures are bound, and all of it happens while this
		// program is current.
		super.setParameterBlend(textureIndex1, textureIndex2, verticesBuffer, textureCoordinatesBuffer1, textureCoordinatesBuffer2);
		// glDrawArrays
		draw();
	}
}
