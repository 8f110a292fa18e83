/*
 * Holds one tb_transaction row as public fields with matching accessors, named after the table
 * columns without their leading underscore. DatabseDao's list queries build each instance with the
 * no-argument constructor and setters. The full constructor sets every field at once, memberID
 * included.
 */
package DorroVo;

public class MposInfo {
	
	public String pan;
	public int type;
	public String mid;
	public String tid;
	public int batch_num;
	public int stan_num;
	/**
	 * Raw _time string as stored, in MMddHHmmss form with no year.
	 */
	public String time;
	public String rrn;
	public String ppprovalcode;
	/**
	 * Raw _amt value, which the receipt code treats as hundredths by dividing it by 100; no
	 * conversion happens here.
	 */
	public int amt;
	public int inv_num;
	/**
	 * Void flag as stored; QueryVoidAllInfo returns only rows where it is 0.
	 */
	public int voided;
	public String card_type;
	public String exp_date;
	/**
	 * Has no getter or setter, so DatabseDao writes it directly, and QueryAllInfo leaves it null.
	 */
	public String memberID;
	
	public MposInfo(){
		
	}
	
	public MposInfo(String pan, int type, String mid, String tid,
			int batch_num, int stan_num, String time, String rrn,
			String ppprovalcode, int amt, int inv_num, int voided,
			String card_type, String exp_date, String memberID) {
		this.pan = pan;
		this.type = type;
		this.mid = mid;
		this.tid = tid;
		this.batch_num = batch_num;
		this.stan_num = stan_num;
		this.time = time;
		this.rrn = rrn;
		this.ppprovalcode = ppprovalcode;
		this.amt = amt;
		this.inv_num = inv_num;
		this.voided = voided;
		this.card_type = card_type;
		this.exp_date = exp_date;
		this.memberID = memberID;
	}
	public String getPan() {
		return pan;
	}
	public void setPan(String pan) {
		this.pan = pan;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getMid() {
		return mid;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public String getTid() {
		return tid;
	}
	public void setTid(String tid) {
		this.tid = tid;
	}
	public int getBatch_num() {
		return batch_num;
	}
	public void setBatch_num(int batch_num) {
		this.batch_num = batch_num;
	}
	public int getStan_num() {
		return stan_num;
	}
	public void setStan_num(int stan_num) {
		this.stan_num = stan_num;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getRrn() {
		return rrn;
	}
	public void setRrn(String rrn) {
		this.rrn = rrn;
	}
	public String getPpprovalcode() {
		return ppprovalcode;
	}
	public void setPpprovalcode(String ppprovalcode) {
		this.ppprovalcode = ppprovalcode;
	}
	public int getAmt() {
		return amt;
	}
	public void setAmt(int amt) {
		this.amt = amt;
	}
	public int getInv_num() {
		return inv_num;
	}
	public void setInv_num(int inv_num) {
		this.inv_num = inv_num;
	}
	public int getVoided() {
		return voided;
	}
	public void setVoided(int voided) {
		this.voided = voided;
	}
	
	public String getCard_type() {
		return card_type;
	}

	public void setCard_type(String card_type) {
		this.card_type = card_type;
	}

	public String getExp_date() {
		return exp_date;
	}

	public void setExp_date(String exp_date) {
		this.exp_date = exp_date;
	}

	/**
	 * Lists only the fields from pan through amt; inv_num, voided, card type, expiry date and
	 * memberID are left out.
	 */
	@Override
	public String toString() {
		return "MposInfo [pan=" + pan + ", type=" + type + ", mid=" + mid
				+ ", tid=" + tid + ", batch_num=" + batch_num + ", stan_num="
				+ stan_num + ", time=" + time + ", rrn=" + rrn
				+ ", ppprovalcode=" + ppprovalcode + ", amt=" + amt + "]";
	}

	
	
}
