package jp.co.solnevan.mtl.cameran.android.view.opengl.listener;

/**
 * Told when the GL surface is tapped.
 */
public interface SurfaceViewOnClickListener {

	void onClickSurfaceView();

}
