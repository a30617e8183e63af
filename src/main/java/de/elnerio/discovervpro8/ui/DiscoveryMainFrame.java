/*
 * Main window that ties the discovery panel to a NetworkThread. The panel's callbacks come back
 * here, and setNetConfig forwards changes to the thread, addressed by the device's UUID. The
 * constructor builds the icons, the panel and the thread. If the thread cannot be created, only an
 * error label is shown and no menu or rediscovery is set up. Menu actions delegate to the panel,
 * and the device-specific ones are enabled only while a row is selected. Closing disposes the
 * window, and the windowClosed listener then stops the thread.
 */
package de.elnerio.discovervpro8.ui;

import de.elnerio.discovervpro8.NetworkThread;
import de.elnerio.discovervpro8.VPro8Device;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/*
 * Network interfaces are numbered starting with 0 internally,
 * but are shown starting with "Network 1" in the GUI.
 */
public class DiscoveryMainFrame extends JFrame
{
	public static final String TITLE = "V__Pro8 Network Discovery Tool";
	
	
	private final DiscoveryUIPanel discoveryUIPanel;
	private NetworkThread networkThread;
	
	private AbstractAction[] deviceActions;
	
	
	public DiscoveryMainFrame()
	{
		super(TITLE);
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// DISPOSE_ON_CLOSE makes closing fire windowClosed, which is where the network thread is
		// stopped; exit() takes the same path through dispose().
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				stopNetworkThread();
			}
		});
		
		// Icons not found next to this class on the classpath are skipped, so the list may hold
		// fewer than five images or none.
		ArrayList<BufferedImage> icons = new ArrayList<>();
		loadIcon(icons, "icon_16.png");
		loadIcon(icons, "icon_32.png");
		loadIcon(icons, "icon_48.png");
		loadIcon(icons, "icon_96.png");
		loadIcon(icons, "icon_128.png");
		
		setIconImages(icons);
		
		// Reflection reaches the macOS dock API only where that class exists, and any failure,
		// including its absence on other platforms, is ignored. The image used is the last one
		// loaded, from the highest-numbered file that was found.
		if(!icons.isEmpty()) {
			try {
				Class<?> eawtApplicationClass = Class.forName("com.apple.eawt.Application");
				Method getApplication = eawtApplicationClass.getMethod("getApplication");
				Object eawtApplication = getApplication.invoke(null);
				if(eawtApplication != null) {
					Method setDockIconImage = eawtApplicationClass.getMethod("setDockIconImage", Image.class);
					setDockIconImage.invoke(eawtApplication, icons.get(icons.size() - 1));
				}
			} catch(Throwable _ignore) { }
		}
		
		discoveryUIPanel = new DiscoveryUIPanel(new DiscoveryUIPanel.Callback() {
			@Override public void setNetConfig(VPro8Device device, int netIf, byte[] ip, int mask, byte[] gw) {
				DiscoveryMainFrame.this.setNetConfig(device, netIf, ip, mask, gw);
			}
			@Override public void deviceSelected(VPro8Device device) {
				DiscoveryMainFrame.this.deviceSelected(device);
			}
		});
		
		// A SocketException leaves networkThread null, which stopNetworkThread, rediscover and
		// setNetConfig each check before using it.
		try {
			networkThread = new NetworkThread(discoveryUIPanel);
			networkThread.start();
		} catch(SocketException ex) {
			networkThread = null;
			JLabel errorMsg = new JLabel("Could not create network thread: " + ex.getMessage());
			errorMsg.setHorizontalTextPosition(SwingConstants.CENTER);
			getContentPane().add(errorMsg);
		}
		
		if(networkThread != null) {
			createMenuBar();
			getContentPane().add(discoveryUIPanel);
			
			// Deferred so the first broadcast runs after the current event, which, when started
			// from main, includes making the frame visible.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					rediscover();
				}
			});
		}
		
		setPreferredSize(new Dimension(1300, 500));
		setLocationByPlatform(true);
		pack();
	}
	
	private static void loadIcon(ArrayList<BufferedImage> icons, String name)
	{
		URL url = DiscoveryMainFrame.class.getResource(name);
		if(url != null) {
			try {
				icons.add(ImageIO.read(url));
			} catch(IOException ex) {
				getLogger().log(Level.SEVERE, "Could not load icon " + name, ex);
			}
		}
	}
	
	private void createMenuBar()
	{
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic('F');
		
		fileMenu.add(new AbstractAction("Exit") {
			@Override
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		}).setMnemonic('x');
		
		AbstractAction editNetConf0 = new EditNetConfAction("Change Network 1", 0);
		AbstractAction editNetConf1 = new EditNetConfAction("Change Network 2", 1);
		
		AbstractAction openInBrowser = new AbstractAction("Open in browser") {
			@Override
			public void actionPerformed(ActionEvent e) {
				openInBrowser();
			}
		};
		
		// The actions that need a selected device, kept so deviceSelected can enable or disable
		// them together.
		deviceActions = new AbstractAction[] { editNetConf0, editNetConf1, openInBrowser };
		
		JMenu networkMenu = new JMenu("Devices");
		networkMenu.setMnemonic('D');
		
		JMenuItem rediscoverItem = networkMenu.add(new AbstractAction("Rediscover") {
			@Override
			public void actionPerformed(ActionEvent e) {
				rediscover();
			}
		});
		rediscoverItem.setAccelerator(KeyStroke.getKeyStroke("F5"));
		rediscoverItem.setMnemonic('R');
		
		networkMenu.addSeparator();
		
		JMenuItem openInBrowserItem = networkMenu.add(openInBrowser);
		// Enter opens the selected device; the panel unbinds Enter on its table so the key is not
		// taken by the table first.
		openInBrowserItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		openInBrowserItem.setMnemonic('O');
		
		networkMenu.addSeparator();
		
		networkMenu.add(deviceActions[0]).setMnemonic('1');
		networkMenu.add(deviceActions[1]).setMnemonic('2');
		
		JMenuBar menuBar = new JMenuBar();
		
		menuBar.add(fileMenu);
		menuBar.add(networkMenu);
		
		setJMenuBar(menuBar);
		
		// Nothing is selected yet, so the device actions start disabled.
		deviceSelected(null);
	}
	
	
	void exit()
	{
		dispose();
	}
	
	void stopNetworkThread()
	{
		if(networkThread != null) {
			networkThread.stop();
		}
	}
	
	/**
	 * The table is cleared before broadcasting, so the list is rebuilt from the replies that
	 * follow; send failures are only logged.
	 */
	void rediscover()
	{
		if(networkThread != null) {
			discoveryUIPanel.clearDevices();
			try {
				networkThread.sendBroadcastRequest();
			} catch(IOException ex) {
				getLogger().log(Level.SEVERE, "Could not send discovery message", ex);
			}
		}
	}
	
	void openInBrowser()
	{
		discoveryUIPanel.openInBrowser();
	}
	
	void editNetConf(int netif)
	{
		discoveryUIPanel.editNetConf(netif);
	}
	
	/**
	 * netIf is zero-based, as the class note says. The target device is named by its UUID, and
	 * send failures are only logged.
	 */
	void setNetConfig(VPro8Device device, int netIf, byte[] ip, int mask, byte[] gw)
	{
		if(networkThread != null) {
			try {
				networkThread.sendSetNetConf(device.getUUID(), netIf, ip, mask, gw);
			} catch(IOException ex) {
				getLogger().log(Level.SEVERE, "Could not send netconf message", ex);
			}
		}
	}
	
	void deviceSelected(VPro8Device device)
	{
		// deviceActions is still null when the panel constructor reports its initial empty
		// selection, before createMenuBar runs. It also stays null when the network thread could
		// not be created.
		if(deviceActions != null) {
			for(AbstractAction action : deviceActions) {
				action.setEnabled(device != null);
			}
		}
	}
	
	
	private static Logger getLogger()
	{
		return Logger.getLogger(DiscoveryMainFrame.class.getName());
	}
	
	public static void main(String[] args)
	{
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				new DiscoveryMainFrame().setVisible(true);
			}
		});
	}
	
	/**
	 * Menu action bound to one zero-based interface index; for example, "Change Network 2" carries
	 * 1.
	 */
	class EditNetConfAction extends AbstractAction
	{
		private final int netif;
		
		EditNetConfAction(String name, int netif)
		{
			super(name);
			this.netif = netif;
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			editNetConf(netif);
		}
	}
}
