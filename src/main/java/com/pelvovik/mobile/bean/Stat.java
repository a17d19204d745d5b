/*
 * Pairs a page's load start and ready timestamps for the timing cookies.
 */
package com.pelvovik.mobile.bean;

import java.io.Serializable;

public class Stat implements Serializable {
    public long startTS, readyTS;

    public String toString() {
        return "stat :" + startTS + "," + readyTS;
    }
}
