/*
 * Scans a range of IPv4 addresses in the background and builds a Computer for each host that
 * answers. ScanIpRange gets its list, adapter, MAC database and context through setters, keeps up
 * to IP_THREADS CheckIpThread workers running, and checks them every 300 ms. Finished results go
 * into newComputers under its lock, and onProgressUpdate moves them into compScanList on the UI
 * thread. Each worker calls getHostInfo, which tries a NetBIOS query and then the ARP cache, and
 * the worker then looks up the vendor by MAC. CheckIp does the same lookup for one address.
 */
package com.almevo.wol;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

public class IpScanner {
	
	/**
	 * Milliseconds given to InetAddress.isReachable on each attempt.
	 */
	public static final int TIMEOUT_REACHABLE = 500;
	public static final int TIMEOUT_NBSTAT = 500;
	/**
	 * Number of attempts for the NetBIOS query and, separately, for the reachability check, so a
	 * silent host can cost up to six attempts.
	 */
	public static final int RETRY_COUNT = 3;
	/**
	 * Upper limit on worker threads running at the same time.
	 */
	public static final int IP_THREADS = 64;

	/**
	 * Takes exactly two Integer parameters, the low and high address of the range, and publishes
	 * progress as a percentage.
	 */
	public static class ScanIpRange extends AsyncTask<Integer, Integer, Boolean> {
		
		// TODO vsetky class variably by mohli byt updated z UI thredu, bylo by dobre pridat mechanizmus ktory by needitol ist
		private Context ctx = null;
		private MACDBSQLiteHelper macdb = null;
		private ScanArrayAdapter scanAdapter;
		/**
		 * newComputers is written by the background thread and emptied on the UI thread in
		 * onProgressUpdate, both while holding its lock.
		 */
		private ArrayList<Computer> compScanList, newComputers = new ArrayList<Computer>();
		private ProgressBar progressBar = null;
		/**
		 * The default instance is replaced by setScanState when the caller shares its own state
		 * object.
		 */
		private ScanState scanState = new ScanState(false);
		
		private ImageButton btnRef = null;
		private Drawable drawRef = null;
		private Drawable drawRefDis = null;
		
		public ScanIpRange() {
		}

		public void setCompScanList(ArrayList<Computer> compScanList) {
			this.compScanList = compScanList;
		}
											
		public void setScanState(ScanState scanState) {
			this.scanState = scanState;									
		}
		
		public void setProgressBar(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}
		
		public void setScanAdapter(ScanArrayAdapter scanAdapter) {
			this.scanAdapter= scanAdapter;
		}
		public void setMacdb(MACDBSQLiteHelper macdb) {
			this.macdb = macdb;
		}
		public void setContext(Context ctx) {
			this.ctx = ctx;
		}

		public void setBtnRefresh(ImageButton btnRef, Drawable drawRef, Drawable drawRefDis) {
			this.btnRef = btnRef;
			this.drawRef = drawRef;
			this.drawRefDis = drawRefDis;
		}
		
