package com.adventnet.persistence.fos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

/** Stand-in for the framework's FOS DBUtil: each node's build number and last serving time, in the FOSNodeDetails table. */
public class DBUtil {

    public static void updateBuildNumber(String ipaddr, String buildNumber) throws DataAccessException {
        UpdateQuery uq = new UpdateQueryImpl("FOSNodeDetails");
        uq.setUpdateColumn("BUILDNUMBER", buildNumber);
        uq.setCriteria(new Criteria(Column.getColumn("FOSNodeDetails", "IPADDRESS"), ipaddr, Criteria.EQUAL));
        DataAccess.update(uq);
    }

    public static void updateServingTime(String ipaddr) throws DataAccessException {
        UpdateQuery uq = new UpdateQueryImpl("FOSNodeDetails");
        uq.setUpdateColumn("LASTSERVINGTIME", System.currentTimeMillis());
        uq.setCriteria(new Criteria(Column.getColumn("FOSNodeDetails", "IPADDRESS"), ipaddr, Criteria.EQUAL));
        DataAccess.update(uq);
    }
}
