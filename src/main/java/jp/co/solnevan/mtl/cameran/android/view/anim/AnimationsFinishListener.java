/*
 * Abstract callback type whose subclasses supply the action to run in exec.
 */
package jp.co.solnevan.mtl.cameran.android.view.anim;

public abstract class AnimationsFinishListener {

	protected abstract void exec();

}
