/*
 * Plain mutable holder of three strings, all null until assigned.
 */
package com.evsalix.mpokoratombejuly;

public class ExpandResult {
    public String name;
    public String url;
    public String extra;
}
