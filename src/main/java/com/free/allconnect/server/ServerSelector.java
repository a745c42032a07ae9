/*
 * Picks one server out of a list by a single measure: delay, load or ping time. It can also narrow
 * a list to one country. The three selectors sort the country's own sub-item list in place, so
 * callers see that list reordered afterwards. Each returns the first entry, or null for a null or
 * empty list.
 */
package com.free.allconnect.server;

import android.text.TextUtils;

import com.free.allconnect.bean.CountryBean;
import com.free.allconnect.bean.ServerBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerSelector {

    public static ServerBean lowestDelayServer(CountryBean country) {
        List<ServerBean> servers = country.getSubItems();
        if (servers != null && !servers.isEmpty()) {
            // Sorting ascending places the smallest delay at index 0. Example: delays 120, 40 and
            // 300 give the server with 40.
            Collections.sort(servers, (o1, o2) -> (int) o1.getDelayTime() - (int) o2.getDelayTime());
            return servers.get(0);
        }
        return null;
    }

    public static ServerBean leastLoadedServer(CountryBean country) {
        List<ServerBean> servers = country.getSubItems();
        if (servers != null && !servers.isEmpty()) {
            // The lowest load sorts first; on equal loads the sort is stable and keeps their
            // earlier order.
            Collections.sort(servers, (o1, o2) -> o1.getLoad() - o2.getLoad());
            return servers.get(0);
        }
        return null;
    }

    /**
     * Same rule as leastLoadedServer, but applied directly to the given list, which is reordered
     * as well.
     */
    public static ServerBean leastLoadedServerIn(List<ServerBean> servers) {
        if (servers != null && !servers.isEmpty()) {
            Collections.sort(servers, (o1, o2) -> o1.getLoad() - o2.getLoad());
            return servers.get(0);
        }
        return null;
    }

    public static ServerBean lowestPingServer(CountryBean country) {
        List<ServerBean> servers = country.getSubItems();
        if (servers != null && !servers.isEmpty()) {
            // Ascending ping time. Servers whose ping failed hold 1000 ms from Pinger and come
            // after any faster reply.
            Collections.sort(servers, (o1, o2) -> (int) o1.getPingTime() - (int) o2.getPingTime());
            return servers.get(0);
        }
        return null;
    }

    public static List<ServerBean> filterByCountry(String shortName, List<ServerBean> servers) {
        // A new list is returned and the input is left unchanged. The input must not be null, or
        // the loop throws.
        List<ServerBean> result = new ArrayList<>();
        for (ServerBean server : servers) {
            // TextUtils.equals accepts nulls, so a null shortName matches only servers whose
            // country is null.
            if (TextUtils.equals(shortName, server.getCountry())) {
                result.add(server);
            }
        }
        return result;
    }
}
