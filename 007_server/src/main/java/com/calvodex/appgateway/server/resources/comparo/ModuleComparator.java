/*
 * Orders AppGatewayModule instances ascending by getModuleLoadingOrder, so sorting a module list
 * gives the sequence they load in. Equal orders are treated as an error: compare throws a
 * RuntimeException naming both modules instead of returning 0, so a sort over modules sharing an
 * order fails.
 */
package com.calvodex.appgateway.server.resources.comparo;

import com.calvodex.appgateway.server.resources.interfaces.AppGatewayModule;
import com.calvodex.appgateway.shared.utils.CommonUtils;

import java.io.Serializable;
import java.util.Comparator;

public class ModuleComparator implements Comparator<AppGatewayModule>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(AppGatewayModule first, AppGatewayModule second) {
        if (first.getModuleLoadingOrder() == second.getModuleLoadingOrder()) {
            throw new RuntimeException(CommonUtils.formatString("Execution order must be unique. but modules {0} and {1} returns same execution order.", new String[]{first.getModuleDisplayName(), second.getModuleDisplayName()}));
        } else if (first.getModuleLoadingOrder() > second.getModuleLoadingOrder()) {
            return 1;
        } else {
            return -1;
        }
    }
}
