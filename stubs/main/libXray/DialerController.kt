// Stand-in for libXray's DialerController (a Go library of the Xray proxy engine that no registry
// serves): the engine hands each outgoing socket's file descriptor to protect it from the VPN.
package libXray

fun interface DialerController {
    fun protectFd(fd: Long): Boolean
}
