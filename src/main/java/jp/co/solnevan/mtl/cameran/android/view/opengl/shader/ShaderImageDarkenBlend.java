package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * A two-texture blend with no uniforms of its own, pairing vertex shader 0 with fragment shader
 * 30.
 */
public class ShaderImageDarkenBlend extends Shader {
	
	/**
	 * シェーダープログラム生成.
	 * @throws Exception
	 */
	public void setProgram() throws Exception {
		
		final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(0);
		final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(30);
		setProgram(vsh, fsh);
		
	}
	
	/**
	 * 描画.
	 * @param texture1Id テクスチャID
	 * @param texture2Id マスクテクスチャID
	 * @param vertexBuffer 画像座標
	 * @param textureBuffer テクスチャ座標
	 * @param textureAlphaBuffer マスクテクスチャ座標
	 */
	public void draw(final int texture1Id, final int texture2Id, final FloatBuffer vertexBuffer, final FloatBuffer textureBuffer, final FloatBuffer textureAlphaBuffer) {
		// The program comes first, then both textures and all three buffers, then the draw call.
		useProgram();
		setParameterBlend(texture1Id, texture2Id, vertexBuffer, textureBuffer, textureAlphaBuffer);
		draw();
	}
	
}
