/*
 * Fills a DeviceTableModel with devices decoded from built packets and checks that rows are keyed
 * by UUID and how a TableRowSorter orders the IP column.
 */
package de.elnerio.discovervpro8.ui;

import static org.junit.Assert.assertEquals;

import de.elnerio.discovervpro8.Packets;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

import org.junit.Test;

import java.util.Collections;

/**
 * The rows of the device list: one per UUID, and the IP columns ordered by address.
 */
public class DeviceTableModelTest
{
	@Test
	public void repeatedUuidUpdatesItsRow() throws Exception
	{
		DeviceTableModel model = new DeviceTableModel();
		model.addDevice(Packets.device("b", "10.0.0.2", 24));
		model.addDevice(Packets.device("a", "10.0.0.1", 24));
		model.addDevice(Packets.device("b", "10.0.0.3", 16));
		assertEquals(2, model.getRowCount());
		assertEquals("a", model.getValueAt(0, 0));
		assertEquals("b", model.getValueAt(1, 0));
		assertEquals("10.0.0.3/16", model.getValueAt(1, 2).toString());
	}
	
	@Test
	public void ipColumnSortsByAddressWithMissingOnesFirst() throws Exception
	{
		DeviceTableModel model = new DeviceTableModel();
		model.addDevice(Packets.device("a", "200.0.0.1", 24));
		model.addDevice(Packets.device("b", "10.0.0.10", 24));
		model.addDevice(Packets.device("c", null, 0));
		model.addDevice(Packets.device("d", "10.0.0.9", 24));
		model.addDevice(Packets.device("e", "10.0.0.9", 16));
		TableRowSorter<DeviceTableModel> sorter = new TableRowSorter<>(model);
		sorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(2, SortOrder.ASCENDING)));
		StringBuilder order = new StringBuilder();
		for(int row = 0; row < model.getRowCount(); row++) {
			order.append(model.getValueAt(sorter.convertRowIndexToModel(row), 0));
		}
		assertEquals("cedba", order.toString());
	}
}
