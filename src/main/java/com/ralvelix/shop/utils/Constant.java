/*
 * Holds the merchant app's fixed settings: an agent selector, a page size, and the addresses of
 * remote console endpoints. Most addresses are the shared URL base followed by a path ending in
 * .do. The String endpoint fields are final constant expressions, so the compiler folds each
 * concatenation and copies the value into every class that reads it; changing URL means
 * recompiling those readers. A separate, non-final MPOS_URL base feeds the terminal endpoints. Two
 * switch methods pick an about page and an APK download address from AGENT_ID.
 */
package com.ralvelix.shop.utils;

/**
 * Every member is static, so values are read as Constant.NAME and no instance state is involved.
 */
public class Constant {

	/**
	 * Drives both getAboutUsUrl and getLoadApkUrl. Because it is a compile-time constant fixed at
	 * 0, each switch resolves to its case-0 address. A value outside 0 to 6 would match no case in
	 * either method.
	 */
	public static final int AGENT_ID = 0;//代理商ID;
	public static final int MERCHANT_ORDER = 0;//商家订单

	/**
	 * Base for most endpoints below. For example, LOGIN_URL is this base plus
	 * /merchant/merlogin.do, joined once by the compiler rather than at each use.
	 */
	public static final String URL = "https://www.store-console.example/CubeCoreConsole";
	/**
	 * Each endpoint is URL plus a path ending in .do; the fields carry only addresses, and the
	 * request parameters are supplied by whatever code posts to them.
	 */
	public static final String LOGIN_URL = URL + "/merchant/merlogin.do";
	public static final String QUERY_MERCHANT_STATUS = URL + "/merchant/queryStatus.do";
	public static final String REGISTER_URL = URL + "/merchant/register.do";
	public static final String CODE_URL = URL + "/merchant/getCode.do";
	public static final String GET_REGISTER_CODE = URL + "/merchant/getRegisterCode.do";//注册验证码
	public static final String RES_PASSWORD_URL = URL + "/merchant/repassword.do";
	public static final String CHECK_CODE_URL = URL + "/merchant/checkCode.do";
	public static final String ADD_INFO = URL + "/merchant/addInfo.do";
	public static final String QUERY_INFO = URL + "/merchant/queryInfo.do";
	/**
	 * Resolves to the same address as QUERY_MERCHANT_STATUS above, so either name reaches the same
	 * endpoint.
	 */
	public static final String QUERY_STATUS = URL + "/merchant/queryStatus.do";
	public static final String URL_CONFIRM_UPLOAD = URL + "/MemberConsume/confirmconsume.do";
	public static final String URL_CONSUME_CONFIRM = URL + "/MemberConsume/querywaiting.do";
	public static final String QUERY_MEMBER = URL + "/MemberConsume/querymember.do";
	public static final String QUERY_M = URL + "/merchant/membermanage/querymember.do";
	/**
	 * Resolves to the same path as QUERY_M, so both names reach one endpoint.
	 */
	public static final String MEMBER_MESSAGE_URL = URL + "/merchant/membermanage/querymember.do";//会员信息
	public static final String MEMBER_CONSUME_RECORD_URL = URL + "/merchant/membermanage/memberConsumeList.do";//会员消费记录
	public static final String MEMBER_SCORE_RECORD_URL = URL + "/merchant/membermanage/memberPointList.do";//会员积分记录
	public static final String QUERY_MAIN_DATA = URL + "/merchantprop/queryDataAndName.do";
	public static final String QUERY_ALL_CONSUME_URL = URL + "/MemberConsume/querySumConsume.do";//总积分交易
	public static final String QUERY_CONSUME_COUNT = URL + "/MemberConsume/queryconsume.do";//今日消费总额度查询
	public static final String QUERY_TODAY_CONSUME_URL = URL + "/MemberConsume/queryTodayConsume.do";//今日消费查询
	public static final String QUERY_RECENTLY_CONSUME = URL + "/MemberConsume/queryRecentlyConsume.do";//今日会员消费查询
	public static final String MERCHANT_TEMPLATES = URL + "/merchant/queryVC/merVCTemplate.do";//电子券模板列表查询接口(返回所有有效状态的优惠券)
	public static final String VALUE_CARD_RECHARGE = URL + "/merchant/valuecard/recharge.do";//会员充值接口(电子券)
	public static final String ACTIVE_VALUE_CARD = URL + "/merchant/valuecard/activeCard.do";//会员电子券激活接口
	public static final String QUERY_MEMBER_INFO = URL + "/merchant/membermanage/querymemberinfo.do";//会员信息查询
	public static final String QUERY_MEM_MER_VALUECARD_DETAIL = URL + "/merchant/valuecard/cardActiveStatus.do";//会员激活了的优惠券查询
	public static final String VALUE_CARD_CONSUME_SEND_CODE = URL + "/merchant/consumeVC/callConsume.do";//优惠券消费扣减接口
	public static final String VALUE_CARD_CONSUME_CONFIRM = URL + "/merchant/consumeVC/confirmConsume.do";//优惠券消费确认接口
	public static final String VALUE_CARD_MULTI_CONSUME_CONFIRM = URL + "/merchant/consumeVC/confirmConsumMultiCard.do";//优惠券消费多张卡确认接口
	public static final String VALUE_CARD_CARD_BIN_LIST = URL + "/merchant/queryVC/queryMerCardbin.do";//查询商户优惠券绑定的cardbin下可以发售的卡种列表
	public static final String QUERY_NO_PAY_COUPON = URL + "/merchant/waitPay/queryMemNoPayCoupon.do";//查询指定商户下未支付的顾客优惠券列表
	public static final String QUERY_RECHARGE_VALUE_CARD = URL + "/merchant/queryVC/myValueCard.do";//我的充值卡 列表
	public static final String SEND_VALUE_CARD_MUILT= URL + "/merchant/published/merGiveValeCard.do";//商家批量赠送优惠券
	public static final String QUERY_MER_VALUECARD = URL + "/merchant/published/queryValueCardList.do";//商家发布的电子券
	/**
	 * Uses the /MemConsume path segment, not the /MemberConsume segment of the consume endpoints
	 * above, so these two reach different server paths.
	 */
	public static final String PREPARETO_CONSUME = URL + "/MemConsume/queryMemCoupon.do";
	public static final String CONSUME_AFTER_BACE_COUPON = URL + "/MemConsume/queryCouponIsAfterConsume.do";
	public static final String CONFIRM_CONSUME = URL + "/merchant/consumeManager/merConsumeMem.do"; //消费确认接口
	public static final String QUERY_POINT_RULES = URL + "/pointRules/queryPointRules.do";//积分规则查询
	public static final String UPDATE_POINT_RULES = URL + "/pointRules/updatePointRules.do";//积分规则修改
	public static final String ZERO_INTEGRAFRAGMENT = URL + "/merchant/membermanage/queryZeroPointMember.do";//当前为止    累计积分为零会员查询
	public static final String TOADY_BIRTHDAY_MEMBER = URL + "/merchant/membermanage/queryBirthdayMember.do";//当前今日生日会员查询

