package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * ガウシアンブラーシェーダー.</br>
 * 
 */
public class ShaderImageGaussianSelectiveBlur extends Shader {

    /**
     * シェーダープログラム生成.
     * 
     * @throws Exception
     */
    public void setProgram() throws Exception {
        // Vertex shader 0 is used because draw passes a second texture through setParameterBlend.
        final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(0);
        final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(17);
        setProgram(vsh, fsh);
    }

    /**
    * 描画.
    * 
    * @param excludeCircleRadius マスク半径
    * @param excludeCirclePointX マスク中心x座標
    * @param excludeCirclePointY マスク中心y座標
    * @param aspectRatio ウィンドウサイズ比率（幅÷高さ）
    * @param texture1Id テクスチャID
    * @param texture2Id マスクテクスチャID
    * @param vertexBuffer 画像座標
    * @param textureBuffer テクスチャ座標
    * @param textureAlphaBuffer マスクテクスチャ座標
    */
    public void draw(final float excludeCircleRadius, final float excludeCirclePointX, final float excludeCirclePointY, final float aspectRatio,
            final int texture1Id, final int texture2Id, final FloatBuffer vertexBuffer, final FloatBuffer textureBuffer, final FloatBuffer textureAlphaBuffer) {
        // The radius, center and aspect ratio uniforms below need this program in use first, and
        // the aspect ratio is width divided by height, so a 1080 by 1920 window gives 0.5625.
        useProgram();

        //マスク半径
        GLES20.glUniform1f(getHandle("excludeCircleRadius"), excludeCircleRadius);
        //マスク中心座標
        GLES20.glUniform2f(getHandle("excludeCirclePoint"), excludeCirclePointX, excludeCirclePointY);
        //ウィンドウサイズ比率（幅÷高さ）
        GLES20.glUniform1f(getHandle("aspectRatio"), aspectRatio);

        // The uniforms are set before the textures are bound, and all of it must be in place
        // before draw().
        setParameterBlend(texture1Id, texture2Id, vertexBuffer, textureBuffer, textureAlphaBuffer);
        draw();
    }

}
