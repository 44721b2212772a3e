/*
 * Adjusts exposure by drawing one texture through vertex source 1 and fragment source 31. The call
 * argument is written to the "exposure" uniform on each draw, just before the texture and vertices
 * are bound.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * 明るさ調整.
 * 
 */
public class ShaderImageExposure extends Shader {

    public void setProgram() throws Exception {

        final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(1);
        final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(31);
        setProgram(vsh, fsh);

    }

    public void draw(final float exposure,
            final int texutureId,
            final FloatBuffer triangleVertices,
            final FloatBuffer textureVertices) {
        // The program is made current first, so the exposure uniform is written to this shader.
        useProgram();
        GLES20.glUniform1f(getHandle("exposure"), exposure);
        setParameter(texutureId, triangleVertices, textureVertices);
        draw();
    }

}
