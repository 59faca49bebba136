/*
 * Holds a button name, type and area set; the default set is immutable.
 */
package com.syvoria.unica;

import java.util.Collections;
import java.util.Set;

public class  StringHolder
{
    String buttonName = "";
    String buttonType = "";
    Set<String> areas= Collections.emptySet();

    StringHolder() {}
}
