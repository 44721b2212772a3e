/*
 * Blends two textures through vertex source 0 and fragment source 15, each with its own coordinate
 * buffer. It sets no uniforms of its own, so each draw is fully defined by the two texture IDs and
 * three buffers.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * 画像加工クラス.
 *
 */
public class ShaderImageHardLightBlend extends Shader {

    public void setProgram() throws Exception {

        final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(0);
        final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(15);
        setProgram(vsh, fsh);

    }

    public void draw(final int texture1Id,
            final int texture2Id,
            final FloatBuffer vertexBuffer,
            final FloatBuffer textureBuffer,
            final FloatBuffer textureAlphaBuffer) {
        // The program must be in use before setParameterBlend binds the textures and buffers.
        useProgram();
        setParameterBlend(texture1Id, texture2Id, vertexBuffer, textureBuffer, textureAlphaBuffer);
        draw();
    }

}
