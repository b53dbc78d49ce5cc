/*
 * Opens TCP and UDP sockets straight to a destination, outside the VPN, as the
 * `TrafficRouter.Network` implementation. Each resolved address is tried in order and the first
 * socket that binds, gets protected and connects is returned; if every address fails, the last
 * `IOException` is thrown.
 */
package app.most.phone

import android.net.VpnService

import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket

class DirectNetwork(private val vpn: VpnService?):TrafficRouter.Network{
    override fun tcp(host:String,port:Int):Socket{var last= IOException("Direct destination unavailable")
        // `Proxy.NO_PROXY` keeps any system proxy out of the path. With a null `vpn` the protect
        // step is skipped, while a false result from `protect` abandons that address.
        for(address in InetAddress.getAllByName(host)){val socket=Socket(Proxy.NO_PROXY);try{
            socket.bind(InetSocketAddress(0));if(vpn?.protect(socket)==false)throw IOException("Cannot protect direct socket")
            // The connect timeout is 4 s and the read timeout is 300 s; Nagle is disabled for low
            // latency.
            socket.tcpNoDelay=true;socket.connect(InetSocketAddress(address,port),4000);socket.soTimeout=300_000;return socket}
        catch(error:IOException){last=error;socket.close()}};throw last}
    override fun udp(host:String,port:Int):DatagramSocket{var last= IOException("Direct destination unavailable")
        for(address in InetAddress.getAllByName(host)){val socket=DatagramSocket(null);try{
            socket.bind(InetSocketAddress(0));if(vpn?.protect(socket)==false)throw IOException("Cannot protect direct socket")
            // Receives time out after 60 s.
            socket.connect(address,port);socket.soTimeout=60_000;return socket}
        catch(error:IOException){last=error;socket.close()}};throw last}
}
