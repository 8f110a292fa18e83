package com.ralvelix.shop.utils;

import java.util.ArrayList;

/**
 * One industry type of queryIndustryType.do: its ID, its name and its sub-types.
 */
public class QueryTypeBean {

	public String ID;
	public String name;
	public ArrayList<QueryTypeBean> children;
}
