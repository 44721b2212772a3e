package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * アルファブレンドシェーダー.</br>
 * 
 */
public class ShaderImageAlphaBlend extends Shader {

    /**
     * シェーダープログラム生成.
     * 
     * @throws Exception
     */
    public void setProgram() throws Exception {
        // Vertex shader 0 is the one every setParameterBlend user here pairs with.
        final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(0);
        final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(14);
        setProgram(vsh, fsh);
    }

    /**
     * 描画.
     * 
     * @param alpha アルファ値(0.0 - 1.0)
     * @param texture1Id テクスチャID
     * @param texture2Id マスクテクスチャID
     * @param vertexBuffer 画像座標
     * @param textureBuffer テクスチャ座標
     * @param textureAlphaBuffer マスクテクスチャ座標
     */
    public void draw(final float alpha, final int texture1Id, final int texture2Id, final FloatBuffer vertexBuffer, final FloatBuffer textureBuffer, final FloatBuffer textureAlphaBuffer) {
        // Activate the program first so the uniform below reaches it.
        useProgram();

        // The alpha argument is sent under the uniform name "mixturePercent", not "alpha", and
        // that name must exist in fragment shader 14.
        GLES20.glUniform1f(getHandle("mixturePercent"), alpha);

        setParameterBlend(texture1Id, texture2Id, vertexBuffer, textureBuffer, textureAlphaBuffer);
        draw();
    }

}
