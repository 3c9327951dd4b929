/*
 * Holds one scanning flag shared by reference between ScanActivity and its scanner task.
 */
package com.almevo.wol;

public class ScanState{
	Boolean bScanning = false;

	public ScanState(Boolean b){ bScanning=b; }
	
	public Boolean isScanning(){ return bScanning; }
	
	public void setScanning(Boolean bScanning){ 
		this.bScanning = bScanning; }
}