	//商家上传个人及POS机信息
	public static String uploadCertInfo() {
		// Unlike the fields, this address is returned by a method and sits on a separate host, not
		// under URL. Each call returns the same literal.
		return "https://www.cert-upload.example/HrtApp/phone/phoneMicroMerchantInfo_addMicroMerchantInfo.action";
	}

	//老商家上传POS机信息
	public static String uploadOldUserInfo() {
		// Also sits on the separate upload host rather than under URL, and is returned fresh by
		// each call.
		return "https://www.cert-upload.example/HrtApp/phone/phoneMicroMerchantInfo_addMerchantTermianalInfoByPhone.action";
	}

	//纠错接口(老客户纠错)
	public static final String INSERT_OLD_TERMINAL = URL + "/oldConsumerBindPos/bindPos.do";
	/**
	 * Unlike the entries around it, this holds only a path with no host part and is not prefixed
	 * with URL. It resolves only against whatever base the reading code joins it to.
	 */
	public static final String INSERT_TERMINAL = "/mpos/insertTerminal.do";

	//商家定位接口
	public static final String URL_SET_LOCATION = URL + "/merchant/setLocation.do";
	public static final String ADD_COUPON_IMAGE_URL = URL + "/merchantCoupon/addCouponImage.do";
	public static final String ADD_NOTICE_IMG_URL = URL + "/MerchantNotice/addNotice.do";//公告图片
	public static final String ADD_COUPON_URL = URL + "/merchantCoupon/addCoupon.do";//添加优惠券
	public static final String QUERY_COUPON_URL = URL + "/merchantCoupon/queryCoupon.do";//查询优惠券
	public static final String ADD_COUPON_TEMPLATE = URL + "/merchant/coupon/addMerchantCoupon.do";//修改券模板时，保存新的券信息同时加入模板
	public static final String PUBLISH_COUPON_URL = URL + "/Coupon/publishCouponTemplate.do";//发布优惠券
	public static final String OFFLINE_COUPON_URL = URL + "/Coupon/offlineCoupon.do";//下线优惠券
	public static final String DELETE_COUPON_URL = URL + "/merchantCoupon/deleteCoupon.do";//删除 优惠券
	public static final String QUERY_COUPON_TODAY_URL = URL + "/coupon/queryCouponStatusToday.do";//当天优惠券查询
	public static final String QUERY_COUPON_HIS_URL = URL + "/coupon/queryCouponStatusHis.do";//历史 优惠券统计
	public static final String QUERY_NOTBY_COUPON_URL = URL + "/coupon/queryNotPassCouponTemplate.do";//查询所有未审核通过及已拒绝的优惠券模板
	public static final String QUERY_USING_COUPON_URL = URL + "/coupon/queryUsingCouponTemplate.do";//查询已审核通过优惠券模板
	public static final String QUERY_OFFLINE_COUPON_URL = URL + "/coupon/queryOfflineCouponTemplate.do";//查询已下线优惠券模板
	public static final String QUERY_VERIFYING_COUPON_URL = URL + "/coupon/queryVerifyingCouponTemplate.do";//查询审核中优惠券
	public static final String QUERYCOMMENT_ITEM_URL = URL + "/myConsumer/queryConsumerDetails.do";//根据优惠券id查询评论
	public static final String COUPON_INFO_URL = URL + "/Coupon/couponInfo.do";//查询优惠券详情
	public static final String UPLOAD_MERCHANT_IMG_URL = URL + "/MerchantNotice/updateImage.do";//用户公告保存图片，生成地址
	public static final String UPDATE_NOTICE_INTRODUCE_URL = URL + "/MerchantNotice/updateNotice.do";//保存指定用户的公司介绍
	public static final String URL_QUERY_NOTICE = URL + "/MerchantNotice/queryNotice.do";//查询指定用户的公告
	public static final String FOBIDDEN_COUPON = URL+ "/merchant/coupon/forbiddenCoupon.do";//点击禁用后已发布优惠券不可用
	/**
	 * Not the same address as DELETE_COUPON_URL: this one is under /merchant/coupon, while that
	 * one is under /merchantCoupon.
	 */
	public static final String DELETE_COUPON = URL + "/merchant/coupon/deleteCoupon.do";//删除优惠券
	public static final String UPDATE_COUPON_DETAILS = URL+"/merchant/coupon/updateMerchantCoupon.do";
	public static final String QUERY_COUPON_DETAILS = URL+"/merchant/coupon/queryMerCouponDetails.do";//查看未发布优惠券的信息
	public static final String QUERY_COUPON_BY_GRADE = URL+"/merchant/coupon/queryCouponByGrade.do";//按照等级查询发布过得优惠券初细信息（只放各个等级查询最新发布优惠券的信息）
	/**
	 * Resolves to the same address as QUERY_COUPON further down.
	 */
	public static final String SEND_COUPON_TO_MEMBER = URL+"/MerchantCouponSet/queryCoupon.do";
	public static final String SEND_VOUCHER = URL+"/Coupon/sendCouponToMember.do";//商家赠送优惠券
	public static final String MEMBER_VOUCHER = URL+"/MerchantCouponSet/queryMemberVoucherInfo.do";//用户优惠券状态查询
	public static final String VOUCHER_DETAIL = URL+"/Coupon/queryMemberVoucherDetailInfo.do";//查询某个顾客某种优惠券的详情
	public static final String MER_TO_SERVER = URL + "/merchantPush/sendDeviceInfo.do";//上传商家手机信息
	public static final String SEND_MESSAGE_TO_SERVER = URL + "/inforFeedBack/userInfoFeedBack.do";//反馈短信
	public static final String QUERY_ALL_MEMBER = URL + "/merchant/membermanage/queryAllMember.do";// 查询全部会员
	public static final String QUERY_MER_ALL_MEMBER = URL + "/merPoint/queryMemberPoint.do";//赠送积分时，显示所有会员
	public static final String TODAY_STATISTICS = URL + "/Coupon/queryTodayVoucherStatistics.do";//当天券统计
	public static final String VOUCHER_OPERATE = URL + "/Coupon/queryVoucherOperateInfo.do";//三张数据加详情
	public static final String QUERY_TODAY_STATISTICS = URL+"/merchant/inforStatistic/inforByDay.do";//今日明细查询
	public static final String QUERY_HISTORY_STATISTICS = URL+"/historyData/queryHistoryData.do";//历史明细查询
	//积分
	public static final String ADJUST_POINT = URL + "/ManagePoints/adjustPoint.do";//调整会员积分
	public static final String POINT_REFOUND = URL+ "/refundManager/merCallRefund.do";//商户滚回会员积分
	//评论回复
	public static final int PAGE_SIZE = 10;//一页的行数
	public static final String URL_QUERY_COMMENT = URL + "/merchant/membercomment/queryComment.do";//评论查询
	/**
	 * Resolves to the same address as URL_QUERY_COMMENT directly above.
	 */
	public static final String MEMBER_COMMENT_URL = URL + "/merchant/membercomment/queryComment.do";//会员评论查询
	public static final String ADD_REPLY_URL = URL + "/merchant/membercomment/addReply.do";//回复
	public static final String DELETE_COMMENT_URL = URL + "/merchant/membercomment/deleteComment.do";//删除评论
	public static final String DELETE_REPLY_URL = URL + "/merchant/membercomment/deleteReply.do";//删除回复
	public static final String QUERY_COMMENT_COUNT = URL + "/merchant/membercomment/queryTodayAndAllCommentCount.do";//查询今日评论的条数、总评论的条数

