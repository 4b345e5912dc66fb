/*
 * Callback reporting a new integer value for the item identified by id.
 */
package com.dalratix.pa.wirelessdcp;

public interface ValueListener {
    void onValueChanged(int id, int val);
}
