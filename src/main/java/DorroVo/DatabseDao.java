/*
 * Wraps the tb_transaction table created by DBOpenHelper with lookup, insert, update, delete and
 * per-terminal totals, sending every statement through its own dbHelper. Most methods open the
 * database from that helper, run one statement, close any cursor and then close the database.
 * Results come back as MposInfo lists, as fields copied into a caller's T_TRANS_OBJECT, as a
 * formatted receipt string, or as single integer totals. getInfoByInvNum keeps its working values
 * in instance fields, so after it returns they still describe the last row it read.
 */
package DorroVo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sydetia.pos.data.T_TRANS_OBJECT;
import com.sydetia.pos.utils.PubString;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DatabseDao extends DBOpenHelper {

	private static final String TAG = DatabseDao.class.getName();

	private DBOpenHelper dbHelper;
	Cursor cursor, cursor2;
	/**
	 * Working state for getInfoByInvNum; each matched row overwrites these, so they keep the last
	 * row's values between calls.
	 */
	private String newAmt, newTransType;
	private int get_amt;
	private String year = null;
    private String timeText;
    Date date;

	
	public DatabseDao(Context context) {
		super(context);
		// super builds the inherited helper, while every method below uses this separate instance
		// over the same database name.
		dbHelper = new DBOpenHelper(context);
		Log.v(TAG, "initdbHelper");

	}

	// 查找
	public boolean findInfoDao(int _inv_num) {
		Log.v(TAG, "findInfoDao");
		boolean result = false;

		// Matches on _inv_num alone, across all merchant and terminal IDs; only whether a first
		// row exists matters, so the selected columns are never read.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db
					.rawQuery(
							"select _pan,_type,_mid,_tid,_batch_num,_stan_num,_time,_rrn,_ppprovalcode,_amt,_inv_num, _memberid, _transcode "
									+ "from tb_transaction where _inv_num= ?",
							new String[] { String.valueOf(_inv_num) });
			if (cursor.moveToNext()) {
				result = true;
			}
			cursor.close();
			db.close();
		}
		return result;
	}

	// 增加
	public void addInfoDao(String _pan, int _type, String _mid, String _tid,
			int _batch_num, int _stan_num, String _time, String _rrn,
			String _ppprovalcode, int _amt, int _inv_num, int _voided,
			String _card_type, String _exp_date,
			String memberID, String transCode) {
		Log.v(TAG, "addInfoDao");
		// The insert is skipped when any row already has this invoice number, which keeps inv_num
		// unique although the schema does not require it; findInfoDao closes its database before
		// the writable one is opened here.
		if (!findInfoDao(_inv_num)) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db.isOpen()) {

				// Values bind by position, so the sixteen placeholders, the column list and the
				// argument array must change together.
				db.execSQL(
						"insert into tb_transaction (_pan,_type,_mid,_tid,_batch_num,_stan_num,_time,_rrn,_ppprovalcode,_amt,_inv_num, _voided,_card_type,_exp_date, _memberid, _transcode)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?, ?)",
						new Object[] { _pan, _type, _mid, _tid, _batch_num,
								_stan_num, _time, _rrn, _ppprovalcode, _amt,
								_inv_num, _voided, _card_type, _exp_date, memberID, transCode });

				db.close();
			}
		}
	}

	// 根据inv_num 查询记录
	public String getInfoByInvNum(int _inv_num, String _mid, String _tid,T_TRANS_OBJECT srTxnObject) {
		Log.v(TAG, "getInfoByInvNum");
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String receipt = "";

		// Unlike findInfoDao this also filters on merchant and terminal ID, so an invoice stored
		// under other IDs yields an empty receipt.
		Cursor cursor = db.rawQuery(
				 "select _pan,_type,_mid,_tid,_batch_num,_stan_num,_time,_rrn,_ppprovalcode,_amt, _voided, _card_type,_exp_date, _memberid, _transcode "
				+ "from tb_transaction where _inv_num = ? and _mid=? and _tid=?",
				new String[] { String.valueOf(_inv_num), _mid, _tid });

		// With several matching rows each pass overwrites srTxnObject and receipt, so the last row
		// wins; with none the method returns an empty string and leaves srTxnObject untouched.
		while (cursor.moveToNext()) {
			String get_pan = cursor.getString(0);
			int get_type = cursor.getInt(1);
			String get_mid = cursor.getString(2);
			String get_tid = cursor.getString(3);
			int get_batch_num = cursor.getInt(4);
			int get_stan_num = cursor.getInt(5);
			String get_time = cursor.getString(6);
			String get_rrn = cursor.getString(7);
			String get_ppprovalcode = cursor.getString(8);
			get_amt = cursor.getInt(9);
			int voided = cursor.getInt(10);
			String get_card_type = cursor.getString(11);
			String get_exp_date = cursor.getString(12);
			String get_memberID = cursor.getString(13);
			String get_transcode = cursor.getString(14);

				//如果srTxnObject不为null  就给它设值
				if(srTxnObject != null){
					srTxnObject.szPAN = get_pan;
					srTxnObject.iTxnType = get_type;
					srTxnObject.szMID = get_mid;
					srTxnObject.szTID = get_tid;
					srTxnObject.lBatchNum = get_batch_num;
					srTxnObject.lSTAN = get_stan_num;
					// _time is read as MMddHHmmss with no year: the first four characters become
					// the date and the rest the time.
					srTxnObject.szTxnDate = get_time.substring(0, 4);
					srTxnObject.szTxnTime = get_time.substring(4);
					srTxnObject.szRRN = get_rrn;
					srTxnObject.szApprovalCode = get_ppprovalcode;
					srTxnObject.lTxnAmt = get_amt;
					srTxnObject.fVoided = voided;
					srTxnObject.lInvNum = _inv_num;
					srTxnObject.szCardName= get_card_type;
					srTxnObject.szExpDate = get_exp_date;
					srTxnObject.szTrack3 = get_memberID;
					srTxnObject.szTrack1 = get_transcode;
				}

				
                SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // 存储的时间不含年份，补上当前年份
                Calendar calendar=Calendar.getInstance();
                year = String.valueOf(calendar.get(Calendar.YEAR));


                // Prefixing the current year gives the fourteen characters sdf expects, e.g.
                // 0315142530 parses as 15 March 14:25:30 of this year, which df prints in
                // yyyy-MM-dd HH:mm:ss form.
                timeText = year + get_time;
                try {
                    date = sdf.parse(timeText);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

         
                // _amt is stored in hundredths, so 12345 becomes 123.45 and 5 becomes 0.05.
                newAmt = String.format("%.2f", (get_amt/100.0));
                
                // Any type other than PubString.TRANS_SALE gets the void label, so only two labels
                // can appear.
                if (get_type ==PubString.TRANS_SALE) {
                	
                	newTransType = "消费";
		        } else {
		        	newTransType = "撤销";
		        }
                
           
                // Keeps the first six and last four characters around a fixed six-star mask, so a
                // 16-digit PAN shows digits 1–6, six stars, then digits 13–16; a PAN shorter than
                // six characters throws here.
                String start = get_pan.substring(0, 6);
                String endString = get_pan.substring(get_pan.length() - 4,
                		get_pan.length());
                String centerString = "******";
                
                String new_panString = start + centerString + endString;
 
				// The card type line appears only when the column is non-null, while the expiry
				// date is always concatenated and prints as null when absent.
				String cardType = "";
				if (get_card_type != null) {
					cardType = "卡类别：" + get_card_type + "\t\t\t\t\t\t";
				}
				// Batch and invoice numbers are zero-padded to six digits, e.g. 42 prints as
				// 000042.
				receipt = "商户编号:" + get_mid + "\n终端编号："
						+ get_tid + "\n" + cardType +"有效期："+get_exp_date+ "\n批次号："
						+ String.format("%06d", get_batch_num) + "\n参考号：" + get_rrn
						+ "\n交易时间：" + df.format(date) + "\n卡号：" + new_panString + "\n交易类型："
						+ newTransType + "\t\t\t\t\t\t\t查询号："
						+ String.format("%06d", _inv_num) + "\n授权码："
						+ get_ppprovalcode + "\t\t\t\t\t\t金额： RMB " + newAmt;

			
		}
		cursor.close();
		db.close();

		return receipt;
	}

	// 查询所有的pos交易记录详情
	public List<MposInfo> QueryAllInfo() {

		// Returns every row of every merchant and terminal without memberID or transcode; if the
		// database is not open the list is empty.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<MposInfo> list = new ArrayList<MposInfo>();
		if (db.isOpen()) {
			Cursor cursor = db
					.rawQuery(
							"select _pan,_type,_mid,_tid,_batch_num,_stan_num,_time,_rrn,_ppprovalcode,_amt,_inv_num, _voided ,_card_type,_exp_date from tb_transaction ",
							null);
			while (cursor.moveToNext()) {

				String get_pan = cursor.getString(0);
				int get_type = cursor.getInt(1);
				String get_mid = cursor.getString(2);
				String get_tid = cursor.getString(3);
				int get_batch_num = cursor.getInt(4);
				int get_stan_num = cursor.getInt(5);
				String get_time = cursor.getString(6);
				String get_rrn = cursor.getString(7);
				String get_ppprovalcode = cursor.getString(8);
				int get_amt = cursor.getInt(9);
				int get_inv_num = cursor.getInt(10);
				int get_voided = cursor.getInt(11);
				String get_card_type = cursor.getString(12);
				String get_exp_dateString = cursor.getString(13);

				MposInfo info = new MposInfo();

				// 有数据
				info.setPan(get_pan);
				info.setType(get_type);
				info.setMid(get_mid);
				info.setTid(get_tid);
				info.setBatch_num(get_batch_num);
				info.setStan_num(get_stan_num);
				info.setTime(get_time);
				info.setRrn(get_rrn);
				info.setPpprovalcode(get_ppprovalcode);
				info.setAmt(get_amt);
				info.setInv_num(get_inv_num);
				info.setVoided(get_voided);
				info.setCard_type(get_card_type);
				info.setExp_date(get_exp_dateString);

				// 加入list
				list.add(info);

			}
			cursor.close();
			db.close();
		}
		return list;
	}

	// 查询还没撤销的pos交易记录详情
	public List<MposInfo> QueryVoidAllInfo(String _mid, String _tid) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<MposInfo> list = new ArrayList<MposInfo>();
		if (db.isOpen()) {
			// Only rows with _type 1 and _voided 0 for the given merchant and terminal are
			// returned; memberID goes in through the public field because MposInfo has no setter
			// for it.
			Cursor cursor = db
					.rawQuery(
							"select _pan,_type,_mid,_tid,_batch_num,_stan_num,_time,_rrn,_ppprovalcode,_amt,_inv_num, _voided ,_card_type,_exp_date, _memberid"
									+ " from tb_transaction where _type==1 and _voided==0 and _mid=? and _tid=?",
							new String[]{_mid, _tid});
			while (cursor.moveToNext()) {

				String get_pan = cursor.getString(0);
				int get_type = cursor.getInt(1);
				String get_mid = cursor.getString(2);
				String get_tid = cursor.getString(3);
				int get_batch_num = cursor.getInt(4);
				int get_stan_num = cursor.getInt(5);
				String get_time = cursor.getString(6);
				String get_rrn = cursor.getString(7);
				String get_ppprovalcode = cursor.getString(8);
				int get_amt = cursor.getInt(9);
				int get_inv_num = cursor.getInt(10);
				int get_voided = cursor.getInt(11);
				String get_card_type = cursor.getString(12);
				String get_exp_dateString = cursor.getString(13);
				String get_memberID = cursor.getString(14);

				MposInfo info = new MposInfo();

				// 有数据
				info.setPan(get_pan);
				info.setType(get_type);
				info.setMid(get_mid);
				info.setTid(get_tid);
				info.setBatch_num(get_batch_num);
				info.setStan_num(get_stan_num);
				info.setTime(get_time);
				info.setRrn(get_rrn);
				info.setPpprovalcode(get_ppprovalcode);
				info.setAmt(get_amt);
				info.setInv_num(get_inv_num);
				info.setVoided(get_voided);
				info.setCard_type(get_card_type);
				info.setExp_date(get_exp_dateString);
				info.memberID = get_memberID;

				// 加入list
				list.add(info);

			}
			cursor.close();
			db.close();
		}
		return list;
	}

	//更新
	public void UpdateInfoDao(int _voided, int _inv_num) {
		Log.v(TAG, "UpdateInfoDao");
		// Updates every row with this invoice number regardless of merchant or terminal, which is
		// one row while addInfoDao keeps inv_num unique.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.execSQL(
					"update tb_transaction  set  _voided= ? where _inv_num=? ",
					new Object[] { _voided, _inv_num });
			db.close();
		}
	}

	/**
	 * Overwrites only the _transcode column and, like UpdateInfoDao, matches on inv_num alone.
	 */
	public void updateTransCode(int inv_num, String transCode) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.execSQL(
					"update tb_transaction  set  _transcode= ? where _inv_num=? ",
					new Object[] { transCode, inv_num });
			db.close();
		}
	}

	// 删除
	public void DeleteInfoDao(String _mid, String _tid) {
		Log.v(TAG, "DropInfoDao");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			// Removes only this merchant and terminal's rows, then resets the table's
			// AUTOINCREMENT counter through revertSeq before closing.
			db.execSQL("delete from tb_transaction where _mid=? and _tid=?",
					new Object[] {_mid, _tid});
			revertSeq();
			db.close();
		}
	}

	/**
	 * Sets the sqlite_sequence entry for tb_transaction to zero; that entry exists only after a
	 * first insert into the table, and when it is absent the update changes nothing.
	 */
	public void revertSeq() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.execSQL("update sqlite_sequence set seq=0 where name='tb_transaction'", new Object[0]);
			db.close();
		}
	}

	// 求和
	public int sum(int _type, String _mid, String _tid) {
		Log.v(TAG, "count");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int sum = 0;
		if (db.isOpen()) {
			 // An aggregate without GROUP BY yields exactly one row, so the loop reads once; the
			 // result is the total of _amt in hundredths, and with no matching rows SUM yields
			 // NULL rather than 0.
			 cursor = db.rawQuery(
					"select sum(_amt) ,_type from tb_transaction where _type=? and _mid=? and _tid=?",
					new String[] { String.valueOf(_type), _mid, _tid });
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
	             sum = cursor.getInt(0);
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
		}
		return sum;

	}

	public int count(int _type, String _mid, String _tid){
		Log.v(TAG, "count");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int count = 0;
		if(db.isOpen()){
			// COUNT(*) returns a single row holding 0 when nothing matches, so the loop sets count
			// once.
			cursor = db.rawQuery("select count(*) ,_type from tb_transaction where _type=? and _mid=? and _tid=?",
					new String[]{String.valueOf(_type), _mid, _tid});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				count= cursor.getInt(0);
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
		}
		return count;
	}



}
