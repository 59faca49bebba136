/*
 * Three SMS kinds; only their names and declaration order carry meaning here.
 */
package com.syvoria.unica;

public enum SmsType {
	HOME_SMS,
	OUT_SMS,
	PHOTO_SMS
}