	//微官网
	public static final String QUERY_RECENTLY_MEMBER = URL + "/merchant/membermanage/queryRecentlyMember.do";//最近会员查询
	public static final String QUERY_TODAY_MEMBER = URL + "/merchant/membermanage/queryTodayMember.do";//今日会员统计
	public static final String QUERY_MEN_INFO = URL+ "/memberCount/queryMemInfo.do";//会员点击查询查询所有统计详情接口
	public static final String MEMDATE_NUMBER = URL + "/memberCount/getMemDateNumber.do";//会员点击查询历史统计接口
	public static final String VCDATE_COUNT = URL + "/merchant/vcReport/getVCDateCount.do";//优惠券点击查询历史统计接口
	public static final String QUERY_MEMBER_COUNT = URL + "/merchant/membermanage/querymembertodayandallcount.do";//会员统计
	public static final String QUERY_AD = URL + "/member/getAdImage.do";//微广告查询
	/**
	 * Same address as SEND_COUPON_TO_MEMBER, so reads and the send flow reach one endpoint.
	 */
	public static final String QUERY_COUPON = URL+"/MerchantCouponSet/queryCoupon.do";//优惠券查询
	public static final String SET_COUPON = URL+"/MerchantCouponSet/setCoupon.do";//优惠券保存
	/**
	 * These three sit under /merchantCoupon alongside ADD_COUPON_URL and QUERY_COUPON_URL, not
	 * under the /merchant/coupon group.
	 */
	public static final String GROUP_QUERY = URL+"/merchantCoupon/queryCouponSummary.do" ;
	public static final String COUPONDETAIL_QUERY = URL+"/merchantCoupon/queryCouponDetailSummary.do" ;
	public static final String MANGE_COUPON_URL = URL + "/merchantCoupon/manageCoupon.do";
	public static final String APPLY_COUPON = URL + "/MerchantCouponPermission/applyCouponPermission.do";


