/*
 * Static network settings for the key server and transaction host, plus mutable registration
 * credentials and a sign-in flag that defaults to 0.
 */
package com.sydetia.pos.utils;

/*
该类用于设置KMS和交易机构相关公共类
 */
public class ParamsSet {
    /*
    搜索设备对应功能码
     */
    public static final int SEARCHDEVICECODE = 100;
    /*
    KMS服务器port
     */
    public static final int KMSPORT = 55400;
    /*
    交易机构服务器ip,port
     */
    public static final String TRADEIP = "203.0.113.49";
    public static final int TRADEPORT = 56400;
    /*
    注册登录密钥和加密证书
     */
    public static String password;
    /**
     * Both password and cert are non-final statics that stay null until some code assigns them.
     */
    public static String cert;

    public static final String PASSWORD = "123456";
    //签到 决定是否需要签到1表示需要，0不需要
    public static int TERMLOGINFLAG = 0;

}
