/*
 * Blends two textures through a program from vertex source 0 and fragment source 21, each texture
 * sampled with its own coordinate buffer. No uniforms are set, so the two inputs alone decide the
 * blended output.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * カラー調整シェーダー.
 * 
 */
public class ShaderImageColorDodgeBlend extends Shader {

	/**
	 * シェーダープログラム作成.
	 * 
	 * @throws Exception
	 */
	public void setProgram() throws Exception {

		final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(0);
		final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(21);
		setProgram(vsh, fsh);

	}

    /**
     * 描画.
     */
    public void draw(final int texture1Id, final int texture2Id, final FloatBuffer vertexBuffer, final FloatBuffer textureBuffer,
            final FloatBuffer texture2Buffer) {
        // Selecting the program comes first, so setParameterBlend binds the textures and buffers
        // to this shader.
        useProgram();

        setParameterBlend(texture1Id, texture2Id, vertexBuffer, textureBuffer, texture2Buffer);
        draw();
    }

}