	//积分张券规则
	public static final String QUERY_POINT_CASH_PERCENT= URL+"/MerchantPointsCashPercent/queryPointsCashPercent.do";//查询
	public static final String SET_POINTS_CASH_PERCENT= URL+"/MerchantPointsCashPercent/setPointsCashPercent.do";//保存

	//优惠券新加
	public static final String GET_CODE_URL = URL + "/consumer/getValidationCode.do";//顾客获取验证码
	/**
	 * Does not start from URL and ends with an empty merchantID parameter, so the merchant id is
	 * appended directly. An id of 42 gives a string ending merchantID=42.
	 */
	public static final String MYCODE_URL = "http://www.brand-site.example/download.html?&merchantID=";//生成商家二维码
	public static final String CAN_DELETE_COUPON = URL + "/merchant/merMemConsumer/queryWaitConsCoupon.do";// 查询可删除的优惠券信息
	public static final String DEL_CONSUME_COUPON = URL + "/merchant/merMemConsumer/singleConsumerCoupon.do";//删除待消费优惠券
	public static final String GET_MYCOUPON_SINGLE_URL = URL + "/member/coupon1/myCouponListSingle.do";//我的优惠券（单个）
	public static final String CONSUME_SEND_COUPON = URL + "/merchant/consumeManager/merAfterConsumeCoupon.do";//消费后赠送优惠券之优惠券列表查询
	public static final String PAY_COUPON_AT_SHOP = URL+"/member/payment/memPayCoupon.do";//线下支付产生消费记录

