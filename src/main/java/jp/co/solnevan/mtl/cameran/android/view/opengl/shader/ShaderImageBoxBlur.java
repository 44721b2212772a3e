/*
 * Box-blurs one texture with a program from vertex source 3 and fragment source 20. Each draw
 * selects the program, writes the blur size and both texel offsets as uniforms, binds the texture
 * and vertices, and draws. setProgram must have succeeded first.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * ボックスブラーシェーダー.（平滑化）
 *
 */
public class ShaderImageBoxBlur extends Shader {

    public void setProgram() throws Exception {

        final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(3);
        final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(20);
        setProgram(vsh, fsh);

    }

    public void draw(final float blurRadiusInPixels, final float texelWidthOffset,
            final float texelHeightOffset, final int texutureId,
            final FloatBuffer trianglesVertices, final FloatBuffer texturesVertices) {
        // Because glUniform1f targets the active program, the program must be in use before the
        // uniforms below are set.
        useProgram();
        // ブラーサイズ
        GLES20.glUniform1f(getHandle("blurSize"), blurRadiusInPixels);
        // The argument blurRadiusInPixels goes into the uniform named "blurSize", so the shader
        // sees it under that name.
        GLES20.glUniform1f(getHandle("texelWidthOffset"), texelWidthOffset);
        GLES20.glUniform1f(getHandle("texelHeightOffset"), texelHeightOffset);
        
        // Geometry and texture are bound after the uniforms, and draw() is the last step.
        setParameter(texutureId, trianglesVertices, texturesVertices);
        draw();
    }

}
