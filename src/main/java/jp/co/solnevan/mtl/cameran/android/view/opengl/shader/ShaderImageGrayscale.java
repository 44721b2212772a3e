/*
 * Converts one texture through vertex source 1 and fragment source 24 and sets no uniforms, so
 * only the texture and its coordinates affect the result.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * グレースケールプログラムクラス.
 * 
 */
public class ShaderImageGrayscale extends Shader {

    public void setProgram() throws Exception {

        final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(1);
        final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(24);
        setProgram(vsh, fsh);

    }

    public void draw(final int texutureId, final FloatBuffer triangleVertices, final FloatBuffer textureVertices) {
        // The program is selected before setParameter so the bindings apply to this shader.
        useProgram();
        setParameter(texutureId, triangleVertices, textureVertices);
        draw();
    }

}
