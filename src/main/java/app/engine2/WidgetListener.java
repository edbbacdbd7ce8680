/*
 * Callback a Widget calls from fireListener, passing itself.
 */
package app.engine2;

public interface WidgetListener {
	public void onEvent(Widget widget);
}
