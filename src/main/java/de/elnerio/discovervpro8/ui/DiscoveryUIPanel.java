package de.elnerio.discovervpro8.ui;

import de.elnerio.discovervpro8.NetworkInterface;
import de.elnerio.discovervpro8.NetworkThread;
import de.elnerio.discovervpro8.VPro8Device;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

/**
 * Swing panel showing discovered devices in a sortable single-selection table above a read-only
 * monospaced detail text. Devices reported through deviceFound are moved onto the event dispatch
 * thread and merged into the DeviceTableModel. Each selection change rebuilds the details and
 * reports the device to the Callback. A double-click or the browser action opens the device's web
 * page, and a popup trigger on an IP column opens SetNetworkConfigDialog for that interface. View
 * indices are converted to model indices before rows are read, since the sorter may reorder them.
 */
public final class DiscoveryUIPanel extends JPanel implements NetworkThread.Callback
{
	private final DeviceTableModel deviceTableModel;
	private final JTable table;
	private final TableRowSorter<DeviceTableModel> tableRowSorter;
	private final JTextArea infoArea;
	private final Callback callback;
	
	
	public DiscoveryUIPanel(Callback callback) {
		super(null);
		
		// BoxLayout needs the panel itself as target, so it can only be set after the super call.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		this.callback = callback;
		
		deviceTableModel = new DeviceTableModel();
		
		table = new JTable(deviceTableModel);
		
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override public void valueChanged(ListSelectionEvent e) {
				selectionChanged();
			}
		});
		
		tableRowSorter = new TableRowSorter<>(deviceTableModel);
		
		table.setRowSorter(tableRowSorter);
		
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Popup triggers are checked on both press and release because platforms differ in
				// which event carries them.
				if(e.isPopupTrigger()) {
					openTableContextMenu(e);
				}
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				if(e.isPopupTrigger()) {
					openTableContextMenu(e);
				}
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2) {
					openInBrowser(e);
				}
			}
		});
		KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		// JTable binds Enter to moving to the next row; mapping it to an unbound action name stops
		// that, so the key can reach a menu accelerator instead.
		table.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(enter, "none");
		
		infoArea = new JTextArea();
		infoArea.setEditable(false);
		infoArea.setFont(new Font("Monospaced", Font.PLAIN, infoArea.getFont().getSize()));
		infoArea.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if(e.isPopupTrigger()) {
					openInfoContextMenu(e);
				}
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				if(e.isPopupTrigger()) {
					openInfoContextMenu(e);
				}
			}
		});
		
		// Sets the empty-state text before any device exists and reports null to the callback.
		selectionChanged();
		
		JScrollPane sp = new JScrollPane(table);
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		add(sp);
		add(infoArea);
	}
	
	
	@Override
	public void deviceFound(final VPro8Device device)
	{
		// Swing models must only be changed on the event dispatch thread, so the add is queued
		// there, whatever thread reports the device.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				addDevice(device);
			}
		});
	}
	
	public void clearDevices()
	{
		deviceTableModel.clear();
	}
	
	void addDevice(VPro8Device device)
	{
		deviceTableModel.addDevice(device);
		
		// The model may have replaced the row's object with this new instance. If the selected row
		// now holds it, the device was just refreshed by identity and its details are redrawn.
		if(device == getSelectedDevice()) {
			selectionChanged();
		}
	}
	
	void selectionChanged()
	{
		VPro8Device device = getSelectedDevice();
		if(callback != null) {
			callback.deviceSelected(device);
		}
		
		if(device == null) {
			// Blank lines keep the empty text area several lines tall, since its preferred size
			// follows its line count.
			infoArea.setText("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("Description:       ").append(device.getDeviceDesc()).append("\n\n");
		for(NetworkInterface ni : device.getNetworkInterfaces()) {
			if(ni != null) {
				// Interface indices are zero-based, so index 0 is printed as Network 1; null slots
				// are skipped.
				sb.append("Network ").append(1+ni.getIndex()).append("\n")
				.append("  IP Address:      ").append(ni.getIpAddrNoMask()).append("\n")
				.append("  Netmask:         ").append(ni.getNetMaskStr()).append("\n")
				.append("  Default Gateway: ").append(ni.getGatewayAddr()).append("\n")
				.append("  MAC Address:     ").append(ni.getMacAddr()).append("\n\n");
			}
		}
		sb.append("Software Version\n");
		sb.append("  Partition 1:     ");
		appendPartition(sb, device, 1);
		sb.append("\n  Partition 2:     ");
		appendPartition(sb, device, 2);
		sb.append("\n  Factory:         ");
		// Index 0 is the factory partition and is listed last, after partitions 1 and 2.
		appendPartition(sb, device, 0);
		sb.append("\n\nUUID:              ").append(device.getUUID());
		infoArea.setText(sb.toString());
	}
	
	private void appendPartition(StringBuilder sb, VPro8Device device, int idx)
	{
		int flags = device.getPartitionFlag(idx);
		// The error flag marks "!" and takes precedence over the active flag, marked "*"; with
		// neither set nothing is added.
		sb.append(device.getPartitionVersion(idx)).append((flags & VPro8Device.PART_FLAG_ERROR) != 0 ? "!" : (flags & VPro8Device.PART_FLAG_ACTIVE) != 0 ? "*" : "");
	}
	
	void openInBrowser(MouseEvent e)
	{
        int row = table.rowAtPoint(e.getPoint());
        int col = table.columnAtPoint(e.getPoint());

        if(row < 0 || col < 0) {
            return;
        }

        table.setRowSelectionInterval(row, row);

        // Both the row and column indeces retrieved above are view
        // indeces. We need to convert them to model indeces to find
        // the selected network interface.

        row = table.convertRowIndexToModel(row);
        col = table.convertColumnIndexToModel(col);

        VPro8Device device = deviceTableModel.getDevice(row);
        NetworkInterface ni = null;
        String ip = "";
        // Only the IP columns pick an interface: column 2 gives interface 0 and column 3 gives
        // interface 1. On other columns, or with a missing interface or empty address, the host
        // name from getRecvFrom() is used.
        switch(col) {
        case 2:
        	ni = device.getNetworkInterface(0);
        	break;
        case 3:
        	ni = device.getNetworkInterface(1);
        	break;
        }
        if(ni != null) {
        	ip = ni.getIpAddrNoMask();
        }
        if(ip.isEmpty()) {
        	ip = device.getRecvFrom().getHostName();
        }
        
        openInBrowser(ip);
	}
	
	/**
	 * Always opens the host name from getRecvFrom(), not a per-interface address.
	 */
	public void openInBrowser()
	{
		VPro8Device device = getSelectedDevice();
		if(device != null) {
			openInBrowser(device.getRecvFrom().getHostName());
		}
	}
	
	private void openInBrowser(String ip)
	{
        try {
			// Any failure, such as no desktop browsing support or a host that does not form a
			// valid URI, is silently ignored.
			Desktop.getDesktop().browse(new URI("http://" + ip));
		} catch(Exception _ignore) { }
	}
	
	
	void openTableContextMenu(MouseEvent e)
	{
        int row = table.rowAtPoint(e.getPoint());
        int col = table.columnAtPoint(e.getPoint());

        if(row < 0 || col < 0) {
            return;
        }

        table.setRowSelectionInterval(row, row);

        // Both the row and column indeces retrieved above are view
        // indeces. We need to convert them to model indeces to find
        // the selected network interface.

        row = table.convertRowIndexToModel(row);
        col = table.convertColumnIndexToModel(col);

        VPro8Device device = deviceTableModel.getDevice(row);
        // Only popups on the IP columns open the dialog; other columns just select the row.
        switch(col) {
        case 2:
        	editNetConf(device, 0);
        	break;
        case 3:
        	editNetConf(device, 1);
        	break;
        }
	}
	
	public void editNetConf(int netif)
	{
		VPro8Device device = getSelectedDevice();
		if(device != null) {
			editNetConf(device, netif);
		}
	}
	
	private void editNetConf(VPro8Device device, int netif)
	{
		// The dialog sends its result through this callback, so without one no dialog is shown.
		if(callback == null) {
			return;
		}
		
		// netif 0 gives the title "Set Network Interface 1".
		String title = String.format("Set Network Interface %d", 1 + netif);
		SetNetworkConfigDialog networkConfigDialog = new SetNetworkConfigDialog(getFrame(this), title, deviceTableModel, device, netif, callback);
		networkConfigDialog.setLocationRelativeTo(this);
		networkConfigDialog.setVisible(true);
	}
	
	private static Frame getFrame(Component c)
	{
		Component w = c;
		// Walks up the parents to the nearest Frame; if there is none, null is returned and passed
		// to the dialog as its owner.
		while(!(w instanceof Frame) && w != null) {
			w = w.getParent();
		}
		return (Frame) w;
	}
	
	
	void openInfoContextMenu(MouseEvent e)
	{
        JPopupMenu menu = new JPopupMenu();
        menu.add(new AbstractAction("Copy") {
			@Override
			public void actionPerformed(ActionEvent e) {
				copyInfoText();
			}
		});
		menu.show(infoArea, e.getX(), e.getY());
	}
	
	void copyInfoText()
	{
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			StringSelection transferable = new StringSelection(infoArea.getText());
			// StringSelection also acts as its own clipboard owner. Failures, such as no system
			// clipboard, are printed and otherwise ignored.
			clipboard.setContents(transferable, transferable);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	private VPro8Device getSelectedDevice()
	{
		int row = table.getSelectedRow();
		if(row < 0) {
			return null;
		}
		
		// getSelectedRow gives a view index, which differs from the model index once the sorter
		// reorders rows.
		row = table.convertRowIndexToModel(row);
		
		return deviceTableModel.getDevice(row);
	}
	
	
	/**
	 * One object receives both selection changes and the dialog's network settings.
	 */
	public interface Callback extends SetNetworkConfigDialog.Callback
	{
		public void deviceSelected(VPro8Device device);
	}
}
