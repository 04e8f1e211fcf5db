/*
 * Holds file system capacity figures counted in allocation units and converts them to bytes. The
 * static parser reads three 64-bit unit counts followed by two 32-bit values, in a fixed order,
 * from a DataView. The byte totals multiply a unit count by sectors per unit and by bytes per
 * sector, and the getters return the raw figures unchanged.
 */
package com.privitra.smb2.file.filesystemInfo;

import com.privitra.protocol.commons.buffer.DataView;

/*
 Contains AllocationUnit information.
*/


public class FileFsFullSizeInformation {

	private long totalAllocationUnits;
	private long callerAvailableAllocationUnits;
	private long actualAvailableAllocationUnits;
	private long sectorsPerAllocationUnit;
	private long bytesPerSector;

	// ==================== ConstructorsBegin ====================
	public FileFsFullSizeInformation(long totalAllocationUnits, long callerAvailableAllocationUnits, long actualAvailableAllocationUnits, long sectorsPerAllocationUnit, long bytesPerSector) {
		this.totalAllocationUnits = totalAllocationUnits;
		this.callerAvailableAllocationUnits = callerAvailableAllocationUnits;
		this.actualAvailableAllocationUnits = actualAvailableAllocationUnits;
		this.sectorsPerAllocationUnit = sectorsPerAllocationUnit;
		this.bytesPerSector = bytesPerSector;
	}
	// ==================== ConstructorsEnd ====================

	// ==================== ParseMethodBegin ====================
	public static FileFsFullSizeInformation parseFileFsFullSizeInformation(DataView dataView) {
		// Read order is total, caller-available and actual-available units, then sectors per unit
		// and bytes per sector; reordering these lines would misassign every field that follows.
		long totalAllocationUnits = dataView.readInt64();
		long callerAvailableAllocationUnits = dataView.readInt64();
		long actualAvailableAllocationUnits = dataView.readInt64();
		long sectorsPerAllocationUnit = dataView.readInt32();
		long bytesPerSector = dataView.readInt32();
		return new FileFsFullSizeInformation(totalAllocationUnits, callerAvailableAllocationUnits, actualAvailableAllocationUnits, sectorsPerAllocationUnit, bytesPerSector);
	}
	// ==================== ParseMethodEnd ====================

	public long getTotalAllocationUnits() {
		return this.totalAllocationUnits;
	}

	public long getCallerAvailableAllocationUnits() {
		return this.callerAvailableAllocationUnits;
	}

	public long getActualAvailableAllocationUnits() {
		return this.actualAvailableAllocationUnits;
	}

	public long getSectorsPerAllocationUnit() {
		return this.sectorsPerAllocationUnit;
	}

	public long getBytesPerSector() {
		return this.bytesPerSector;
	}

	public long getActualFreeSpace() {
		// Free bytes are units times sectors per unit times bytes per sector; e.g. 1000 units, 8
		// sectors and 512 bytes per sector give 4,096,000 bytes.
		return this.actualAvailableAllocationUnits * this.sectorsPerAllocationUnit * this.bytesPerSector;
	}

	public long getTotalSpace() {
		// Applies the same two multipliers as getActualFreeSpace, but to the total unit count.
		return this.totalAllocationUnits * this.sectorsPerAllocationUnit * this.bytesPerSector;
	}
}
