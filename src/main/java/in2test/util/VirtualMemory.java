package in2test.util;

/**
 * Memory of the virtual machine
 */
public class VirtualMemory {
	/**
	 * Percentage (0-100) of the maximum heap that is in use, measured at each call
	 */
	public long getMemoryUsed() {
		Runtime rt = Runtime.getRuntime();
		return (rt.totalMemory() - rt.freeMemory()) * 100 / rt.maxMemory();
	}
}
