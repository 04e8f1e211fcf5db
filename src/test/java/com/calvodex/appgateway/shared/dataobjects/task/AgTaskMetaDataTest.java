package com.calvodex.appgateway.shared.dataobjects.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.appgateway.shared.constants.task.AgJobStyle;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Task metadata makes the round trip through its JSON, as the ADD_WORK message carries it.
 */
class AgTaskMetaDataTest {

    @Test
    void aTaskWithoutUniqueIdentityIsReadBack() {
        AgTaskMetaData task = new AgTaskMetaData(1001L, "PasswordVerifyLdap", 1700000000000L).setAppGatewayServerId(1L);
        task.setJobStyle(AgJobStyle.ONE_TO_ONE);

        AgTaskMetaData read = new AgTaskMetaData(new JSONObject(task.toJSON().toString()));
        assertEquals(1001L, read.taskId());
        assertEquals("PasswordVerifyLdap", read.taskType());
        assertNull(read.uniqueIdentity());
    }
}
