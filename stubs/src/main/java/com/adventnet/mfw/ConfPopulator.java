package com.adventnet.mfw;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.util.Iterator;

/**
 * Stand-in for the framework's ConfPopulator: stores the rows of the data-object XML files a
 * module folder's conf-files.xml lists, and records each file in ConfFile.
 */
public class ConfPopulator {

    public static void populate(String moduleDir, String moduleName) throws Exception {
        File confFiles = new File(moduleDir, "conf-files.xml");
        if (!confFiles.exists()) {
            return;
        }
        Iterator<Row> it = Xml2DoConverter.transform(confFiles.getPath()).getRows("ConfFile");
        while (it.hasNext()) {
            File f = new File(moduleDir, (String) it.next().get("URL"));
            DataAccess.add(Xml2DoConverter.transform(f.getPath()));
            WritableDataObject record = new WritableDataObject();
            Row r = new Row("ConfFile");
            r.set("URL", ConfUrlInfo.getRelativePath(f.getPath()));
            record.addRow(r);
            DataAccess.add(record);
        }
    }
}
