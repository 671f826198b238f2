package com.oblezo.sip.resolver;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ResolverConfig;

/**
 * Sip protocol resolver<br>
 * Resolves SIP hosts into ordered locations.
 */
public class SipDnsResolver implements SipDnsResolverInterface {

    private static final Logger log = LoggerFactory.getLogger("SipResolver");

    /**
     * Sets the timeout period.
     *
     * @param secs The number of seconds to wait for a response before timing out.
     */

    public static void setTimeout(int secs) {
        // Applies to every resolver, because the timeout is held by LocationResolver and not by
        // this instance.
        LocationResolver.setTimeout(secs);
    }

    @Override
    public List<Location> lookup(IpPref ipPref, String protocol, String host, int port, String transport)
            throws UnknownHostException {
        // Default values
        protocol = (protocol == null) ? "sip" : protocol.toLowerCase();
        if (transport != null) transport = transport.toLowerCase();

        // Only used for logging and exception text. Example: protocol "sip", host "example.com",
        // port 5070, transport "tcp" gives "sip:example.com:5070;transport=tcp". A port of zero or
        // less is left out.
        String url = new StringBuilder().append(protocol).append(':').append(host).append((port <= 0) ? "" : ":" + port).append((transport == null) ? "" : ";transport=" + transport).toString();
        log.debug("Lookup: " + url + "  Servers: " + Arrays.toString(ResolverConfig.getCurrentConfig().servers()));

        long time = System.currentTimeMillis();
        List<Location> list;
        try {

            // DNS resolving
            list = new LocationResolver(protocol, host, port, transport).lookup(false);
            // Priority and weight ordering is done first, and the IP preference then reorders that
            // list, so the preference wins over priority and weight.
            list = PriorityWeightOrder.order(list);
            list = IpPreferencesOrder.order(ipPref, list);
            if (list.isEmpty()) {
                log.warn(ipPref.name() + " Result: \"Unknown Host\"  Duration=" + (System.currentTimeMillis() - time) + " ms");
                // This exception is caught just below and wrapped again, so callers see the
                // "Resolving error:" message rather than the bare URL.
                throw new UnknownHostException(url);
            }
        } catch (Exception e) {
            // Any failure, including an empty result, is reported as a resolving error
            throw new UnknownHostException("Resolving error:" + e.toString());
        }

        log.debug(ipPref.name() + " Result: " + list + " Duration=" + (System.currentTimeMillis() - time) + " ms");
        return list;
    }
}
