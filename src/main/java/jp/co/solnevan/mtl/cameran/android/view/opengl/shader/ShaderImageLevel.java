/*
 * Applies a level correction by drawing one texture through vertex source 1 and fragment source 2.
 * Each draw writes three float uniforms from the arguments, then binds the texture and vertices
 * and draws.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * レベル補正プログラムクラス.
 */
public class ShaderImageLevel extends Shader {

	public void setProgram() throws Exception {

		final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(1);
		final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(2);
		setProgram(vsh, fsh);

	}

	public void draw(final float value_max, final float value_mid, final float value_min, final int texture1Id, 
					final FloatBuffer vertexBuffer, final FloatBuffer textureBuffer) {

		// The program is selected first because the three uniform writes below go to whichever
		// program is in use.
		useProgram();
		// The arguments map in order: value_max goes to "u_max", value_mid to "u_mid", and
		// value_min to "u_min".
		GLES20.glUniform1f(getHandle("u_max"), value_max);
		GLES20.glUniform1f(getHandle("u_mid"), value_mid);
		GLES20.glUniform1f(getHandle("u_min"), value_min);
		setParameter(texture1Id, vertexBuffer, textureBuffer);
		draw();
	}
}
