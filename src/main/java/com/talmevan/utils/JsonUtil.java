/*
 * Every public reader goes through root, list or total, and the same three helpers serve every
 * bean type. The context arguments are never read.
 */
package com.talmevan.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talmevan.bean.AccountInfo;
import com.talmevan.bean.CallOptionInfo;
import com.talmevan.bean.DynamicInfo;
import com.talmevan.bean.HistertorInfo;
import com.talmevan.bean.RealTimeInfo;
import com.talmevan.bean.TowTwentyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the reconciliation server's replies, {"success":true,"msg":"","total":N,"obj":[...]},
 * whose rows carry the beans' field names. Lists are never null (empty on a missing or bad
 * reply), totals 0, sums "0"; nothing throws.
 */
public class JsonUtil {

	/**
	 * One Gson instance is shared by all calls; Gson can be used from several threads at once.
	 */
	private static final Gson gson = new Gson();

	public static List<CallOptionInfo> getCallOptionInfo(Context context, String json) {
		return list(json, CallOptionInfo.class);
	}

	public static int getCallOptionTotalInfo(Context context, String json) {
		return total(json);
	}

	public static List<HistertorInfo> getHistertor(Context context, String json) {
		return list(json, HistertorInfo.class);
	}

	public static int getHistertorTotalInfo(Context context, String json) {
		return total(json);
	}

	/** The top-level COUNTTXNAMOUNT, the sum of the amounts the query matched. */
	public static String getHistertorCounttxnAmount(Context context, String json) {
		// A numeric COUNTTXNAMOUNT comes back as its text, so 1234.5 gives "1234.5".
		JsonObject root = root(json);
		if (root == null || !root.has("COUNTTXNAMOUNT") || root.get("COUNTTXNAMOUNT").isJsonNull()) {
			return "0";
		}
		return root.get("COUNTTXNAMOUNT").getAsString();
	}

	public static List<DynamicInfo> getDynamicInfos(Context context, String json) {
		return list(json, DynamicInfo.class);
	}

	public static List<RealTimeInfo> getRealTimeInfos(Context context, String json) {
		return list(json, RealTimeInfo.class);
	}

	public static int getRealTimeTotalInfo(Context context, String json) {
		return total(json);
	}

	public static List<AccountInfo> getAccountInfos(Context context, String json) {
		return list(json, AccountInfo.class);
	}

	public static List<TowTwentyInfo> getTowTwentyInfos(Context context, String json) {
		return list(json, TowTwentyInfo.class);
	}

	/**
	 * Returns null for null text, for text that fails to parse, and for JSON whose top level is
	 * not an object, such as an array.
	 */
	private static JsonObject root(String json) {
		if (json == null) {
			return null;
		}
		try {
			JsonElement e = JsonParser.parseString(json);
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * A row that Gson cannot map clears the whole result, so callers get every row or none.
	 */
	private static <T> List<T> list(String json, Class<T> type) {
		List<T> out = new ArrayList<T>();
		JsonObject root = root(json);
		// A missing obj, a null obj or an obj that is not an array gives the empty list.
		if (root == null || !root.has("obj") || !root.get("obj").isJsonArray()) {
			return out;
		}
		JsonArray rows = root.getAsJsonArray("obj");
		try {
			for (JsonElement row : rows) {
				out.add(gson.fromJson(row, type));
			}
		} catch (RuntimeException e) {
			out.clear();
		}
		return out;
	}

	private static int total(String json) {
		JsonObject root = root(json);
		if (root == null || !root.has("total")) {
			return 0;
		}
		// A number or numeric string such as "12" gives 12, and 12.7 is truncated to 12; a JSON
		// null or non-numeric text throws inside getAsInt and gives 0.
		try {
			return root.get("total").getAsInt();
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
