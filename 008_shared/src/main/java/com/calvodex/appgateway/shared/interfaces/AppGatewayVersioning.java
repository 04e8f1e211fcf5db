package com.calvodex.appgateway.shared.interfaces;

public interface AppGatewayVersioning {

    Boolean isRemoteVersionSupported(Double remoteVersion);

    Double getVersion();

    String productName();
}
