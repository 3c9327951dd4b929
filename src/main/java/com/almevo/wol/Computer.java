package com.almevo.wol;

/**
 * A computer to wake: its name, MAC, IP, port, SecureOn password and vendor, with the list
 * check mark and whether it answered NetBIOS during a scan.
 */
public class Computer {
	private String name, mac, ip, port, pass, vendor;
	/**
	 * A new computer starts unchecked. Only setSelect changes this.
	 */
	private boolean selected = false;
	private boolean pc = false;

	public Computer() {
	}

	/**
	 * Copies every field, including the check mark and the NetBIOS flag. The fields are immutable
	 * Strings and booleans, so changing the copy never changes the original.
	 */
	public Computer(Computer c) {
		name = c.name;
		mac = c.mac;
		ip = c.ip;
		port = c.port;
		pass = c.pass;
		vendor = c.vendor;
		selected = c.selected;
		pc = c.pc;
	}

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public String getMac() { return mac; }

	public void setMac(String mac) { this.mac = mac; }

	public String getIp() { return ip; }

	public void setIp(String ip) { this.ip = ip; }

	public String getPort() { return port; }

	public void setPort(String port) { this.port = port; }

	public String getPass() { return pass; }

	public void setPass(String pass) { this.pass = pass; }

	public String getVendor() { return vendor; }

	public void setVendor(String vendor) { this.vendor = vendor; }

	public boolean isSelected() { return selected; }

	public void setSelect(boolean selected) { this.selected = selected; }

	public boolean isPc() { return pc; }

	public void setIsPc(boolean pc) { this.pc = pc; }
}
