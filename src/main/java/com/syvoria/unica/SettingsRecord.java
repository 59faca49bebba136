/*
 * Holds nine string fields with no behavior; every field starts null.
 */
package com.syvoria.unica;

class SettingsRecord {
    String value1;
    String value2;
    String value3;
    String value4;
    String value5;
    String value6;
    String value7;
    String value8;
    String value9;

    public SettingsRecord() {}
}
