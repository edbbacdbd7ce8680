/*
 * Keeps a global stack of Window objects whose last element is the top window; drag, touch, back
 * and render calls go only to that window. Adding a window through push, append or prepend hides
 * all InputPanel widgets. When a removal leaves the stack empty, the enabled widgets are shown
 * again, so the panel's widgets stay hidden while any window is open. Callers should use these
 * methods rather than editing stack directly, or that pairing is lost.
 */
package app.engine3;

import app.audio.InputPanel;
import app.engine2.Window;

import java.util.Vector;

// 窗口堆栈管理类
public final class StackManager
{

    /**
     * The last element is the topmost window; index 0 is the bottom.
     */
    public static Vector stack;
    
    static{
    	stack = new Vector();
    }

    public static void dragTop(int i)
    {
        if(!stack.isEmpty())
            ((Window)stack.lastElement()).onDrag(i);
    }

    public static void touchDownTop(int i, int j)
    {
        if(!stack.isEmpty())
            ((Window)stack.lastElement()).onTouchDown(i, j);
    }
    
    public static void remove(Window w)
    {
        stack.remove(w);
        //设置button可见
        if(stack.isEmpty()){
        	InputPanel.getInstance().showEnabledWidgets();
        }
    }
    
    public static void append(Window w)
    {
    	InputPanel.getInstance().hideAll(true);
        stack.insertElementAt(w,stack.size());
    }

    public static void clear()
    {
        stack.clear();
        //设置button可见
        InputPanel.getInstance().showEnabledWidgets();
    }

    public static void prepend(Window w)
    {
        InputPanel.getInstance().hideAll(true);
        // Inserting at index 0 places the window beneath all the others, so it receives events
        // only after the windows above it are removed.
        stack.insertElementAt(w,0);
    }

    /**
     * Returns null when the stack is empty.
     */
    public static Window pop()
    {
        Window w;
        if(stack.isEmpty())
            w = null;
        else
        {
            w = (Window)stack.lastElement();
            stack.remove(w);
            //设置button可见
            if(stack.isEmpty()){
            	InputPanel.getInstance().showEnabledWidgets();
            }
        }
        return w;
    }

    public static void push(Window w)
    {
        append(w);
    }

    public static void touchUpTop(int i, int j)
    {
        if(!stack.isEmpty())
            ((Window)stack.lastElement()).onTouchUp(i, j);
    }

    public static void renderTop()
    {
        Window w;
        if(!stack.isEmpty())
            try
            {
            	// Exceptions thrown while rendering are printed and do not propagate to the
            	// caller.
            	w = (Window)stack.lastElement();
                if(w != null)
                {
                    w.render();
                }
            }
            catch(Exception exception)
            {
               exception.printStackTrace();
            }
    }

    /**
     * Any exception from onBack is caught and dropped without logging.
     */
    public static void backTop()
    {
        if(!stack.isEmpty())
            try
            {
                Window w = (Window)stack.lastElement();
                if(w != null)
                    w.onBack();
            }
            catch (Exception e) {
            
            }
            
    }

    public static boolean hasItems()
    {
        return !stack.isEmpty();
    }
    
}
