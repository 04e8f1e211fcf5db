package com.adventnet.persistence.migration;

/** Stand-in for the framework's DoXmlChangeNotifyObject: what a data-object XML change notifies. */
public class DoXmlChangeNotifyObject {
}
