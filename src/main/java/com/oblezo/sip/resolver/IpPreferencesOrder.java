/*
 * Filters and regroups resolved locations by IP family according to an IpPref value, building a
 * new list and leaving the source list unchanged. The IPv4 and IPv6 cases drop the other family.
 * IPv4or6 and IPv6or4 put every location of the preferred family first and the rest after, and
 * each group keeps its source order.
 */
package com.oblezo.sip.resolver;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.List;

public class IpPreferencesOrder 
{
	//order = [v4,v6, ...], [v6,v4, ...], [v4or6, ...] or [v6or4, ...]
	public static List<Location> order(IpPref ipPref, List<Location> srcList)
    {
    	List<Location> dstList = new ArrayList<Location>();

        // Example: IPv6or4 on [v4a, v6a, v4b] yields [v6a, v4a, v4b], and IPv4 on the same input
        // yields [v4a, v4b]; a value reaching the default case yields an empty list.
        switch (ipPref) {
        case IPv4:
        	for (Location location : srcList) {
        		if (location.getAddress() instanceof Inet4Address)
        			dstList.add(location);
        	}
        	break;
        case IPv6:
        	for (Location location : srcList)
        		if (location.getAddress() instanceof Inet6Address)
        			dstList.add(location);
        	break;
        case IPv4or6:
        	for (Location location : srcList)
        		if (location.getAddress() instanceof Inet4Address)
        			dstList.add(location);
        	for (Location location : srcList)
        		if (location.getAddress() instanceof Inet6Address)
        			dstList.add(location);
        	break;
        case IPv6or4:
        	for (Location location : srcList)
        		if (location.getAddress() instanceof Inet6Address)
        			dstList.add(location);
        	for (Location location : srcList)
        		if (location.getAddress() instanceof Inet4Address)
        			dstList.add(location);
        	break;
        default:
        	break;
        }
    	return dstList;
    }
}
