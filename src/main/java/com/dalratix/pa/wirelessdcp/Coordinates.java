package com.dalratix.pa.wirelessdcp;

/**
 * Plain mutable pair of integer coordinates, both starting at zero.
 */
public class Coordinates {
    public int x;
    public int y;
}
