package de.elnerio.discovervpro8.ui;

import static de.elnerio.discovervpro8.ui.SwingTestHelper.click;
import static de.elnerio.discovervpro8.ui.SwingTestHelper.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.elnerio.discovervpro8.Packets;
import de.elnerio.discovervpro8.VPro8Device;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Test;

/**
 * The dialog's checks, each through its OK button; a failed one must send nothing and keep it open.
 */
public class SetNetworkConfigDialogTest
{
	private VPro8Device device;
	private SetNetworkConfigDialog dialog;
	private Object[] sent;
	
	@Before
	public void open() throws Exception
	{
		device = Packets.device("dev-a", "10.0.0.5", 24);
		DeviceTableModel model = new DeviceTableModel();
		model.addDevice(device);
		model.addDevice(Packets.device("dev-b", "10.0.0.6", 24));
		// The dialog is packed but never shown: pack makes it displayable, and only dispose clears
		// that.
		dialog = new SetNetworkConfigDialog(null, "Set Network Interface 1", model, device, 0, new SetNetworkConfigDialog.Callback() {
			@Override
			public void setNetConfig(VPro8Device device, int netIf, byte[] ip, int mask, byte[] gw) {
				sent = new Object[] { device, netIf, ip, mask, gw };
			}
		});
	}
	
	@Test
	public void badAddressIsRefused() throws Exception
	{
		// 256 is out of range for an octet, so parsing fails.
		assertRefused("10.0.0.256", "", "IP address");
	}
	
	@Test
	public void addressThatIsNoValidHostForTheMaskIsRefused() throws Exception
	{
		// Parses, but is refused as a host address for /24.
		assertRefused("10.0.0.255", "", "IP address");
	}
	
	@Test
	public void gatewayOutsideTheSubnetIsRefused() throws Exception
	{
		assertRefused("10.0.0.7", "10.0.1.1", "gateway");
	}
	
	@Test
	public void addressOfAnotherListedDeviceIsRefused() throws Exception
	{
		assertRefused("10.0.0.6", "", "dev-b");
	}
	
	@Test
	public void unreachableAddressIsSentOnlyWhenConfirmed() throws Exception
	{
		// An address in a reserved documentation range, which no local network is expected to
		// reach; answering NO to the prompt sends nothing.
		assertRefused("198.51.100.7", "", "reaches");
	}
	
	@Test
	public void goodSettingsAreSent() throws Exception
	{
		dialog.ipField.setText("10.0.0.7");
		dialog.gwField.setText("10.0.0.1");
		// YES would confirm the reachability prompt, so the result does not depend on this
		// computer's networks.
		click(find(dialog, JButton.class, "OK"), JOptionPane.YES_OPTION);
		assertSame(device, sent[0]);
		// Index 0 and prefix 24 come back unchanged, because the spinner kept the device's /24.
		assertEquals(0, sent[1]);
		assertArrayEquals(new byte[] { 10, 0, 0, 7 }, (byte[]) sent[2]);
		assertEquals(24, sent[3]);
		assertArrayEquals(new byte[] { 10, 0, 0, 1 }, (byte[]) sent[4]);
		assertFalse(dialog.isDisplayable());
	}
	
	@Test
	public void cancelSendsNothing() throws Exception
	{
		click(find(dialog, JButton.class, "Cancel"), JOptionPane.YES_OPTION);
		assertNull(sent);
		assertFalse(dialog.isDisplayable());
	}
	
	private void assertRefused(String ip, String gw, String named) throws Exception
	{
		dialog.ipField.setText(ip);
		dialog.gwField.setText(gw);
		List<String> messages = click(find(dialog, JButton.class, "OK"), JOptionPane.NO_OPTION);
		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).contains(named));
		assertNull(sent);
		assertTrue(dialog.isDisplayable());
	}
}
