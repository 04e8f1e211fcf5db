package com.adventnet.tools.update;

/** Stand-in for the patch tool's XmlData: the data of a patch file's descriptor. */
public class XmlData {
}
