/*
 * Lists the connection states a host activity reports, each tagged with a fixed integer code.
 */
package com.syvoria.unica;

public enum ConnectionState {
    isConnected(0),
    isNotConnected(1),
    isConnecting(2),
    isDisconnecting(3),
    isCloudConnecting(4),
    isCloudTunnelClosing(5);
    private final int code;
    ConnectionState(int code)
    {
        this.code = code;
    }
}
