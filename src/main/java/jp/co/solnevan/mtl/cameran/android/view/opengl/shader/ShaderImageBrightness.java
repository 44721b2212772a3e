/*
 * Adjusts brightness by drawing one texture through vertex source 1 and fragment source 0, with
 * the "brightness" uniform taken from the call argument. setProgram has to succeed, with a current
 * GL context, before draw can use the program.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * 輝度調整シェーダー.
 * 
 */
public class ShaderImageBrightness extends Shader {

    /**
     * シェーダープログラム作成.
     * 
     * @throws Exception
     */
    public void setProgram() throws Exception {

        final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(1);
        final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(0);
        setProgram(vsh, fsh);

    }

    /**
     * 描画.
     * 
     * @param brightness 輝度
     * @param texutureId テクスチャID
     * @param trianglesVertices vertex座標
     * @param texturesVertices テクスチャ座標
     */
    public void draw(final float brightness, final int texutureId, final FloatBuffer trianglesVertices, final FloatBuffer texturesVertices) {

        // This must be the active program before glUniform1f runs, because the uniform is written
        // to whichever program is in use.
        useProgram();

        //輝度調整
        GLES20.glUniform1f(getHandle("brightness"), brightness);

        // Binding the texture and vertex data happens after the uniform is set and before the draw
        // call.
        setParameter(texutureId, trianglesVertices, texturesVertices);
        draw();
    }

}
