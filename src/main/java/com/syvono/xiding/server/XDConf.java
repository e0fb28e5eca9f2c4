/*
 * Holds the approval process codes the scheduler passes to syncApprove, one per leave type.
 */
package com.syvono.xiding.server;

/**
 * @Description 常量配置
 **/

public class XDConf {

    // 模版编号
    public static final String TMP_CODE_CC = "PROC-3KYJ13FV-NJXKPWBMQ15WPFPZTQXN1-VS3HFS2J-E4";
    public static final String TMP_CODE_WC = "PROC-3KYJ13FV-NJXKPWBMQ15WPFPZTQXN1-6T3HFS2J-F4";

}
