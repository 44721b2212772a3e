/*
 * Draws one texture through vertex source 1 and fragment source 11, with an "alpha" uniform taken
 * from the argument. It differs from the other single-texture alpha shader only in the fragment
 * source it links.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * 極彩プログラムクラス.<br>
 * 
 */
public class ShaderImageGokusai extends Shader {

	public void setProgram() throws Exception {

		final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(1);
		final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(11);
		setProgram(vsh, fsh);

	}

	public void draw(final float alpha,
						final int texture1Id, 
						final FloatBuffer vertexBuffer, 
						final FloatBuffer textureBuffer) {
		// The program must be active first, because the alpha uniform is written to the program in
		// use.
		useProgram();
		//アルファ
		GLES20.glUniform1f(getHandle("alpha"), alpha);
		setParameter(texture1Id, vertexBuffer, textureBuffer);
		draw();
	}

}
