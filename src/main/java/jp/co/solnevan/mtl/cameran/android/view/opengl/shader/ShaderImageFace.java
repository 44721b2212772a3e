/*
 * Draws one texture through vertex source 1 and fragment source 13 without setting any uniforms,
 * so its output depends only on the texture and the two coordinate buffers.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * 美肌プログラムクラス.
 * 
 */
public class ShaderImageFace extends Shader {

    public void setProgram() throws Exception {

        final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(1);
        final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(13);
        setProgram(vsh, fsh);

    }

    public void draw(final int texutureId,
            final FloatBuffer triangleVertices,
            final FloatBuffer textureVertices) {
        // Selecting the program before setParameter makes the texture and vertex bindings apply to
        // this shader.
        useProgram();
        setParameter(texutureId, triangleVertices, textureVertices);
        draw();
    }

}