		/**
		 * Does something only when the button and both drawables are set; the button is disabled
		 * while a scan runs.
		 */
		public void updateRefreshButton() {
			if (this.btnRef != null  && this.drawRef != null && this.drawRefDis != null) {
				if (this.scanState.isScanning()) {
					Utils.setImageButtonDrawable(this.btnRef, this.drawRefDis);
					this.btnRef.setEnabled(false);
				} else {
					Utils.setImageButtonDrawable(this.btnRef, this.drawRef);
					this.btnRef.setEnabled(true);
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Without these dependencies the task is cancelled, and the scan state is left
			// untouched.
			if (macdb == null || ctx == null || scanAdapter == null || compScanList == null) {
				this.cancel(true);
			} else {
				// One opened MAC database is shared by every worker thread.
				macdb.open();
				// Cleared first so the list shows only the results of this scan.
				compScanList.clear();
				scanState.setScanning(true);
				updateRefreshButton();
				if (progressBar != null) {
					progressBar.setMax(100);
					progressBar.setProgress(0);
				}
			}
		}
		
		@Override
		protected Boolean doInBackground(Integer... range) {
			// Any call that does not pass exactly two values returns false without scanning.
			if (range.length != 2) return false;
			
			// Widening to long keeps the order of addresses whose top bit is set, which would be
			// negative as signed ints.
			Long lowL = Utils.unsignedIntToLong(range[0]), highL = Utils.unsignedIntToLong(range[1]);
			float delta = 100.0f / (int) (highL - lowL);
			
			float progressf = 0;
			if (lowL <= highL) {

				ArrayList<Integer> ipArray = new ArrayList<Integer>();
				
				// Every address in the range is queued, including both ends; a /24 range gives 254
				// entries.
				for (Long i = lowL; i <= highL; i++) {
					ipArray.add(i.intValue());
				}
				
				ArrayList<CheckIpThread> workers = new ArrayList<CheckIpThread>();
				
				// running the first IP_THREADS workers, before bWorking = true;
				for (int i = 0; i < IP_THREADS; i++) {
					if (!ipArray.isEmpty()) {
						CheckIpThread newWorker = new CheckIpThread(Utils.ipIntToString(ipArray.get(0)), macdb);
						newWorker.start();
						workers.add(newWorker);
						ipArray.remove(0);
					}
				}
				Boolean bWorking = true;
				int freeWorkers;
				
				// Keeps going while addresses are still waiting or any worker is alive.
				while (!ipArray.isEmpty() || bWorking) {
					if (this.isCancelled()) {
						synchronized (newComputers) { newComputers.clear(); }
						return false;
					}
					try {
						// The scan is polled here, so each finished result waits up to about 300
						// ms before it is collected.
						Thread.sleep(300);
					} catch (InterruptedException e) {
						return false;
					}
					
					bWorking = false;
					freeWorkers = 0;
					Iterator<CheckIpThread> iterator = workers.iterator();
					while (iterator.hasNext()) {
						CheckIpThread worker = iterator.next();
						if (worker.isAlive()) {
							bWorking = true;
						} else if (worker.getState() == Thread.State.TERMINATED) {
							progressf = progressf + delta;
							Computer c = worker.getComputer();
							if (c != null) synchronized (newComputers) { newComputers.add(c); }
							freeWorkers++;
							iterator.remove();
						}
					}
					
					// Refills exactly the freed slots; setting bWorking keeps the loop alive until
					// the new workers are checked.
					for (int i = 0; i < freeWorkers; i++) {
						if (!ipArray.isEmpty()) {
							CheckIpThread newWorker = new CheckIpThread(Utils.ipIntToString(ipArray.get(0)), macdb);
							newWorker.start();
							bWorking = true;
							workers.add(newWorker);
							ipArray.remove(0);
						}
					}
					// Progress is published on every poll, even when it has not changed.
					publishProgress(Math.round(progressf));
				}

				return true;
			} else {
				return false;
			}

		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is int specifying percentage of items.
			if (scanAdapter != null) {
				// After cancellation, any pending results are dropped rather than shown.
				if (this.isCancelled()) {
					synchronized (newComputers) { newComputers.clear(); }
					return;
				}
				
				// TODO is the way we add new items to listview ok? If it gets slow, there is progress bar so it
				// may not be considered blocking UI?
				synchronized (newComputers) {
					for (Computer c : newComputers) {
						compScanList.add(c);
					}
					scanAdapter.notifyDataSetChanged();
					newComputers.clear();
				}
			}
			if (progressBar != null) {
				progressBar.setProgress(values[0]);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean bResult) {
			super.onPostExecute(bResult);
			// The scanning flag is cleared first, so the refresh button is enabled again on every
			// path below.
			this.scanState.setScanning(false);
			this.updateRefreshButton();
			
			if (this.isCancelled()) return;
			
			// Adds to the list any results still waiting in newComputers.
			if (bResult && scanAdapter != null) {
				for (Computer c : newComputers) {
					compScanList.add(c);
				}
				scanAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Runs one getHostInfo lookup on its own thread; the result can be read only after the thread
	 * ends.
	 */
	public static class CheckIpThread extends Thread {
		private Computer computer = null;
		private MACDBSQLiteHelper macdb = null;
		private String ip;
		
		public CheckIpThread (String ip, MACDBSQLiteHelper macdb) {
			this.ip = ip;
			this.macdb = macdb;
		}

		public Computer getComputer() {
			// Returns null until the thread has terminated, so the caller never sees a Computer
			// that is still being filled in.
			if (this.getState() == Thread.State.TERMINATED) {
				return computer;
			} else {
				return null;
			}
		}
		
		@Override
		public void run() {
			computer = getHostInfo(ip);
			if (macdb != null && computer != null) {
				try {
					// A SQLiteException from the vendor lookup is ignored, and the Computer keeps
					// no vendor.
					String mac = computer.getMac().toUpperCase();
					String vendor = macdb.getVendorInfo(mac);

					computer.setVendor(vendor);
				} catch (SQLiteException e) {
					
				}
			}
		}
	}
	
	/**
	 * Same work as CheckIpThread, but it builds its own Thread around itself, and getComputer
	 * checks that thread's state.
	 */
	public static class ipChecker implements Runnable {
		private Computer computer = null;
		private MACDBSQLiteHelper macdb = null;
		private final Thread thread;
		private String ip;
		
		public ipChecker(String ip, MACDBSQLiteHelper macdb) {
			this.thread = new Thread(this);
			this.ip = ip;
			this.macdb = macdb;
		}

		public Computer getComputer() {
			if (this.thread.getState() == Thread.State.TERMINATED) {
				return computer;
			} else {
				return null;
			}
		}
		
		@Override
		public void run() {
			computer = getHostInfo(ip);
			if (macdb != null && computer != null) {
				try {
					String mac = computer.getMac();
					String vendor = macdb.getVendorInfo(mac);

					computer.setVendor(vendor);
				} catch (SQLiteException e) {
					
				}
			}
		}
	}
	
	/**
	 * Returns null when no MAC can be found or when any exception is thrown. The name comes from
	 * NetBIOS, then a reverse lookup, then the canonical host name. If none of these gives a name,
	 * the IP string is used.
	 */
	static public Computer getHostInfo(String ip) {
		try {
			Computer c = new Computer();
			String macAddr = null, name = null;
			Boolean bNbstatResponse = false;
			
			// For a literal address, getByName only parses the text and does no DNS lookup.
			InetAddress ia = InetAddress.getByName(ip);
			
			// Stops at the first NetBIOS reply; a reply also marks the host as a PC below.
			for (int i = 0; i < RETRY_COUNT; i++) {
				String[] info = Utils.nbstatNameMacQuery(ip, TIMEOUT_NBSTAT);
				if (info != null) {
					name = info[0];
					macAddr = info[1];
					bNbstatResponse = true;
					break;
				}
			}
			
			// no usable MAC from NetBIOS, fall back to the ARP cache once the host answers
			if (macAddr == null || macAddr.equals("00:00:00:00:00:00")) {
				// The ARP cache is read once, after the first successful reachability check; if
				// every attempt fails, macAddr keeps what the NetBIOS step left.
				for (int i = 0; i < RETRY_COUNT; i++) {
					if (ia.isReachable(TIMEOUT_REACHABLE)) {
						macAddr = Utils.getMacFromArpCache(ip);
						break;
					}
				}
			}
			
			// A host without a MAC is not reported at all.
			if (macAddr == null) {
				return null;
			} else {
				macAddr = macAddr.toUpperCase();
				
				c.setMac(macAddr);
				c.setIp(ip);
				
				// A null or empty name becomes the IP string, so the equality checks below mean
				// that no name was found yet.
				name = name == null || name.equals("") ? ip : name;
				if (bNbstatResponse) {
					c.setIsPc(true);
				}
				
				if (name.equals(ip)) {
					try {
						InetAddress ina = InetAddress.getByName(ip);
						// getHostName does a reverse lookup and returns the address text when
						// nothing resolves.
						name = ina.getHostName();
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
				}
				
				if (name.equals(ip)) {
					try {
						InetAddress ina = InetAddress.getByName(ip);
						// Tried only when getHostName returned just the address.
						name = ina.getCanonicalHostName();
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
				}
				
				c.setName(name);
			}
			
			return c;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static class CheckIp extends AsyncTask<String, Integer, Boolean> {
		private Computer c = null;
		private MACDBSQLiteHelper macdb = null;
		
		public CheckIp() {
			super();
		}
		
		/**
		 * Returns null until the task has reached FINISHED, even when a lookup has already
		 * succeeded.
		 */
		public Computer getResult() {
			if (this.getStatus() == AsyncTask.Status.FINISHED) {
				return c;
			} else {
				return null;
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... IP) {
			// Only the first argument is used.
			String ip = IP[0];
			if (this.isCancelled()) return false;
			c = getHostInfo(ip);
			if (c == null) return false;
			String mac = c.getMac();
			if (macdb != null) {
				try {
					String vendor = macdb.getVendorInfo(mac);
					c.setVendor(vendor);
				} catch (SQLiteException e) {
					
				}
			}
			
			if (c != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(0);
		}
		
		@Override
		protected void onPostExecute(Boolean b) {
			super.onPostExecute(b);

			if (this.isCancelled()) return;
			
			if (!b) {
				return;
			}
		}
	}
}
