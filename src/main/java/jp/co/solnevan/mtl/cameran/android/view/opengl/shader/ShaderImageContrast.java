/*
 * Changes contrast by drawing one texture through vertex source 1 and fragment source 1, with the
 * call argument written to the "contrast" uniform. Each draw selects the program, sets the
 * uniform, binds the texture and vertices, then draws.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * コントラストシェーダー.
 *
 */
public class ShaderImageContrast extends Shader {

    /**
     * シェーダープログラム生成.
     *
     * @throws Exception
     */
    public void setProgram() throws Exception {

        final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(1);
        final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(1);
        setProgram(vsh, fsh);

    }

    /**
     * 描画.
     *
     * @param contrast コントラスト
     * @param texutureId テクスチャID
     * @param trianglesVertices 画像座標
     * @param texturesVertices テクスチャ座標
     */
    public void draw(final float contrast, final int texutureId, final FloatBuffer trianglesVertices, final FloatBuffer texturesVertices) {

        // This has to come before glUniform1f, which writes to the program currently in use, or
        // the contrast would be set on another shader.
        useProgram();

        // コントラスト係数
        GLES20.glUniform1f(getHandle("contrast"), contrast);

        // The texture and buffers are bound only after the contrast uniform is set.
        setParameter(texutureId, trianglesVertices, texturesVertices);
        draw();
    }

}
