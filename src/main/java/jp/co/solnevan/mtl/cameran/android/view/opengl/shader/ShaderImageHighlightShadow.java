/*
 * Adjusts shadows and highlights by drawing one texture through vertex source 1 and fragment
 * source 12. Each draw sets two float uniforms from the arguments, then binds the texture and
 * vertices and draws.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

public class ShaderImageHighlightShadow extends Shader {
	
	/**
	 * プログラム生成.
	 * @throws Exception
	 */
	public void setProgram() throws Exception {
		
		final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(1);
		final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(12);
		setProgram(vsh, fsh);
		
	}
	
	/**
	 * 描画.
	 * 
	 * @param shadow 暗化
	 * @param highlight 明化
	 * @param texutureId
	 * @param triangleVertices
	 * @param textureVertices
	 */
	public void draw(final float shadow, final float highlight, final int texutureId, final FloatBuffer triangleVertices, final FloatBuffer textureVertices) {
		
		// glUniform1f writes to the active program, so this program must be selected before the
		// two uniform writes.
		useProgram();
		
		// The parameter names are singular but the uniform names are plural: "shadow" is written
		// to "shadows", and "highlight" to "highlights".
		GLES20.glUniform1f(getHandle("shadows"), shadow);
		GLES20.glUniform1f(getHandle("highlights"), highlight);
		setParameter(texutureId, triangleVertices, textureVertices);
		
		draw();
		
	}
	
}
