package com.evtator;

/**
 * One spinner entry: the label shown and its value (shown beside it by SpinnerAdapter2).
 */
public class SpinnerItem {
    public String label;
    public String value;
}
