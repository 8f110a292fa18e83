package com.sydetia.pos.data;

import java.io.Serializable;

/**
 * One pending reversal, kept in RVS.DAT until the host accepts it.
 */
public class T_REVERSAL_OBJECT implements Serializable {
    private static final long serialVersionUID = 1L;

    public String szISOMsg = "";   // hex ISO body without the length prefix
    public int iTxnType;
    public int iRetry;
}
