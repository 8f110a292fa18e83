/*
 * Creates the local SQLite file database.db and, on first open, one tb_transaction table that
 * holds one card transaction per row. Each row has an autoincrement _id plus text or integer
 * columns for card, merchant, terminal, batch, time, amount, void flag and codes. SQLiteOpenHelper
 * calls onCreate only when the file has no schema yet.
 */
package DorroVo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper {

	/**
	 * Schema version handed to SQLiteOpenHelper; opening an existing file built under a lower
	 * version calls onUpgrade instead of onCreate.
	 */
	private static final int VERSION = 2;
	public static final String TAG = DBOpenHelper.class.getName();
	public static final String DATABASE_NAME = "database.db";
	
	//构造方法
	public DBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}
	//创建数据库
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// 1. 创建表MPOS交易记录信息表
		db.execSQL(
				"create table tb_transaction (_id integer primary key autoincrement, " +
						"_pan varchar(19)," +
						"_type int," +
						"_mid varchar(15)," +
						"_tid varchar(20), " +
						"_batch_num int," +
						"_stan_num int," +
						"_time varchar(20)," +
						"_rrn varchar(12)," +
						"_ppprovalcode varchar(6)," +
						"_amt int," +
						"_inv_num int, " +
						"_voided int, " +
						"_card_type varchar(30), " +
						"_exp_date varchar(5), " +
						" _memberid varchar(50), " +
						" _transcode varchar(50))");
		Log.v("TAG", "create Database  success!");

	}

	//更新数据库
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	
	
}
