/*
 * Draws one texture using vertex source 1 and fragment source 22, setting the "alpha" uniform from
 * the argument before binding the texture and vertices. setProgram has to succeed before draw is
 * called.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * 極彩改プログラムクラス.<br>
 *
 */
public class ShaderImageGokusaiKai extends Shader {

    public void setProgram() throws Exception {

        final String vsh = CameranApp.ShaderCodes.getVertexShaderCode(1);
        final String fsh = CameranApp.ShaderCodes.getFragmentShaderCode(22);
        setProgram(vsh, fsh);

    }

    public void draw(final float alpha,
            final int texture1Id,
            final FloatBuffer vertexBuffer,
            final FloatBuffer textureBuffer) {
        // This must come before glUniform1f so that the alpha value is stored in this program and
        // not in another one.
        useProgram();
        //アルファ
        GLES20.glUniform1f(getHandle("alpha"), alpha);
        setParameter(texture1Id, vertexBuffer, textureBuffer);
        draw();
    }

}
