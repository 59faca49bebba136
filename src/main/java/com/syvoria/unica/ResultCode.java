/*
 * Gives each result a fixed integer code from 0 to 11; fromCode scans every constant and returns
 * null for a code that has none, such as 12.
 */
package com.syvoria.unica;

enum ResultCode {
	RES_OK(0),
	RES_ERROR(1),
	RES_NO_CONNECTION(2),
	RES_CANT_CONNECT(3),
	RES_ALREADY_CONNECTED(4),
	RES_ALREADY_DISCONNECTED(5),
	RES_INTERFACE_UNK(6),
	RES_TIMEOUT(7),
	RES_ACCESS_DENIED(8),
	RES_NETWORK_UNREACHABLE(9),
	RES_NO_ROUTE_TO_HOST(10),
	RES_ERR_NO_MSG(11);

	private final int code;

	private ResultCode(int code) {
		this.code = code;
	}

	static ResultCode fromCode(int code) {
		ResultCode[] rc = ResultCode.values();
		for (int i = 0; i < rc.length; ++i) {
			if (rc[i].getCode() == code) {
				return rc[i];
			}
		}
		return null;
	}

	public int getCode() {
		return code;
	}
}
