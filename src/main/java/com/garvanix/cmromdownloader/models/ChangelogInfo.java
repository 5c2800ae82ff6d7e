/*
 * Bundles a list of text lines with an integer result, both kept as public fields.
 */
package com.garvanix.cmromdownloader.models;

import java.util.ArrayList;

public class ChangelogInfo {

    public ArrayList<String> lines;
    public int result;

    public ChangelogInfo(ArrayList<String> lines,int result)
    {
        this.lines=lines;
        this.result=result;
    }
}
