package com.syvoria.unica;

import java.io.Serializable;
import java.util.ArrayList;

 /**
  * Serializable so the three lists can travel as one object; their element types must be
  * Serializable too.
  */
 class SmsSettingsHolder
implements Serializable {

    public ArrayList<OutSmsButton> rules = new ArrayList<OutSmsButton>();
    public ArrayList<HomeSmsButton> entries = new ArrayList<HomeSmsButton>();
    public ArrayList<PhotoButton> users = new ArrayList<PhotoButton>();
}
