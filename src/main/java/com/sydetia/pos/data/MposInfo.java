package com.sydetia.pos.data;

/**
 * Terminal parameters handed out by the HTTP server.
 */
public class MposInfo {
    public String ip;
    public String port;
    public String tpdu;
    public String batachNo;
    public String transFlowNo;
    public String invNum;
    public String tid;
    public String agentId;

    public MposInfo() {
    }
}
