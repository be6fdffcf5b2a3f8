/*
 * Reads a table of entries from a data stream into the static entries array. Each entry has a kind
 * byte, a title, a text and up to 15 slot bytes, and unused slots stay -1.
 */
package com.beltedor.mainsrc;

import java.io.DataInputStream;

import lombok.SneakyThrows;

public final class RecordEntry
{
	public byte kind;
	public byte[] slots = new byte[15];
	public short slotCount = 0;
	public String title, text;
	
    public static RecordEntry[] entries;
	public static short count;

    public RecordEntry() {
    	// unused slots are marked with -1
    	for (int i = 0; i < 15; ++i) {
    		slots[i] = -1;
    	}
    }
    
    @SneakyThrows
    public static void load(final DataInputStream input) {	
		RecordEntry item;
		
		short entries_count = input.readShort();
		entries = new RecordEntry[entries_count];
		count = 0;
		for (short i = 0; i < entries_count; ++i) {
			entries[count++] = item = new RecordEntry();
			item.kind = input.readByte();
			item.title = input.readUTF();
			item.text = input.readUTF();

			short slots_count = input.readShort();
			for (short j = 0; j < slots_count; ++j) {
				// More than 15 slot bytes overflow the fixed slots array. Stream errors escape
				// unchecked through @SneakyThrows.
				item.slots[item.slotCount++] = input.readByte();
			}
		}
    }
}
