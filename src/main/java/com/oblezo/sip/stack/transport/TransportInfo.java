package com.oblezo.sip.stack.transport;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TransportInfo
 * 
 * The TransportInfo class holds transport information:
 * remote addresses, the current address and its listen point.
 */
public class TransportInfo implements Cloneable {

	static final Logger log = LoggerFactory.getLogger("TransportInfo");

	/**
	 * connection in connection-oriented environments.
	 */
	Object connection;

	/**
	 * current index of addresses in array
	 */
	int index;
	
	/**
	 * All remote addresses
	 */
	TransportHostPort[] addresses;	
	
	/**
	 * Listen point belongs to current address
	 */
	ListenPoint listenPoint;

	/**
	 * used internally by transports (received packet bytes)
	 */
	Object data;

	/**
	 * @param addresses
	 * @param index
	 * @param lp
	 * @param data
	 */
	public TransportInfo(TransportHostPort[] addresses, int index, ListenPoint lp, Object data) {
		// The array is kept as passed, not copied, so later changes by the caller show through
		// here; index is not range-checked and getCurrentAddress() returns null when it is out of
		// range.
		this.addresses = addresses;
		this.index = index;
		this.listenPoint = lp;
		this.data = data;
		log.debug("constructor to debugging: ti:" + toStringDebug());
	}

	/**
	 * The constructor for incoming messages (single remote address and listen point)
	 * 
	 * @param remoteHost
	 * @param remotePort
	 * @param lp
	 */
	public TransportInfo(InetAddress remoteHost, int remotePort, ListenPoint lp) {
		this.index = 0;
		// The single remote address takes its transport from the listen point, so
		// checkCurrentAddress() cannot report a transport mismatch for incoming packets unless the
		// IP family differs.
		this.addresses = new TransportHostPort[] { new TransportHostPort(lp.getTransport(), remoteHost, remotePort) };
		this.listenPoint = lp;
		log.debug("constructor for incoming message (single remote address and lp) ti:" + toStringDebug());
	}
	
	/**
	 * The constructor for resolved remote addresses. No listen point is set,
	 * so searchFirstUsableAddress...() should be called afterwards.
	 * 
	 * @param addresses
	 */
	public TransportInfo(TransportHostPort[] addresses) {
		// Rejecting an empty array matters because the round-robin search takes the index modulo
		// addresses.length, which would divide by zero.
		if (addresses == null || addresses.length == 0) {
			throw new IllegalArgumentException("TransportInfo: addresses cannot be null/empty");
		}
		// The index stays 0 and the listen point stays null, so checkCurrentAddress() fails until
		// one of the search methods sets a listen point.
		this.addresses = addresses;
		log.debug("constructor for DNS resolving. ti:" + toStringDebug());
	}
	
