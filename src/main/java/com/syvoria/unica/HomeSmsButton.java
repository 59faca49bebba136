package com.syvoria.unica;

import java.util.Collections;
import java.util.Set;

/**
 * Fields start empty rather than null, so callers can use length() and size() directly.
 */
class HomeSmsButton {  // store a single config home sms button
    String buttonName = "";
    String buttonType = "";
    Set<String> areas = Collections.emptySet();
}
