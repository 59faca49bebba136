/*
 * Bundles the lists of outgoing-SMS, home-SMS and photo button settings into one Serializable
 * object.
 */
package com.syvoria.unica;

import java.io.Serializable;
import java.util.ArrayList;

 class SmsSettingsHolder
implements Serializable {

    public ArrayList<StringHolder> outSmsButtons = new ArrayList<StringHolder>();
    public ArrayList<HomeSmsButton> homeSmsButtons = new ArrayList<HomeSmsButton>();
    public ArrayList<ThreeStringHolder> photoButtons = new ArrayList<ThreeStringHolder>();
}
