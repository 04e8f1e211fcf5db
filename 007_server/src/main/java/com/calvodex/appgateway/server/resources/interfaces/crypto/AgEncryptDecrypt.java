/*
 * Contract for an encryption component whose initialize may fail with AppGatewayInitException. Its
 * string and object operations return ResultObject results, the string pair typed to String, and
 * it exposes the path of its master key file.
 */
package com.calvodex.appgateway.server.resources.interfaces.crypto;

import com.calvodex.appgateway.shared.dataobjects.result.ResultObject;
import com.calvodex.appgateway.shared.exceptions.AppGatewayInitException;

public interface AgEncryptDecrypt {

    AgEncryptDecrypt initialize() throws AppGatewayInitException;

    ResultObject<String> encryptString(String clearText);

    ResultObject<String> decryptString(String encryptedString) throws IllegalArgumentException;

    ResultObject encrypt(Object dataObject);

    ResultObject decrypt(Object dataObject);

    String getMasterKeyFilePath();
}
