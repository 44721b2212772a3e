/*
 * Smooths one texture using a program built from vertex source 2 and fragment source 28. Every
 * draw sets four float uniforms, then binds the texture and geometry, then draws. Each offset and
 * factor is a call argument and is not kept in a field, so every call rewrites all four uniforms
 * with the numbers the caller passes.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * Bilateralで画像を平滑化するプログラムクラス
 *
 */
public class ShaderImageBilateral extends Shader {

    public void setProgram() throws Exception {

        final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(2);
        final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(28);
        setProgram(vsh, fsh);

    }

    public void draw(final float distanceNormalizationFactor, final float blurSize,
            final float texelWidthOffset, final float texelHeightOffset, final int texutureId,
            final FloatBuffer triangleVertices, final FloatBuffer textureVertices) {
        // The program is selected before the uniforms because glUniform1f applies to the program
        // currently in use.
        useProgram();
        // 距離による標準化係数
        GLES20.glUniform1f(getHandle("distanceNormalizationFactor"), distanceNormalizationFactor);
        // ブラーサイズ
        GLES20.glUniform1f(getHandle("blurSize"), blurSize);
        // Both texel offsets are written on every call, so a value from an earlier pass is
        // replaced rather than left over.
        GLES20.glUniform1f(getHandle("texelWidthOffset"), texelWidthOffset);
        GLES20.glUniform1f(getHandle("texelHeightOffset"), texelHeightOffset);
        
        // The texture and vertex data are bound only after all four uniforms are set, so draw()
        // runs with the full state in place.
        setParameter(texutureId, triangleVertices, textureVertices);
        draw();
    }

}