	public static final String SEND_PUSH_MESSAGE = URL + "/pushMessage/sendMessage.do";//推送消息

	//首页展示等级接口
	public static final String QUERY_MER_NOPUBLISH_COUPON = URL + "/merchant/coupon/queryMerNoPublishCoupon.do";//商家未发布的电子券信息(status=0)
	public static final String QUERY_MER_PUBLISH_COUPON = URL + "/merchant/coupon/queryMerPublishCoupon.do";//商家已发布电子券信息(status=1)
	public static final String QUERY_MER_CAN_SEND_COUPON = URL + "/merchant/coupon/queryMerSendCoupon.do";//赠送优惠券

	/**
	 * A separate base for the terminal endpoints. It is not final, so it can be reassigned at
	 * runtime, and its readers get the current value rather than an inlined copy.
	 */
	public static String MPOS_URL = "https://www.store-console.example/CubeHRTAdminConsole";
	/**
	 * Computed once, when the class initialises, from whatever MPOS_URL holds at that moment.
	 * Assigning a new MPOS_URL afterwards leaves these five addresses on the old base. Each is
	 * also non-final and can be reassigned on its own.
	 */
	public static String UPDATE_MPOS_BAND_STATE = MPOS_URL + "/terminal/getReturnParam.do";
	public static String UPDATE_MPOS_PARAM = MPOS_URL + "/terminal/updateTerminal.do";//修改本人mpos机的信息
	public static String QUERY_MPOS_DATA = MPOS_URL + "/terminal/queryPosInfo.do";//查询mpos是否存在
	public static String QUERY_MPOS_TID = MPOS_URL + "/terminal/queryTid.do";
	public static String GET_MPOS_DATA = MPOS_URL + "/terminal/getMposInfo.do";

	/**
	 * Like the other final fields, built from URL and not from MPOS_URL.
	 */
	public static final String QUERY_CARD_TRANS = URL + "/merchant/queryVC/queryCardTrans.do";
	/**
	 * Maps AGENT_ID to one of seven about pages, cases 0 to 6. Because AGENT_ID is the constant 0,
	 * the result is the case-0 page.
	 */
	public static String getAboutUsUrl(){
		// This starting value is what the method returns when AGENT_ID matches none of the cases.
		String url = "";
		switch (AGENT_ID) {
			case 0:
				url = "http://www.brand-site.example/aboutus/hyb.html";
				break;
			case 1:
				url = "http://www.brand-site.example/aboutus/tuofu.html";
				break;
			case 2:
				url = "http://www.brand-site.example/aboutus/jiushua.html";
				break;
			case 3:
				url = "http://www.brand-site.example/aboutus/futai.html";
				break;
			case 4:
				url = "http://www.brand-site.example/aboutus/tiantianshua.html";
				break;
			case 5:
				url = "http://www.brand-site.example/aboutus/junzhifu.html";
				break;
			case 6:
				url = "http://www.brand-site.example/aboutus/mofang.html";
				break;
		}
		return url;
	}

