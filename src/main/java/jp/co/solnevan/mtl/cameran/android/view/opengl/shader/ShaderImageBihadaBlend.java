/*
 * Links vertex source 0 with fragment source 27 and draws by blending two textures, each with its
 * own texture coordinate buffer. The class sets no uniforms of its own, so only the two input
 * textures and their coordinates decide the output.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * 美肌プログラムクラス.
 * 
 */
public class ShaderImageBihadaBlend extends Shader {

    public void setProgram() throws Exception {

        final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(0);
        final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(27);
        setProgram(vsh, fsh);

    }

    public void draw(final int texture1,
            final int texture2,
            final FloatBuffer triangleVertices,
            final FloatBuffer textureVertices,
            final FloatBuffer textureVertices2) {
        // The program is activated before setParameterBlend binds the two textures and three
        // buffers to it.
        useProgram();
        setParameterBlend(texture1, texture2, triangleVertices, textureVertices, textureVertices2);
        draw();
    }

}
