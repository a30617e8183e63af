/*
 * Builds a modal form prefilled from the device's network interface at index netif and checks the
 * input when OK is pressed. The constructor copies the current address, netmask and gateway into
 * the three fields if that interface exists, lays them out in a three-row grid, and wires OK to
 * ok() and Cancel to dispose(). ok() runs its checks in a fixed order: the address against the
 * netmask, the optional gateway against the netmask and the address's subnet, duplicates among
 * listed devices, and reachability from this computer, which is the only check the user can
 * override. The callback is called once, and the dialog closes, only after every check passes.
 */
package de.elnerio.discovervpro8.ui;

import de.elnerio.discovervpro8.NetworkInterface;
import de.elnerio.discovervpro8.Utils;
import de.elnerio.discovervpro8.VPro8Device;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.net.SocketException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

/**
 * Modal dialog for the address, netmask and default gateway of one network interface of a device;
 * OK checks the input and hands it to the callback, which sends it.
 */
public class SetNetworkConfigDialog extends JDialog
{
	private final DeviceTableModel deviceTableModel;
	private final VPro8Device device;
	/**
	 * Index passed unchanged to getNetworkInterface and to the callback; the tests open the dialog
	 * titled interface 1 with index 0.
	 */
	private final int netif;
	private final Callback callback;
	
	/**
	 * Package-visible; the tests in this package set these three directly before pressing OK.
	 */
	final JTextField ipField = new JTextField(15);
	final NetmaskSpinnerModel netmaskModel = new NetmaskSpinnerModel();
	final JTextField gwField = new JTextField(15);
	
	
	public SetNetworkConfigDialog(Frame owner, String title, DeviceTableModel deviceTableModel, VPro8Device device, int netif, Callback callback)
	{
		super(owner, title, true);
		
		this.deviceTableModel = deviceTableModel;
		this.device = device;
		this.netif = netif;
		this.callback = callback;
		
		// With no such interface the fields stay empty and the spinner keeps its model's default.
		NetworkInterface ni = device.getNetworkInterface(netif);
		if(ni != null) {
			ipField.setText(ni.getIpAddrNoMask());
			netmaskModel.setNetmask(ni.getNetMask());
			gwField.setText(ni.getGatewayAddr());
		}
		
		JPanel fields = new JPanel(new GridLayout(3, 2, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields.add(new JLabel("IP Address:"));
		fields.add(ipField);
		fields.add(new JLabel("Netmask:"));
		fields.add(new JSpinner(netmaskModel));
		fields.add(new JLabel("Default Gateway:"));
		fields.add(gwField);
		
		JButton okButton = new JButton(new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				ok();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		}));
		
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter in any field presses OK and runs the same checks.
		getRootPane().setDefaultButton(okButton);
		// Closing from the window frame disposes the dialog without sending, as Cancel does.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
	}
	
	/**
	 * Each failed check names the wrong field and keeps the dialog open without sending.
	 */
	private void ok()
	{
		int mask = netmaskModel.getNetMask();
		// The model holds a prefix length (the tests get 24 back for a /24 device); the host and
		// subnet checks are given the value converted from it.
		int bitmask = Utils.computeBitmaskFromNetmask(mask);
		
		byte[] ip = new byte[4];
		if(!Utils.parseIPorGW(ipField.getText().trim(), ip) || !Utils.isValidHost(Utils.convertIPtoInt(ip), bitmask)) {
			showError("The IP address is not a valid host address for this netmask.");
			return;
		}
		
		// An empty gateway field sends no gateway.
		byte[] gw = null;
		String gwText = gwField.getText().trim();
		if(!gwText.isEmpty()) {
			gw = new byte[4];
			if(!Utils.parseIPorGW(gwText, gw) || !Utils.isValidHost(Utils.convertIPtoInt(gw), bitmask)) {
				showError("The default gateway is not a valid host address for this netmask.");
				return;
			}
			if(!Utils.isReachable(Utils.convertIPtoInt(ip), bitmask, Utils.convertIPtoInt(gw))) {
				showError("The default gateway is not in the subnet of the IP address.");
				return;
			}
		}
		
		// Comes after the format checks, so only a well-formed address is compared; a match names
		// the other device by description and UUID.
		VPro8Device other = deviceTableModel.checkDuplicateIP(device, ip);
		if(other != null) {
			showError("The IP address is already used by " + other.getDeviceDesc() + " (" + other.getUUID() + ").");
			return;
		}
		
		// A NO answer or a closed prompt returns with the dialog still open and nothing sent.
		if(!isReachableFromLocalIP(Utils.convertIPtoInt(ip))) {
			int answer = JOptionPane.showConfirmDialog(this, "No network of this computer reaches the new IP address, so the device may no longer be found.\nChange it anyway?", getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if(answer != JOptionPane.YES_OPTION) {
				return;
			}
		}
		
		// The callback gets the prefix length rather than the converted mask, plus the 4-byte
		// arrays, and gw is null for a blank gateway.
		callback.setNetConfig(device, netif, ip, mask, gw);
		dispose();
	}
	
	/**
	 * A failure to list the local interfaces counts as unreachable, so the user gets the
	 * confirmation prompt instead of an exception.
	 */
	private static boolean isReachableFromLocalIP(int ip)
	{
		try {
			return Utils.isReachableFromLocalIP(ip);
		} catch(SocketException ex) {
			// Without the local interfaces, the user is asked as for an unreachable address.
			return false;
		}
	}
	
	private void showError(String message)
	{
		JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
	}
	
	
	/**
	 * Receives only settings that passed every check; the dialog itself sends nothing.
	 */
	public interface Callback
	{
		public void setNetConfig(VPro8Device device, int netIf, byte[] ip, int mask, byte[] gw);
	}
}