	/**
	 * Mirrors getAboutUsUrl case for case, so a given AGENT_ID selects the about page and the APK
	 * at the same index. With AGENT_ID at 0, the case-0 APK is chosen.
	 */
	public static String getLoadApkUrl(){
		// Returned unchanged if AGENT_ID matches none of the seven cases.
		String url = "";
		switch (AGENT_ID) {
			case 0:
				url = "https://www.app-download.example/download/android/hybsh.apk";
				break;
			case 1:
				url = "https://www.app-download.example/download/android/tfhybsh.apk";
				break;
			case 2:
				url = "https://www.app-download.example/download/android/jjhybsh.apk";
				break;
			case 3:
				url = "https://www.app-download.example/download/android/fthybsh.apk";
				break;
			case 4:
				url = "https://www.app-download.example/download/android/ttshybsh.apk";
				break;
			case 5:
				url = "https://www.app-download.example/download/android/jzfhybsh.apk";
				break;
			case 6:
				url = "https://www.app-download.example/download/android/mfhybsh.apk";
				break;
		}
		return url;
	}

	/**
	 * Paired with NEW_OBJECT_INFO below: both are under /vcItemManager, one for querying and one
	 * for saving.
	 */
	public static final String QUERY_VC_ITEM = URL + "/vcItemManager/queryVcItem.do";//商家纠错的查询接口
	public static final String ADD_USER = URL + "/merchant/adduser.do";//商家可以添加用户
	public static final String NEW_OBJECT_INFO = URL + "/vcItemManager/insertVCItem.do";//商家纠错添加信息的保存接口

	/**
	 * These are split across two path groups: image upload, type creation and rule changes are
	 * under /merchant/vcType, while delete and update are under /merchant/unpublished.
	 */
	public static final String ADD_VALUE_CARD_IMAGE = URL + "/merchant/vcType/addValueCardImage.do";
	public static final String ADD_VALUE_CARD_TYPE = URL + "/merchant/vcType/addCardType.do";
	public static final String DEL_VALUE_CARD_TYPE = URL + "/merchant/unpublished/delCard.do";
	public static final String MODIFY_VALUE_CARD_RULE=URL + "/merchant/vcType/modifyCardRule.do";
	public static final String MODIFY_VALUE_CARD_TYPE=URL + "/merchant/unpublished/updateCard.do";
	/**
	 * Sits under /merchant/published, the same group as SEND_VALUE_CARD_MUILT and
	 * QUERY_MER_VALUECARD.
	 */
	public static final String GET_TEMPLATE = URL + "/merchant/published/queryValueCardDetail.do";
	public static final String MODIFY_BUSS_LICENCE = URL + "/merchant/modifyBusinessLicence.do";
	/**
	 * Ends with an open merchantid query parameter, lowercase, unlike the merchantID in
	 * MYCODE_URL. The reading code appends the id straight onto this string.
	 */
	public static final String QUERY_BUSSINESS_LICENCE = URL + "/merchant/queryBusinessLicence.do?merchantid=";

	//下载更新版本
	public static final String QUERY_APK_VERSION = URL + "/merchant/queryVersion.do";
	//查询商户信息
	public static final String QUERY_CITY = URL + "/parameterQuery/queryCity.do";
	/**
	 * These parameter lookups share the /parameterQuery path and are read-only queries for city,
	 * bank and industry lists.
	 */
	public static final String QUERY_BANKS = URL + "/parameterQuery/getCityProvince.do";
	public static final String QUERY_BANK_ZFHH = URL + "/parameterQuery/queryBankInfo.do";
	public static final String QUERY_INDUSTRY_TYPE = URL + "/parameterQuery/queryIndustryType.do";

	/**
	 * Uses the /mpos segment under URL, not the separate MPOS_URL base of the terminal endpoints.
	 */
	public static final String MPS_SYNC_MESSAGE = URL + "/mpos/syncMpos.do";

}
