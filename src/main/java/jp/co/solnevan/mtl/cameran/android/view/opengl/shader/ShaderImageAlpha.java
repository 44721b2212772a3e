/*
 * Builds a GL program from vertex source 1 and fragment source 23 of CameranApp.ShaderCodes, then
 * draws a single texture with an "alpha" uniform. setProgram has to succeed, with a current GL
 * context, before draw is called, because draw uses the linked program and its uniform handles.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * アルファシェーダー.</br>
 * 
 */
public class ShaderImageAlpha extends Shader {

    /**
     * シェーダープログラム作成.
     * 
     * @throws Exception
     */
    public void setProgram() throws Exception {

        final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(1);
        final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(23);
        setProgram(vsh, fsh);

    }

    /**
     * 描画.
     * 
     * @param alpha アルファ値(0.0 - 1.0)
     * @param textureId テクスチャID
     * @param trianglesVertices 画像座標
     * @param textureVertices テクスチャ座標
     */
    public void draw(final float alpha, final int textureId, final FloatBuffer trianglesVertices, final FloatBuffer textureVertices) {

        // This has to come first, because glUniform1f writes to whichever program is currently in
        // use, so the alpha would otherwise go to a different shader.
        useProgram();

        // アルファ
        GLES20.glUniform1f(getHandle("alpha"), alpha);

        setParameter(textureId, trianglesVertices, textureVertices);
        draw();
    }
}
