package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.util.Iterator;

/**
 * Stand-in for the framework's DataAccessPopulationHandler: stores the rows of a module's
 * data-object XML files (the ConfFile rows name them, relative to conf/MODULE) and records each file
 * in ConfFile.
 */
public class DataAccessPopulationHandler {

    public void populate(ConfUrlInfo info, DataObject confFileDO) throws DataAccessException {
        String moduleDir = System.getProperty("server.dir", System.getProperty("server.home", ".")) + File.separator + "conf" + File.separator + info.getModuleName();
        Iterator<Row> it = confFileDO.getRows("ConfFile");
        while (it.hasNext()) {
            Row conf = it.next();
            File file = new File(moduleDir, (String) conf.get("URL"));
            DataAccess.add(Xml2DoConverter.transform(file.getPath()));
            WritableDataObject record = new WritableDataObject();
            Row r = new Row("ConfFile");
            r.set("URL", ConfUrlInfo.getRelativePath(file.getPath()));
            record.addRow(r);
            DataAccess.add(record);
        }
    }
}
