/* Stand-in for QQ wallet pay SDK (not served): the install and API-support checks. */
package com.tencent.mobileqq.openpay.api;

public interface IOpenApi {
    boolean isMobileQQInstalled();

    boolean isMobileQQSupportApi(String api);
}
