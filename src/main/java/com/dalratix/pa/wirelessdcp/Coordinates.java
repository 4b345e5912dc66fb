package com.dalratix.pa.wirelessdcp;

/**
 * Plain mutable list scroll position: the first visible row and its top, both starting at zero.
 */
public class Coordinates {
    public int index;
    public int top;
}
