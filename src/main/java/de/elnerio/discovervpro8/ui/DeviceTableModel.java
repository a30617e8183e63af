/*
 * Keeps discovered devices in a list ordered by VPro8Device.compareTo and serves them as a
 * four-column Swing table model, firing the matching row event on each change. The two IP columns
 * return IPColumn wrappers. A row sorter then orders them by the device's own address comparison,
 * while the cell shows the address text.
 */
package de.elnerio.discovervpro8.ui;

import de.elnerio.discovervpro8.NetworkInterface;
import de.elnerio.discovervpro8.VPro8Device;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class DeviceTableModel extends AbstractTableModel
{
	private static final String[] COLUMNS = { "UUID", "Description", "IP1", "IP2" };
	private static final Class<?>[] COLUMN_CLASS = { String.class, String.class, IPColumn.class, IPColumn.class };
	
	private final ArrayList<VPro8Device> devices = new ArrayList<>();
	
	
	public void clear()
	{
		devices.clear();
		fireTableDataChanged();
	}
	
	/**
	 * Linear scan: the new device is inserted before the first one that sorts after it. A device
	 * that compares equal is replaced in place, so rediscovering it refreshes its row instead of
	 * adding a duplicate. Otherwise it is appended at index n.
	 */
	public void addDevice(VPro8Device device)
	{
		int n = devices.size();
		for(int i=0; i<n; i++) {
			int res = device.compareTo(devices.get(i));
			if(res < 0) {
				devices.add(i, device);
				fireTableRowsInserted(i, i);
				return;
			}
			else if(res == 0) {
				devices.set(i, device);
				fireTableRowsUpdated(i, i);
				return;
			}
		}
		
		devices.add(device);
		fireTableRowsInserted(n, n);
	}
	
	public VPro8Device getDevice(int row)
	{
		return devices.get(row);
	}
	
	/**
	 * deviceToIgnore is excluded by identity, not equality. Returns the first other device
	 * reporting the same address, or null.
	 */
	public VPro8Device checkDuplicateIP(VPro8Device deviceToIgnore, byte[] ip)
	{
		for(VPro8Device device : devices) {
			if(device != deviceToIgnore && device.hasSameIPaddr(ip)) {
				return device;
			}
		}
		return null;
	}
	
	
	@Override
	public int getRowCount()
	{
		return devices.size();
	}
	
	@Override
	public int getColumnCount()
	{
		return COLUMNS.length;
	}
	
	@Override
	public String getColumnName(int column)
	{
		return COLUMNS[column];
	}
	
	@Override
	public Class<?> getColumnClass(int column)
	{
		return COLUMN_CLASS[column];
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		VPro8Device device = devices.get(rowIndex);
		switch(columnIndex) {
		case 0:
			return device.getUUID();
		case 1:
			return device.getDeviceDesc();
		case 2:
			return new IPColumn(device, 0);
		case 3:
			return new IPColumn(device, 1);
		default:
			return "??";
		}
	}
	
	/**
	 * Column class is Comparable, so TableRowSorter sorts with compareTo, while the default
	 * renderer shows toString, which is empty when the interface is absent.
	 */
	static class IPColumn implements Comparable<IPColumn>
	{
		private final VPro8Device device;
		private final int idx;
		
		IPColumn(VPro8Device device, int idx)
		{
			this.device = device;
			this.idx = idx;
		}
		
		@Override
		public String toString()
		{
			NetworkInterface ni = device.getNetworkInterface(idx);
			if(ni != null) {
				return ni.getIpAddr();
			}
			return "";
		}
		
		@Override
		public int compareTo(IPColumn o)
		{
			return device.compareIPaddr(idx, o.device);
		}
	}
}
