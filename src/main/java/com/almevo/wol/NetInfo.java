/*
 * Holds one network's details, with addresses as nullable Integers and names as Strings, all null
 * until set. The String getters render an address in dotted form, or return null when it is unset
 * or zero, and the Cidr getters append the mask's prefix length. setSn and setMask derive the
 * broadcast address once both are known, unless setBcip has set it first.
 */
package com.almevo.wol;

import android.content.Context;

import java.nio.ByteBuffer;

public class NetInfo {
		private String host = null;
		private Integer ip = null;
		private Integer bcip = null;
		private Integer mask = null;
		private Integer gw = null;
		private Integer sn = null;
		private String mac = null;
		private String ssid = null;
		
		
		public String getSsid() {
			return ssid;
		}

		public void setSsid(String ssid) {
			this.ssid = ssid;
		}

		public String getMac() {
			return mac;
		}

		public void setMac(String mac) {
			this.mac = mac;
		}

		public Integer getBcip() {
			return bcip;
		}
		
		public void setBcip(Integer bcip) {
			this.bcip = bcip;
		}
		
		public String getHost() {
			return host;
		}
		
		public Integer getIp() {
			return ip;
		}
		
		public Integer getMask() {
			return mask;
		}
		
		public Integer getGw() {
			return gw;
		}
		
		public Integer getSn() {
			return sn;
		}
		
		public String getIpString() {
			String s = null;
			if (ip != null && ip != 0) {
				// ByteBuffer is big-endian by default, so the int's top byte becomes the first
				// part of the address.
				byte [] ipbytes = ByteBuffer.allocate(4).putInt(ip).array();
				s = Utils.ipBytesToString(ipbytes);
			}
			return s;
		}
		public String getCidrIpString() {
			String s = null;
			if (ip != null && mask != null) {
				// bitCount gives the prefix length of a contiguous mask: 0xFFFFFF00 has 24 set
				// bits, giving /24.
				s = getIpString() + "/" + Integer.bitCount(mask);
			}
			return s;
		}
		public String getCidrSnString() {
			String s = null;
			if (ip != null && sn != null && mask != null) {
				s = getSnString() + "/" + Integer.bitCount(mask);
			}
			return s;
		}
		public String getMaskString() {
			String s = null;
			if (mask != null && mask != 0) {
				byte [] maskbytes = ByteBuffer.allocate(4).putInt(mask).array();
				s = Utils.ipBytesToString(maskbytes);
			}
			return s;
		}
		public String getGwString() {
			String s = null;
			if (gw != null && gw != 0) {
				byte [] gwbytes = ByteBuffer.allocate(4).putInt(gw).array();
				s = Utils.ipBytesToString(gwbytes);
			}
			return s;
		}
		
		public String getSnString() {
			String s = null;
			if (sn != null && sn != 0) {
				byte [] snbytes = ByteBuffer.allocate(4).putInt(sn).array();
				s = Utils.ipBytesToString(snbytes);
			}
			return s;
		}
		
		
		public String getBcipString() {
			String s = null;
			if (bcip != null && bcip != 0) {
				byte [] bcipbytes = ByteBuffer.allocate(4).putInt(bcip).array();
				s = Utils.ipBytesToString(bcipbytes);
			}
			return s;
		}
		
		public void setHost(String host) {
			this.host = host;
		}
		
		public void setIp(int ip) {
			this.ip = ip;
		}
		
		public void setMask(int mask) {
			this.mask = mask;
			// Computed only once, while bcip is still null and sn is known. For example, sn
			// 0xC0A80100 with mask 0xFFFFFF00 gives ~mask 0x000000FF and bcip 0xC0A801FF; later
			// setSn or setMask calls leave it unchanged.
			if (bcip == null && sn != null) {
				bcip = sn | (~this.mask);
			}
		}
		
		public void setGw(int gw) {
			this.gw = gw;
		}
		
		public void setSn(int sn) {
			this.sn = sn;
			// This is the same derivation as in setMask, so the order of the two calls does not
			// matter.
			if (bcip == null && mask != null) {
				bcip = this.sn | (~mask);
			}
		}
		
		public void ToastInfo(Context ctx) {
		  String toast="";
		  toast += getSsid();
		  toast += "\n";
		  toast += getHost();
		  toast += "\n";
		  toast += getMac();
		  toast += "\n";
		  toast += getIpString();
		  toast += "\n";
		  toast += getMaskString();
		  toast += "\n";
		  toast += getGwString();
		  toast += "\n";
		  toast += getSnString();
		  Utils.DisplayToast(toast, ctx);		  
		}
}
