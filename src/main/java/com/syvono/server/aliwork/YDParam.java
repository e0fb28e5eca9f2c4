/*
 * Request parameters built with the builder. YDClient serialises them with fastjson, so null
 * fields are left out of the body and field names become body keys.
 */
package com.syvono.server.aliwork;

import lombok.Builder;
import lombok.Data;

/**
 * @Description 宜搭接口参数，字段名与宜搭接口一致
 **/

@Data
@Builder
public class YDParam {

    private String formUuid;

    private String searchFieldJson;

    private String instanceStatus;

    private String processCode;

    private String formDataJson;

    private String userId;

    private String formInstanceId;

    private String tableFieldId;
}
