/*
 * Resolves a host through InetAddress and puts IPv4 addresses ahead of the rest, deferring to
 * Dns.SYSTEM for an empty hostname or any failure.
 */
package com.tormelin.moboshort.core.http

import java.net.Inet4Address
import java.net.InetAddress
import java.util.ArrayList

import okhttp3.Dns

class VideoHttpDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        if (hostname.isEmpty()) {
            return Dns.SYSTEM.lookup(hostname)
        }
        try {
            var ipv4List = ArrayList<InetAddress>()
            val addressList: Array<InetAddress> = InetAddress.getAllByName(hostname)
            addressList.forEach {
                if (it is Inet4Address) {
                    // Inserting at the front reverses the IPv4 order, e.g. [v6, v4a, v4b] becomes
                    // [v4b, v4a, v6].
                    ipv4List.add(0, it)
                } else {
                    ipv4List.add(it)
                }
            }
            return if (ipv4List.isNotEmpty()) ipv4List else addressList.toList()
        } catch (e: Exception) {
            return Dns.SYSTEM.lookup(hostname)
        }
    }
}
