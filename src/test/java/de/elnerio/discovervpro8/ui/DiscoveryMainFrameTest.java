/*
 * Starts the real main window through main() and checks the table, the details pane, the menus and
 * a network change end to end against two devices on the local network, standin-a and standin-b.
 * Each test gets a fresh window and waits until the rows, read cell by cell and joined with " | ",
 * equal A and B. Waiting and clicking go through SwingTestHelper, which polls on the event thread
 * for up to ten seconds. changedNetworkIsReportedAfterRediscover changes network 2 of standin-b
 * and then sets it back, so the other tests find the devices as expected.
 */
package de.elnerio.discovervpro8.ui;

import static de.elnerio.discovervpro8.ui.SwingTestHelper.await;
import static de.elnerio.discovervpro8.ui.SwingTestHelper.click;
import static de.elnerio.discovervpro8.ui.SwingTestHelper.find;
import static de.elnerio.discovervpro8.ui.SwingTestHelper.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import de.elnerio.discovervpro8.VPro8Device;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs through the window as main() opens it, against the two stand-in devices that
 * stubs/lan.sh starts; runs only inside that LAN.
 */
public class DiscoveryMainFrameTest
{
	/**
	 * Columns are UUID, description, network 1 and network 2; A's trailing empty cell is its
	 * missing second network.
	 */
	private static final String A = "standin-a | Stand-in A | 10.77.0.21/24 | ";
	private static final String B = "standin-b | Stand-in B | 10.77.0.11/24 | 172.20.5.9/16";
	
	private DiscoveryMainFrame frame;
	private JTable table;
	private SetNetworkConfigDialog dialog;
	
	@Before
	public void start() throws Exception
	{
		// main returns nothing, so the window is found by searching the showing windows.
		DiscoveryMainFrame.main(new String[0]);
		await("the window", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				frame = find(DiscoveryMainFrame.class, null);
				return frame != null;
			}
		});
		table = onEdt(new Callable<JTable>() {
			@Override
			public JTable call() {
				return find(frame, JTable.class, null);
			}
		});
		// Both devices must have answered discovery before any test body runs, with A above B in
		// the unsorted view.
		awaitRows(A + "\n" + B);
	}
	
	@After
	public void close() throws Exception
	{
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				frame.dispose();
			}
		});
	}
	
	@Test
	public void rediscoverListsBothStandInsAgain() throws Exception
	{
		final DeviceTableModel model = (DeviceTableModel) table.getModel();
		final VPro8Device before = model.getDevice(0);
		click(menuItem("Rediscover"), JOptionPane.YES_OPTION);
		awaitRows(A + "\n" + B);
		// A different object in row 0 shows that the table was refilled, not kept.
		assertNotSame(before, model.getDevice(0));
	}
	
	@Test
	public void detailsOfTheSelectedDeviceAreShownAndCopied() throws Exception
	{
		select("standin-a");
		final JTextArea info = find(frame, JTextArea.class, null);
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				// A right-button press with popupTrigger set opens the text area's context menu,
				// whose Copy item is then clicked.
				info.dispatchEvent(new MouseEvent(info, MouseEvent.MOUSE_PRESSED, 0, 0, 20, 20, 1, true, MouseEvent.BUTTON3));
			}
		});
		click(find(JMenuItem.class, "Copy"), JOptionPane.YES_OPTION);
		// The details show network 1 with the address and netmask apart, the gateway and MAC, then
		// partitions 1, 2 and factory with their markers, and the UUID last.
		assertEquals("Description:       Stand-in A\n\n"
				+ "Network 1\n"
				+ "  IP Address:      10.77.0.21\n"
				+ "  Netmask:         255.255.255.0\n"
				+ "  Default Gateway: 10.77.0.1\n"
				+ "  MAC Address:     02:00:00:00:00:0a\n\n"
				+ "Software Version\n"
				+ "  Partition 1:     2.1.0*\n"
				+ "  Partition 2:     2.0.3\n"
				+ "  Factory:         1.0.0!\n\n"
				+ "UUID:              standin-a", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}
	
	@Test
	public void clickOnTheIp1HeaderSortsByAddress() throws Exception
	{
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				JTableHeader header = table.getTableHeader();
				Rectangle r = header.getHeaderRect(2);
				header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
			}
		});
		awaitRows(B + "\n" + A);
	}
	
	/**
	 * Changes network 2 of one stand-in and then back, so the other tests find it as it was.
	 */
	@Test
	public void changedNetworkIsReportedAfterRediscover() throws Exception
	{
		changeNetwork2("172.20.7.1", 24, "172.20.7.254", B.replace("172.20.5.9/16", "172.20.7.1/24"));
		changeNetwork2("172.20.5.9", 16, "", B);
	}
	
	@Test
	public void exitStopsTheNetworkThreads() throws Exception
	{
		// After Exit, waits until no thread named with the discovery prefix is left and the frame
		// is no longer displayable.
		click(menuItem("Exit"), JOptionPane.YES_OPTION);
		await("the network threads to end", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for(Thread t : Thread.getAllStackTraces().keySet()) {
					if(t.getName().startsWith("Discovery network thread")) {
						return false;
					}
				}
				return !frame.isDisplayable();
			}
		});
	}
	
	private void changeNetwork2(String ip, int mask, String gw, String expectedRow) throws Exception
	{
		select("standin-b");
		final JMenuItem change = menuItem("Change Network 2");
		// invokeLater, not invokeAndWait: the click opens the modal dialog, and showing it blocks
		// that event-thread call until the dialog closes.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				change.doClick();
			}
		});
		await("the dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				dialog = find(SetNetworkConfigDialog.class, null);
				return dialog != null;
			}
		});
		dialog.ipField.setText(ip);
		dialog.netmaskModel.setNetmask(mask);
		dialog.gwField.setText(gw);
		// YES also confirms the reachability prompt, so the settings are sent even when this
		// computer has no route to the new address.
		click(find(dialog, JButton.class, "OK"), JOptionPane.YES_OPTION);
		// Rediscover is confirmed with YES and refills the table from what the device now reports.
		click(menuItem("Rediscover"), JOptionPane.YES_OPTION);
		awaitRows(A + "\n" + expectedRow);
		// Row 1 is standin-b, because awaitRows has just confirmed the A-then-B order; its network
		// 2 is index 1.
		VPro8Device device = ((DeviceTableModel) table.getModel()).getDevice(1);
		assertEquals(gw, device.getNetworkInterface(1).getGatewayAddr());
	}
	
	private JMenuItem menuItem(String text) throws Exception
	{
		return find(frame.getJMenuBar(), JMenuItem.class, text);
	}
	
	private void select(final String uuid) throws Exception
	{
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				for(int row = 0; row < table.getRowCount(); row++) {
					// Matches the UUID in the view's column 0, so this works whatever the sort
					// order.
					if(uuid.equals(table.getValueAt(row, 0))) {
						table.setRowSelectionInterval(row, row);
					}
				}
			}
		});
	}
	
	private void awaitRows(final String expected) throws Exception
	{
		await("rows " + expected, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				StringBuilder rows = new StringBuilder();
				// Reads through the JTable, so the text follows the view's sorted order.
				for(int row = 0; row < table.getRowCount(); row++) {
					rows.append(row > 0 ? "\n" : "");
					for(int col = 0; col < table.getColumnCount(); col++) {
						rows.append(col > 0 ? " | " : "").append(table.getValueAt(row, col));
					}
				}
				return expected.equals(rows.toString());
			}
		});
	}
}
