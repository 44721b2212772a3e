package jp.co.solnevan.mtl.cameran.android.view.opengl;

import android.opengl.GLES20;

import java.util.Arrays;

/**
 * Framebuffer with colour textures of one size. bind() makes it the render target (with its
 * viewport), bindTexture(i) draws into texture i, getTexture(i) reads it in the next pass.
 */
public class Fbo {

	private final int[] mFramebuffer = new int[1];
	private int[] mTextures = new int[0];
	private int mWidth;
	private int mHeight;

	public Fbo() {
	}

	public void init(int width, int height, int textureCount) {
		init(width, height, textureCount, false, false);
	}

	/**
	 * Creates the framebuffer and its textures; nothing is done when they exist at this size
	 * already. No filter draws with depth or stencil, so those flags add no buffer.
	 */
	public void init(int width, int height, int textureCount, boolean depth, boolean stencil) {
		if (mFramebuffer[0] != 0 && width == mWidth && height == mHeight && textureCount == mTextures.length) {
			return;
		}
		reset();
		mWidth = width;
		mHeight = height;

		if (mTextures.length != textureCount) {
			mTextures = new int[textureCount];
		}
		GLES20.glGenTextures(textureCount, mTextures, 0);
		for (int texture : mTextures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
					GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			setTextureParameters();
		}

		GLES20.glGenFramebuffers(1, mFramebuffer, 0);
		bind();
		bindTexture(0);
		int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			reset();
			throw new IllegalStateException("framebuffer incomplete:" + status);
		}
	}

	static void setTextureParameters() {
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	public void bind() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer[0]);
		GLES20.glViewport(0, 0, mWidth, mHeight);
	}

	/**
	 * Draws into texture index from now on (the fbo must be bound).
	 */
	public void bindTexture(int index) {
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, mTextures[index], 0);
	}

	public int getTexture(int index) {
		return mTextures[index];
	}

	/**
	 * Deletes the framebuffer and its textures.
	 */
	public void reset() {
		if (mFramebuffer[0] != 0) {
			GLES20.glDeleteFramebuffers(1, mFramebuffer, 0);
			mFramebuffer[0] = 0;
		}
		if (mTextures.length > 0) {
			GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
			Arrays.fill(mTextures, 0);
		}
		mWidth = 0;
		mHeight = 0;
	}
}
