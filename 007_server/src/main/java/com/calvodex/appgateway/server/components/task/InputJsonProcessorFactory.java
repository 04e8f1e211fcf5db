/*
 * Picks the input processor for a job style: MANY_TO_MANY gets a new ManyToManyInputJsonProcessor
 * on each call, and every other style gets null, which callers must handle.
 */
package com.calvodex.appgateway.server.components.task;

import com.calvodex.appgateway.shared.constants.task.AgJobStyle;

public class InputJsonProcessorFactory {
    public static InputJsonProcessor getProcessor(Enum jobStyle){
        if(jobStyle.equals(AgJobStyle.MANY_TO_MANY)){
            return  new ManyToManyInputJsonProcessor();
        }

        return  null;
    }
}
