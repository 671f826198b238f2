/*
 * Resolves a SIP host into a de-duplicated list of Location entries with DNS lookups through
 * dnsjava. lookup picks the path from what the caller fixed: an IP literal is used directly, a
 * given port goes straight to A/AAAA, and a given transport goes to SRV and then A/AAAA. With
 * neither, it tries NAPTR, then SRV for three protocol/transport pairs, then A/AAAA. The A and
 * AAAA queries, and the targets of each SRV answer, run on a shared cached thread pool while the
 * caller blocks on latches until they finish. Every thread adds its results to the resolved list
 * through one synchronized method, so list order follows completion order.
 */
package com.oblezo.sip.resolver;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class LocationResolver 
{
	/**
	 * Ports returned by getDefaultPort: 5060 for sip over udp or tcp, 5061 for TLS, and 80 or 443
	 * for ws under sip or sips.
	 */
	public final static int PORT_5060 = 5060;
    public final static int PORT_5061 = 5061;
    public final static int PORT_80 = 80;
    public final static int PORT_443 = 443;
	
	private static final Logger log = LoggerFactory.getLogger("Resolver");

	/**
	 * Queries NAPTR for the host, keeps the records whose service matches the protocol, sorts them
	 * by order then preference and resolves each in turn. Returns true once at least one record
	 * survives filtering, even if none yields a location, and lookup then skips its SRV fallback.
	 */
	private boolean searchNAPTR(boolean isE164)
	{
		boolean result = true;

		Record rArr[] = query_NAPTR(host);

		if (rArr == null || rArr.length == 0) {
			result = false;
		}
		else {
			log.debug("Found " + rArr.length + " NAPTR records");
			rArr = filter_NAPTR(rArr, protocol, isE164);

			if (rArr == null || rArr.length == 0) {
				log.debug("No more NAPTR records after filtering");
				result = false;
			}
			else {
				log.debug("Exists " + rArr.length + " NAPTR records after filtering");
				rArr = sort_NAPTR(rArr);
				for (int c = 0; c < rArr.length; c++) {
					NAPTRRecord rec = (NAPTRRecord) rArr[c];
					// A service ending in "d2t" or "e2t" selects TCP; anything else stays UDP, and a "sips"
					// prefix selects the secure protocol.
					String nService = rec.getService().toLowerCase();
					String nFlag = rec.getFlags();
					String nRegexp = rec.getRegexp();
					String nReplacement = rec.getReplacement().toString();

					log.debug("NAPTR record: service=" + nService + " flag='" + nFlag + "' regexp=" + nRegexp + "replacement=" + nReplacement);

					// Example: service "sips+d2t" gives protocol sips with transport tcp, and
					// "sip+d2u" gives sip with udp.
					String nProtocol = "sip";
					String nTransport = "udp";
					if (nService.startsWith("sips")) {
						nProtocol = "sips";
					}
					if (nService.endsWith("d2t") || nService.endsWith("e2t")) {
						nTransport = "tcp";
					}

					// Flag "a" means the next hop is an address name, so it goes straight to
					// A/AAAA. Its transport is reset from the protocol alone (tcp for sips, udp
					// for sip), and the port is the default for that pair, e.g. 5060 for sip/udp.
					if (nFlag.equalsIgnoreCase("a")) {
						if ("sips".equals(nProtocol)) {
							nTransport = "tcp";
						}
						else {
							nTransport = "udp";
						}
						String domain;
						int port = getDefaultPort(nProtocol, nTransport);
						// The regexp is matched against matcher, which is the host text as passed
						// to the constructor, brackets included.
						domain = getNextHop(nReplacement, nRegexp, matcher);
						if (domain != null) {
							query_A_AAAA(domain, port, nProtocol, nTransport, 0, 0);
						}
						else {
							log.debug("NAPTR record gives no next hop");
						}
					}
					else if (nFlag.equalsIgnoreCase("s") || nFlag.trim().length() == 0) { // empty flag treats as "s"
						String domain = nReplacement;
						// Example: replacement "_sip._tcp.example.com" under sip/tcp is cut to
						// "example.com", because query_SRV prepends the same prefix again.
						String srvPrefix = "_" + nProtocol + "._" + nTransport + ".";
						if (domain.toLowerCase().startsWith(srvPrefix)) {
							domain = domain.substring(srvPrefix.length());
						}
						// When the SRV lookup finds nothing, the replacement name without its
						// service prefix is queried for A/AAAA on the default port.
						if (!query_SRV(domain, nProtocol, nTransport)) {
							int port = getDefaultPort(nProtocol, nTransport);
							query_A_AAAA(domain, port, nProtocol, nTransport, 0, 0);
						}
					}
					else if ("u".equalsIgnoreCase(nFlag)) {
						log.debug("NAPTR with flag: 'u' is not implemented");
					}
					else {
						log.error("NAPTR unknown flag: " + nFlag);
					}
				}
			}
		}

		return result;
	}

    /**
     * Uses the NAPTR replacement unless it is null or at most two characters after trimming, such
     * as ".". In that case the regexp rewrite of matcher supplies the name, and the result may be
     * null if the regexp does not parse or does not match.
     */
    public String getNextHop(String replacement, String regexp, String matcher) {
        if (replacement == null || replacement.trim().length() <= 2) {
            NaptrRegex ern = new NaptrRegex(regexp, matcher);
            return ern.getReplacement();
        }
        else {
            return replacement;
        }
    }

    /**
     * Per-resolution state: protocol is "sip" or "sips" and host is the bracket-free name or
     * literal. lookup may fill port and transport with defaults, and resolved gathers every unique
     * Location found.
     */
    private String protocol;
    private String host;
    private String matcher;
	private int port;
	private String transport;
	private List<Location> resolved;
	
	/**
	 * Throws IllegalArgumentException when the protocol is not sip or sips (null means sip), when
	 * the host is null, or when the transport is not udp, tcp, tls, ws or null. Protocol and
	 * transport are lower-cased first, so "TCP" is accepted.
	 */
	public LocationResolver(String protocol, String host, int port, String transport)
		throws IllegalArgumentException
	{
		this.protocol = (protocol != null) ? protocol.toLowerCase() : "sip";
		if ("sip".equals(this.protocol) || "sips".equals(this.protocol)) {
		}
		else {
			throw new IllegalArgumentException("LocationResolver: wrong protocol: " + protocol);
		}
		if (host != null) {
			// matcher keeps the host as written, e.g. "[::1]", while host gets "::1" for literal
			// parsing and DNS queries.
			matcher = host;
			this.host = dropSquareBrackets(host);
		}
		else {
			throw new IllegalArgumentException("LocationResolver: host cannot be null");
		}
		this.port = port;
		if (transport != null)
			transport = transport.toLowerCase();
		if (transport == null || "udp".equals(transport) || "tcp".equals(transport) || "tls".equals(transport) || "ws".equals(transport))
			this.transport = transport;
		else
			throw new IllegalArgumentException("LocationResolver: wrong transport: " + transport);
		resolved = new ArrayList<Location>();
	}
	
	/**
	 * Shared by every resolver instance, so setTimeout changes it for all later queries; each
	 * query pushes it onto dnsjava's default resolver right before running.
	 */
	private static int timeoutSec = 5;
	
	public static void setTimeout(int seconds)
	{
		timeoutSec = seconds; 
	}

	/**
	 * Removes one enclosing pair of brackets only when both ends carry them and the string has at
	 * least two characters: "[]" becomes "" and "[::1" stays as it is.
	 */
	private static String dropSquareBrackets(String s)
    {
		String ret = s;

        int c = s.length() - 1;
        if (c > 0 && s.charAt(0) == '[' && s.charAt(c) == ']')
            ret = s.substring(1, c);

        return ret;
    }

    /**
     * Returns the address bytes when host is an IPv4 or IPv6 literal, trying IPv4 first, and null
     * for a domain name, which sends lookup to DNS.
     */
    private static byte[] parseIpLiteral(String host)
    {
        byte[] theAddress = Address.toByteArray(host, Address.IPv4);
        if ( theAddress == null )
            theAddress = Address.toByteArray(host, Address.IPv6);
        return theAddress;
    }
	
	/**
	 * For sip, udp, tcp or null map to 5060, tls to 5061 and ws to 80. For sips, tcp, tls or null
	 * map to 5061 and ws to 443. Any other pair, such as sips with udp, keeps the initial 5060.
	 */
	private static int getDefaultPort(String protocol, String transport)
	{
		int result = PORT_5060;

		if (protocol.equals("sip")) {
			if (transport == null || "tcp".equals(transport) || "udp".equals(transport)) {
				result = PORT_5060;
			}
			else if ("tls".equals(transport)) {
				result = PORT_5061;
			}
			else if ("ws".equals(transport)) {
				result = PORT_80;
			}
		}
		if (protocol.equals("sips")) {
			if (transport == null || "tcp".equals(transport) || "tls".equals(transport)) {
				result = PORT_5061;
			}
			else if ("ws".equals(transport)) {
				result = PORT_443;
			}
		}

		return result;
	}

    /**
     * Returns udp for sip; any other protocol, which after constructor validation can only be
     * sips, gets tcp.
     */
    private static String getDefaultTransport(String protocol)
	{
		return "sip".equals(protocol) ? "udp" : "tcp";
	}
	
	private static final Comparator_NAPTR comparator_NAPTR = new Comparator_NAPTR ();

    /**
     * Static and shared by all resolvers. A cached pool creates threads on demand, which matters
     * here because query_SRV tasks call query_A_AAAA and then block waiting for further tasks on
     * this same pool.
     */
    static ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Keeps the records whose service equals, ignoring case, the protocol plus "+D2T"/"+D2U", or
     * plus "+E2T"/"+E2U" when isE164 is set; for sip, only "SIP+D2T" and "SIP+D2U" pass. Returns
     * an exactly sized array, or null when the input is empty or nothing passes.
     */
    private static Record[] filter_NAPTR(Record[] rArr, String protocol, boolean isE164)
	{
		Record result[];
		
		if (rArr == null || rArr.length == 0) {
			result = null;
		}
		else {
			String srvTCP = protocol.toUpperCase() + (isE164 ? "+E2T" : "+D2T");
			String srvUDP = protocol.toUpperCase() + (isE164 ? "+E2U" : "+D2U");
			boolean isSetFlag = false;
			String firstFlag = null;
			// Matches are packed into a full-size scratch array and then copied into an array of
			// exactly count entries.
			Record rArr1[] = new Record[rArr.length];
			int count = 0;
			for (int c = 0; c < rArr.length; c++) {
				NAPTRRecord rec = (NAPTRRecord) rArr[c];
				String srv = rec.getService().toUpperCase();
				if ((srv.equals(srvTCP) || srv.equals(srvUDP)) &&
						(!isSetFlag || rec.getFlags().equalsIgnoreCase(firstFlag))) {
					rArr1[count++] = rec;
				}
			}
			if (count == 0) {
				result = null;
			}
			else {
				result = new Record[count];
				System.arraycopy(rArr1, 0, result, 0, count);
			}
		}
		
		return result;
	}
	
	private static Record[] sort_NAPTR(Record[] rArr)
	{
		if (rArr != null && rArr.length != 0) {
			Arrays.sort(rArr, comparator_NAPTR);
		}
		return rArr;
	}
	
	private boolean hasTransport()
	{
		return transport != null;
	}
	
	private boolean hasPort()
	{
		return port > 0;
	}
	
	/**
	 * Synchronized because A and AAAA tasks on pool threads add concurrently. contains relies on
	 * Location.equals, so a second record with the same address, port and transport is dropped
	 * even when its priority or weight differs.
	 */
	private synchronized void addResolved(Location loc)
	{
		if (!resolved.contains(loc))
			resolved.add(loc);
	}
	
	/**
	 * Returns the resolved field itself. Defaults chosen here are written into the port and
	 * transport fields, and resolved keeps earlier results, so a repeated call starts from those
	 * values.
	 */
	public List<Location> lookup(boolean isE164)
		throws Exception
	{
        byte[] ipAddr = parseIpLiteral(host);
        if (ipAddr != null) {
			// An IP literal still gets a default transport and port when they are missing; sips
			// with neither becomes tcp on 5061, which Location turns into TLS.
			if (!hasTransport())
        		transport = getDefaultTransport(protocol);
        	if (!hasPort())
        		port = getDefaultPort(protocol, transport);
        	InetAddress address = InetAddress.getByAddress(ipAddr);
            log.debug("Host is IP literal. No need resolving.");
            addResolved(new Location(address, port, transport, protocol, 0, 0));
        }
        else {
        	// An explicit port skips NAPTR and SRV, since their answers carry their own ports and
        	// targets, and the host itself is resolved on that port.
        	if (hasPort()) {
                if (!hasTransport()) {
                    transport = getDefaultTransport(protocol);
                }
                log.debug("Port is set. Use A/AAAA resolving");
                query_A_AAAA(host, port, protocol, transport, 0, 0);
			}
			else if (hasTransport()) {
				// ws has no SRV step here, so it resolves A/AAAA on the default port: 80 for sip
				// and 443 for sips.
				if ("ws".equals(transport)) {
                    log.debug("\"ws\" transport. default port. Use A/AAAA resolving");
                    int defPort = getDefaultPort(protocol, transport);
                    query_A_AAAA(host, defPort, protocol, transport, 0, 0);
				}
				else {
                    log.debug("No port. Transport is set. Use SRV resolving");
                    if (!query_SRV(host, protocol, transport)) {
                        log.debug("Try A/AAAA");
                        int defPort = getDefaultPort(protocol, transport);
                        query_A_AAAA(host, defPort, protocol, transport, 0, 0);
                    }
				}
			}
			else {
                log.debug("No port. No transport. Use NAPTR resolving");
                if (!searchNAPTR(isE164)) {
                    log.debug("No NAPTR records, try SRV for all transports");
					// All three SRV queries run in sequence even when an earlier one succeeds, and
					// each adds its own results; sips/tcp answers become TLS locations through
					// Location's mapping.
					boolean srvTls = query_SRV(host, "sips", "tcp");
					boolean srvTcp = query_SRV(host, "sip", "tcp");
					boolean srvUdp = query_SRV(host, "sip", "udp");
					if (srvTls || srvTcp || srvUdp) {
                        // nothing do here
					}
					else {
						// The default transport makes this resolve sip on udp 5060 and sips on tcp
						// 5061.
						if ("sip".equals(protocol)) {
                            log.debug("No SRV for TLS/TCP/UDP, try A/AAAA for UDP");
							transport = getDefaultTransport(protocol);
							int defPort = getDefaultPort(protocol, transport);
							query_A_AAAA(host, defPort, protocol, transport, 0, 0);
						}
						else {
                            log.debug("No SRV for TLS/TCP/UDP, try A/AAAA for TLS");
							transport = getDefaultTransport(protocol);
							int defPort = getDefaultPort(protocol, transport);
							query_A_AAAA(host, defPort, protocol, transport, 0, 0);
						}
					}
				}
			}
		}
		return resolved;
	}
	
	/**
	 * Runs the A and AAAA queries in parallel on the pool and waits for both. The latch counts
	 * down in finally, so an exception in one query still releases the wait. Every address found
	 * becomes a Location with the given port, transport, priority and weight.
	 */
	private void query_A_AAAA(final String aDomain, final int aPort, final String aProtocol, final String aTransport, final int aPriority, final int aWeight)
	{
		final CountDownLatch latch = new CountDownLatch(2);
		threadPool.execute(new Runnable(){
			@Override
			public void run() {
				try {
					query_A(aDomain, aPort, aProtocol, aTransport, aPriority, aWeight);
				}
				finally {
					latch.countDown();
				}
			}
		});
		threadPool.execute(new Runnable(){
			@Override
			public void run() {
				try {
					query_AAAA(aDomain, aPort, aProtocol, aTransport, aPriority, aWeight);
				}
				finally {
					latch.countDown();
				}
			}
		});
		try {
			latch.await();
		}
		catch (InterruptedException e) {
		}
	}
	
	/**
	 * A name that fails to parse is logged and adds nothing. Lookup.run returning null or an empty
	 * array is treated as no result.
	 */
	private void query_A(String aDomain, int aPort, String aProtocol, String aTransport, int aPriority, int aWeight)
	{
        log.debug("A query: " + aDomain);
        Lookup a;
		try {
			a = new Lookup(aDomain, Type.A);
		}
		catch (TextParseException e) {
			log.error("Domain text parse exception", e);
			return;
		}
        Lookup.getDefaultResolver().setTimeout(timeoutSec);
        a.setCredibility(1);
        Record[] aRecordList = a.run();
        if (aRecordList != null && aRecordList.length != 0) {
        	for (int id =0; id < aRecordList.length; id++) {
        		ARecord aRecord = (ARecord) aRecordList[id];
                log.debug("Found A: " + aDomain + " => " + aRecord.getAddress().getHostAddress());
        		Location loc = new Location(aRecord.getAddress(), aPort, aTransport, aProtocol, aPriority, aWeight);
        		addResolved(loc);
        	}
        }
		else {
            log.debug("Not found A: " + aDomain);
		}
	}
	
	/**
	 * Follows the same flow as query_A but for AAAA records, so its locations carry IPv6
	 * addresses.
	 */
	private void query_AAAA(String aDomain, int aPort, String aProtocol, String aTransport, int aPriority, int aWeight)
	{
        log.debug("AAAA query: " + aDomain);
        Lookup aaaa;
		try {
			aaaa = new Lookup(aDomain, Type.AAAA);
		}
		catch (TextParseException e) {
			log.error("Domain text parse exception", e);
			return;
		}
        Lookup.getDefaultResolver().setTimeout(timeoutSec);
        aaaa.setCredibility(1);
        Record[] aaaaRecordList = aaaa.run();
        if (aaaaRecordList != null && aaaaRecordList.length != 0) {
        	for (int id =0; id < aaaaRecordList.length; id++) {
        		AAAARecord aaaaRecord = (AAAARecord) aaaaRecordList[id];
                log.debug("Found AAAA: " + aDomain + " => " + aaaaRecord.getAddress().getHostAddress());
        		Location loc = new Location(aaaaRecord.getAddress(), aPort, aTransport, aProtocol, aPriority, aWeight);
        		addResolved(loc);
        	}
        }
		else {
            log.debug("Not found AAAA: " + aDomain);
		}
	}
	
	/**
	 * Queries "_protocol._transport.domain", e.g. "_sips._tcp.example.com", and resolves each SRV
	 * target on the pool with that record's port, priority and weight. Returns true whenever any
	 * SRV record exists, even if its targets do not resolve, and callers then skip their A/AAAA
	 * fallback. Returns false on a parse error or an empty answer.
	 */
	private boolean query_SRV(String sDomain, final String sProtocol, final String sTransport)
	{
		boolean result;
        final String queryAddress = '_' + sProtocol + '.' + '_' + sTransport + '.' + sDomain;

		log.debug("SRV query: " + queryAddress);
        Lookup a;
		try {
			a = new Lookup(queryAddress, Type.SRV);
		}
		catch (TextParseException e) {
			log.error("Domain text parse exception", e);
			return false;
		}

        Lookup.getDefaultResolver().setTimeout(timeoutSec);
        Record[] aRecord = a.run();
        
        if (aRecord == null || aRecord.length == 0) {
            log.debug("Not found SRV");
            result = false;
        }
        else {
			if (aRecord.length > 1) {
				log.debug("Found " + aRecord.length + " SRV records");
			}
			result = true;
			// There is one latch count per SRV record, and each task counts down in finally after
			// its own A/AAAA pair completes, so the method returns only after every target has
			// been tried.
			final CountDownLatch latch = new CountDownLatch(aRecord.length);
			for (int id = 0; id < aRecord.length; id++) {
                SRVRecord aSrvRecord = (SRVRecord) aRecord[id];
                final String sTarget = aSrvRecord.getTarget().toString();
                final int sPort = aSrvRecord.getPort();
                final int sPriority = aSrvRecord.getPriority();
                final int sWeight = aSrvRecord.getWeight();
                log.debug("Found SRV: " + queryAddress
                				+ " => target=" + sTarget
                				+ " port=" + sPort
                				+ " priority=" + sPriority
                				+ " weight=" + sWeight);
                threadPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							query_A_AAAA(sTarget, sPort, sProtocol, sTransport, sPriority, sWeight);
						}
						finally {
							latch.countDown();
						}
					}
				});
			}
			try {
				latch.await();
			}
			catch (InterruptedException e) {
			}
		}

		return result;
	}

	/**
	 * Returns the NAPTR records for domain, or null when the name does not parse or the answer is
	 * empty, so callers need only one null-or-empty check.
	 */
	public Record[] query_NAPTR(String domain)
	{
		Record[] rArr;
		
        log.debug("NAPTR query: " + domain);
        Lookup a;
		try {
			a = new Lookup(domain, Type.NAPTR);
		}
		catch (TextParseException e) {
			log.error("domain text parse exception", e);
			return null;
		}

        Lookup.getDefaultResolver().setTimeout(timeoutSec);
        rArr = a.run();
        if (rArr == null || rArr.length == 0) {
            log.debug("Not found NAPTR");
            rArr = null;
        }

		return rArr;
	}

	/**
	 * Sorts by ascending order field and then by ascending preference, and records equal in both
	 * compare as 0. Example: (order 10, pref 50) against (10, 20) gives 1, so the pref-20 record
	 * sorts first; (5, 99) against (10, 0) gives -1.
	 */
	static class Comparator_NAPTR <Record> implements Comparator<Record> 
	{	
		@Override
		public int compare(Record ra, Record rb) {
			int result = 1;
			NAPTRRecord a = (NAPTRRecord) ra;
			NAPTRRecord b = (NAPTRRecord) rb;
			if (a.getOrder() <= b.getOrder()) {
				if (a.getOrder() == b.getOrder()) {
					if (a.getPreference() <= b.getPreference()) {
						result = (a.getPreference() < b.getPreference()) ? -1 : 0;
					}
				}
				else {
					result = -1;
				}
			}
			return result;
		}
	}
}
