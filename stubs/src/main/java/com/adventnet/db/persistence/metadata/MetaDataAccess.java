package com.adventnet.db.persistence.metadata;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.SchemaBrowserUtil;

import java.net.URL;

/**
 * Stand-in for the framework's MetaDataAccess: loads a data dictionary and, when asked, creates its
 * tables; while the schema browser is ready (SchemaBrowserUtil), the dictionary is also recorded in
 * the meta tables.
 */
public class MetaDataAccess {

    public static DataDictionary loadDataDictionary(URL url, boolean createTables) throws Exception {
        if (url == null) {
            throw new MetaDataException("No data dictionary to load");
        }
        DataDictionary dd = DataDictionaryParser.getDataDictionary(url);
        MetaDataUtil.addDataDictionaryConfiguration(dd);
        if (createTables) {
            RelationalAPI.getInstance().createTables(null, dd.getTableDefinitions(), null);
        }
        if (SchemaBrowserUtil.isReady()) {
            DataAccess.addDataDictionary(dd);
        }
        return dd;
    }
}
