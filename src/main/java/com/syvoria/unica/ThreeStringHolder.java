/*
 * Holds three strings: button name, zone number, mail number, each empty.
 */
package com.syvoria.unica;

public class ThreeStringHolder
{
    String buttonName = "";
    String zoneNumber = "";
    String mailNumber = "";
}
