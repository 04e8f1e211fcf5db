/*
 * Stamps discovery job input with the worker's sub-job id. process switches on the worker's work
 * type, and for the three discovery work types it calls modifyJsonForIpRangeResourceDiscovery,
 * which writes multiThreaded_subJobId into the JSON as "subTaskId". The same JSON object is
 * changed in place and returned, so a caller still holding it sees the added key.
 */
package com.calvodex.appgateway.server.components.task;

import com.calvodex.appgateway.server.components.core.engine.AgWorkerStat;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import org.json.JSONObject;

public class ManyToManyInputJsonProcessor implements InputJsonProcessor {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger( ManyToManyInputJsonProcessor.class.getName());
    public JSONObject process(JSONObject inputJson,AgWorkerStat workerStat){

        String workType = workerStat.workType();
        // Any work type not listed matches no case, so the input JSON comes back unchanged.
        switch (workType){
            case "ResourceDiscoveryLinux" :
                modifyJsonForIpRangeResourceDiscovery(inputJson,workerStat);break;

            case "VMWareResourceDiscovery" :
                modifyJsonForIpRangeResourceDiscovery(inputJson,workerStat);break;

            case "SnmpResourceDiscovery" :
                modifyJsonForIpRangeResourceDiscovery(inputJson,workerStat);break;
        }

        return inputJson;
    }


    public JSONObject modifyJsonForIpRangeResourceDiscovery(JSONObject  ipJson,AgWorkerStat workerStat){

        String subTaskId = workerStat.multiThreaded_subJobId;
        // put replaces any "subTaskId" already in the JSON rather than adding a second one.
        ipJson.put("subTaskId",subTaskId);
        LOGGER.info("Added subTaskId in Json "+ ipJson.toString());
        return ipJson;

    }



}
