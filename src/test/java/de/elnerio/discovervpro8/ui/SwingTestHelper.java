package de.elnerio.discovervpro8.ui;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

/**
 * Finds components, waits for the event thread and answers message boxes as a user would.
 */
final class SwingTestHelper
{
	/**
	 * The first component of the type, and with that text where one is given, in a showing window.
	 */
	static <T extends Component> T find(Class<T> type, String text)
	{
		for(Window w : Window.getWindows()) {
			// Only showing windows count, so disposed dialogs of earlier tests are skipped.
			T found = w.isShowing() ? find(w, type, text) : null;
			if(found != null) {
				return found;
			}
		}
		return null;
	}
	
	static <T extends Component> T find(Component c, Class<T> type, String text)
	{
		// A text matches only buttons and menu items. Other components with that text never match.
		if(type.isInstance(c) && (text == null || c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))) {
			return type.cast(c);
		}
		// A JMenu keeps its items in its popup, not among its own components.
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for(Component child : children) {
			T found = find(child, type, text);
			if(found != null) {
				return found;
			}
		}
		return null;
	}
	
	static <T> T onEdt(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(call);
		EventQueue.invokeAndWait(task);
		// get rethrows an exception of the call, wrapped in ExecutionException.
		return task.get();
	}
	
	static void await(String what, Callable<Boolean> condition) throws Exception
	{
		// Polls on the event thread every 50 ms and fails after about 10 s, naming what it waited
		// for.
		for(long end = System.currentTimeMillis() + 10000; !onEdt(condition); Thread.sleep(50)) {
			if(System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
		}
	}
	
	/**
	 * Clicks the button on the event thread, answers every message box that this opens with the
	 * option, and returns their messages.
	 */
	static List<String> click(final AbstractButton button, final int option) throws Exception
	{
		final FutureTask<Void> click = new FutureTask<>(new Runnable() {
			@Override
			public void run() {
				button.doClick();
			}
		}, null);
		// invokeLater, because doClick may open a modal box. Its own event loop still runs the
		// polls below, which answer it.
		EventQueue.invokeLater(click);
		final List<String> messages = new ArrayList<>();
		await("the click to end", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for(Window w : Window.getWindows()) {
					// A JOptionPane dialog holds the pane as its first content component.
					if(w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
						JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
						messages.add(String.valueOf(pane.getMessage()));
						// Setting the value closes the box, so the next poll does not count it
						// again.
						pane.setValue(option);
					}
				}
				return click.isDone();
			}
		});
		// Rethrows an exception thrown by the click's action.
		click.get();
		return messages;
	}
}
