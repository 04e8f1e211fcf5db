package com.calvodex.appgateway.server.components.connection.primary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvodex.appgateway.shared.constants.SocketMessageCategory;
import com.calvodex.appgateway.shared.dataobjects.SocketTransportObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Messages from the primary server reach the handler registered for their category and header.
 */
class PrimaryMessageHandlerTest {

    @Test
    void messageGoesToTheHandlerOfItsCategoryAndHeader() throws Exception {
        CompletableFuture<JSONObject> task = new CompletableFuture<>();
        CompletableFuture<JSONObject> general = new CompletableFuture<>();
        PrimaryMessageHandler.addIncomingMessageHandler(SocketMessageCategory.TASK, "TEST_WORK", task::complete);
        PrimaryMessageHandler.addIncomingMessageHandler(SocketMessageCategory.GENERAL, "TEST_WORK", general::complete);

        String wire = new SocketTransportObject(SocketMessageCategory.TASK, "TEST_WORK", new JSONObject().put("taskId", 7)).toString();
        PrimaryMessageHandler.handleIncoming(SocketTransportObject.parse(wire));

        assertEquals(7, task.get(10, TimeUnit.SECONDS).getInt("taskId"));
        assertFalse(general.isDone());
    }

    @Test
    void aHeaderIsRegisteredOnce() {
        PrimaryMessageHandler.addIncomingMessageHandler(SocketMessageCategory.SYSTEM, "TEST_ONCE", data -> { });
        assertThrows(IllegalArgumentException.class,
                () -> PrimaryMessageHandler.addIncomingMessageHandler(SocketMessageCategory.SYSTEM, "TEST_ONCE", data -> { }));
    }
}
