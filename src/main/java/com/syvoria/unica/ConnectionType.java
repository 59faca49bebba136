/*
 * Declares four connection kinds as plain constants with no extra data.
 */
package com.syvoria.unica;

public enum ConnectionType {
    QUERY_MVSNET,
    DEVICE_MVSNET,
    DEVICE_DIRECT,
    DEVICE_CLOUD
}
