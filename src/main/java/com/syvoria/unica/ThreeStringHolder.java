package com.syvoria.unica;

/**
 * All three fields start as empty strings, never null.
 */
public class ThreeStringHolder
{
    String first = "";
    String second = "";
    String third = "";
}
