/*
 * Gaussian-blurs one texture with vertex source 2 and fragment source 18. Each draw selects the
 * program, writes the blur size and both texel offsets, binds the texture and vertices, and draws.
 * All values come from the arguments, so no blur settings are kept in this object.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * ガウシアンブラーシェーダー.（平滑化）
 *
 */
public class ShaderImageGaussianBlur extends Shader {

    public void setProgram() throws Exception {

        final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(2);
        final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(18);
        setProgram(vsh, fsh);

    }

    public void draw(final float blurRadiusInPixels, final float texelWidthOffset,
            final float texelHeightOffset, final int texutureId,
            final FloatBuffer trianglesVertices, final FloatBuffer texturesVertices) {
        // Uniform writes go to the program in use, so this call must come before them.
        useProgram();
        // ブラーサイズ
        GLES20.glUniform1f(getHandle("blurSize"), blurRadiusInPixels);
        // The radius argument was written to the uniform "blurSize" just above, and these two
        // lines write the texel step for each axis.
        GLES20.glUniform1f(getHandle("texelWidthOffset"), texelWidthOffset);
        GLES20.glUniform1f(getHandle("texelHeightOffset"), texelHeightOffset);
        
        // Texture and geometry are bound last, right before draw().
        setParameter(texutureId, trianglesVertices, texturesVertices);
        draw();
    }

}
