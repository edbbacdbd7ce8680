/*
 * Declares the one method that TimeChecker calls when its timeout has passed.
 */
package app.engine3;

// 时间到回调
public interface Callback
{
	
	void onTimeout();
}
