package com.adventnet.persistence;

/** Stores the dataobject xml fix metadata information == fix notify object
 */
public class DoXmlChangeNotifyObject extends com.adventnet.persistence.migration.DoXmlChangeNotifyObject {

}
