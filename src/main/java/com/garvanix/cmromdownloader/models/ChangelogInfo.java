package com.garvanix.cmromdownloader.models;

import java.util.ArrayList;

/**
 * Pairs changelog lines with an int result; the list reference is stored without copying.
 */
public class ChangelogInfo {

    public ArrayList<String> array;
    public int result;

    public ChangelogInfo(ArrayList<String> array,int result)
    {
        this.array=array;
        this.result=result;
    }
}
