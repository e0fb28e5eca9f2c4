/*
 * Bound from the fxiaoke property prefix; FXKClient reads the credentials for its token call and
 * uses baseUrl as the prefix of every request path.
 */
package com.syvono.server.fxiaoke;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import lombok.Data;

/**
 * @Description 纷享销客配置
 **/

@Data
@Component
@ConfigurationProperties(prefix = "fxiaoke")
public class FXKConf {

    private String appId;

    private String appSecret;

    private String permanentCode;

    private String corpId;

    private String baseUrl;
}