	public ListenPoint getCurrentAddressListenPoint() {
		return this.listenPoint;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public Object getConnection() {
		return connection;
	}

	public void setConnection(Object cs) {
		this.connection = cs;
	}

	////////////////////////////////////////////////////
	// Current Address
	////////////////////////////////////////////////////

	/**
	 * Get current address
	 * 
	 * @return address
	 */
	public TransportHostPort getCurrentAddress() {
		TransportHostPort addr = null;
		// An index of -1 marks a failed search; any other out-of-range index is caught below, so
		// this method returns null rather than throwing.
		if (index >= 0) {
			try {
				addr = addresses[index];
			} catch (IndexOutOfBoundsException e) {
			}
		}
		return addr;
	}

	
	/**
	 * all Information? address != null, listenPoint != null, address.isIPv6
	 * == listenPoint.isIPv6, address.transport == listenPoint.transport
	 * 
	 * @return null if ok, or error message if something wrong
	 */
	public String checkCurrentAddress() {
		return checkCurrentAddress(null);
	}

	/**
	 * Checks run in order: address, listen point, closed listen point, IP family, transport, then
	 * the requested sending transport. Only the first failure is reported; null means all checks
	 * passed.
	 */
	public String checkCurrentAddress(Transport transport) {
		String err = null;
		TransportHostPort addr = getCurrentAddress();
		if (addr == null) {
			err = "TransportInfo: no current address. index="+index;
			log.error("no current address error:" + toStringDebug());
		} else if (listenPoint == null) {
			err = "TransportInfo: no listen point set for current address";
			log.error("no listen point error:" + toStringDebug());
		} else if (listenPoint.isClosed()) {
			err = "TransportInfo: listen point is closed";
			log.error("listen point closed error:" + toStringDebug());
		} else {
			boolean addrType1 = addr.isIPv6();
			boolean addrType2 = listenPoint.isIPv6();
			if (addrType1 != addrType2) {
				err = "TransportInfo: address: " + (addrType1 ? "IPv6" : "IPv4") + " listen point: "
						+ (addrType2 ? "IPv6" : "IPv4");
				log.error("listen point and current address IPv4/IPv6 mismatch: " + toStringDebug());
			} else {
				Transport trn1 = addr.getTransport();
				Transport trn2 = listenPoint.getTransport();
				if (trn1 != trn2) {
					err = "TransportInfo: address transport: " + trn1.name() + " listen point: " + trn2.name();
					log.error("listen point and current address transport mismatch: " + toStringDebug());
				} else if (transport != null && transport != trn1) {
					err = "TransportInfo: address transport: " + trn1.name() + " sending by: " + transport.name();
					log.error("transport error: " + toStringDebug());
				}
			}
		}
		return err;
	}

	////////////////////////////////////////////////////
	// Remote Addresses
	////////////////////////////////////////////////////

	/**
	 * Set current remote address. Strict version. Set current
	 * address and listen point if found suitable (IPv4,IPv6,TCP,UDP).
	 * 
	 * @param isIPv6
	 * @param transport
	 */
	public synchronized boolean searchFirstUsableAddress(Boolean isIPv6, Transport transport) {
		log.debug("searchFirstUsableAddress isIPv6=" + (isIPv6!=null ? isIPv6.toString() : "null") + 
					" transport=" + (transport!=null ? transport.name() : "null") + " ti:" + toStringDebug());
		// A null isIPv6 or transport matches any value. The first address in array order that has
		// an open listen point wins.
		int n = addresses.length;
		for (int i = 0; i < n; i++) {
			TransportHostPort addr = addresses[i];
			if ((isIPv6 == null || addr.isIPv6() == isIPv6) && (transport == null || addr.getTransport() == transport)) {
				ListenPoint lp = TransportManager.getFirstListenPoint(addr.isIPv6(), addr.getTransport());
				if (lp != null) {
					this.index = i;
					this.listenPoint = lp;
					log.debug("searchFirstUsableAddress success, ti: " + toStringDebug());
					return true;
				}
			}
		}
		// On failure the index becomes -1, so getCurrentAddress() returns null and
		// searchRoundNextRemoteAddress() refuses to run until the index is reset.
		this.index = -1;
		log.error("searchFirstUsableAddress failed, ti:" + toStringDebug());
		return false;
	}

	public boolean searchFirstUsableAddress(TransportInfo prevTI) {
		// prevTI must have a current address, otherwise this throws NullPointerException.
		TransportHostPort addr = prevTI.getCurrentAddress();
		return searchFirstUsableAddress(addr.isIPv6(), addr.getTransport());
	}

	public boolean searchFirstUsableAddress() {
		return searchFirstUsableAddress(null, null);
	}

	/**
	 * Set next current remote address in round-robin style. If we can find
	 * suitable remote and local address the method returns TRUE, otherwise
	 * FALSE and we can't send message to remote host (error).
	 * 
	 * @param index0 index at which the search stops
	 * @param prevTransport
	 */
	public synchronized boolean searchRoundNextRemoteAddress(int index0, Transport prevTransport) {
		boolean b = false;
		log.debug("searchRoundRemoteAddress startIndex=" + Integer.toString(index0) + " transport=" + (prevTransport!=null ? prevTransport.name() : "null") + " ti:" + toStringDebug());
		if (prevTransport == null) {
			throw new IllegalArgumentException("transport cannot be null");
		}
		// Starting from the current index, each step moves one place forward and wraps around.
		// With 3 addresses, index 2 and index0 0, only address 2 -> 0 is tried, and the search
		// stops at 0 without testing it. The address at index0 is never chosen again, so callers
		// pass the index they started from.
		if (this.index != -1) {
			for (;;) {
				// On failure the index is left equal to index0 rather than -1.
				this.index = (this.index + 1) % addresses.length; // round-robin
				if (this.index == index0) {
					// we have tried all addresses, return error
					log.error("searchRoundRemoteAddress failed, ti:" + toStringDebug());
					break;
				}
				TransportHostPort addr = addresses[this.index];
				// Only addresses with the same transport as the previous attempt are candidates;
				// the IP family may change because the listen point is looked up per address.
				if (addr.getTransport() != prevTransport) {
					continue;
				}
				ListenPoint lp = TransportManager.getFirstListenPoint(addr.isIPv6(), addr.getTransport());
				if (lp != null) {
					listenPoint = lp;
					b = true;
					log.debug("searchRoundRemoteAddress success, ti:" + toStringDebug());
					break;
				}
			}
		} else {
			log.error("searchRoundRemoteAddress failed, because index==-1");
		}
		return b;
	}

	public int getCurrentAddressIndex() {
		return index;
	}

	public void setCurrentAddressIndex(int index) {
		this.index = index;
	}

	////////////////////////////////////////////////////
	// Some useful methods
	////////////////////////////////////////////////////

	public Transport getCurrentAddressTransport() {
		TransportHostPort addr = getCurrentAddress();
		return addr == null ? null : addr.getTransport();
	}

	public boolean isCurrentAddressIPv6() {
		TransportHostPort addr = getCurrentAddress();
		return addr == null ? false : addr.isIPv6();
	}

	public boolean isUDP() {
		return getCurrentAddressTransport() == Transport.UDP;
	}

	public boolean isTCP() {
		return getCurrentAddressTransport() == Transport.TCP;
	}

	public boolean isTLS() {
		return getCurrentAddressTransport() == Transport.TLS;
	}

	public boolean isWS() {
		return getCurrentAddressTransport() == Transport.WS;
	}

	public boolean isWSS() {
		return getCurrentAddressTransport() == Transport.WSS;
	}

	/**
	 * Only UDP is treated as unreliable; every other transport, including WS and WSS, counts as
	 * reliable.
	 */
	public boolean isNotReliable() {
		return isUDP();
	}

	/**
	 * return true if has received or has to send the message over a stream,
	 * like in TCP, TLS
	 */
	public boolean isStream() {
		// WS and WSS are not counted as streams here, even though they are connection-based.
		Transport trn = getCurrentAddressTransport();
		return trn == Transport.TCP || trn == Transport.TLS;
	}
	
	////////////////////////////////////////////////////
	// toString(), etc.
	////////////////////////////////////////////////////	

	@Override
	public Object clone() {
		try {
			TransportInfo ti = (TransportInfo) super.clone();
			// Only the array is duplicated, so reordering it in the clone leaves this object
			// unchanged. The address objects, listen point, connection and data are shared.
			ti.addresses = new TransportHostPort[this.addresses.length];
			System.arraycopy(this.addresses, 0, ti.addresses, 0, this.addresses.length);
			return ti;
		} catch (CloneNotSupportedException e) { // if we support cloning it must
												// not occur
			throw new InternalError();
		}
	}	

	public String toString() {
		// If the current address fails its check, toString() returns the error text instead of the
		// address list.
		String err = checkCurrentAddress();
		if (err == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("TransportInfo ");
			sb.append("[");
			for (int i=0; i<addresses.length; ++i) {
				TransportHostPort thp = addresses[i];
				if (i != 0) {
					sb.append(' ');
				}
				// The current address is marked as >addr<.
				if (i == index) {
					sb.append('>');
				}
				sb.append(thp.toString());
				if (i == index) {
					sb.append('<');
				}
			}
			sb.append(']');
			sb.append(" lp=").append(listenPoint);
			err = sb.toString();
		}
		return err;
	}
	
	public String toStringDebug() {	
		StringBuffer sb = new StringBuffer();
		if (this.addresses == null) {
			sb.append(" address is null");
		} else {
			sb.append(" [");
			for (int i=0; i<this.addresses.length; ++i) {
				TransportHostPort thp = this.addresses[i];
				if (i != 0) {
					sb.append(' ');
				}
				if (i == this.index) {
					sb.append('>');
				}
				sb.append(thp.toString());
				if (i == this.index) {
					sb.append('<');
				}
			}
			sb.append(']');
			if (this.index == -1) {
				sb.append(" (index==-1) ");
			}			
		}
		sb.append(" lp=").append(listenPoint);
		return sb.toString();
	}	

	public int hashCode() {
		TransportHostPort addr = getCurrentAddress();
		// hashCode() and equals() use only the current address and the local host of its listen
		// point. With assertions off, a null address or listen point throws NullPointerException
		// here, so only objects that pass checkCurrentAddress() should be placed in hashed
		// collections.
		assert addr != null;

		assert listenPoint != null;

		return addr.hashCode() * 17 + listenPoint.localHost.hashCode();
	}

	public boolean equals(Object obj) {
		boolean b = false;
		if (obj instanceof TransportInfo) {
			TransportInfo other = (TransportInfo) obj;
			TransportHostPort addr = getCurrentAddress();
			TransportHostPort otherAddr = other.getCurrentAddress();
			assert addr != null && otherAddr != null;
			if (addr.equals(otherAddr)) {
				ListenPoint lp = this.listenPoint;
				ListenPoint otherLp = other.listenPoint;
				assert lp != null && otherLp != null;
				b = lp.equalsLocalHost(otherLp);
			}
		}
		return b;
	}

}
