/*
 * Carries an XML message under the XMOP top tag, framed by a 16-byte UH16Header that getMesgHeader
 * hands to the XmlMesg base class. Reads of the transaction and short-message counts fall back to
 * counting detail elements when no explicit count tag is present, and getMap adds those counts to
 * the base map. getBytes runs the onBeforeEncode hook before the base class encodes, which gives a
 * subclass one place to set tags at send time. The constants are plain string tag names for use
 * with the string-keyed get and getMap.
 */
package com.dallanex.v2.mesg;

import com.dallanex.v2.MesgHeader;

import java.io.IOException;
import java.util.Map;

/**
 * XML类型16位消息。
 * 
 */
public class Xml16Mesg extends XmlMesg {
	private static final long serialVersionUID = -8871742804552701740L;

	/**
	 * Returned by getMesgHeader; because it is final, the same header object stays with this
	 * message for its whole life.
	 */
	protected final UH16Header header;

	public Xml16Mesg() {
		// Starts from a header with the default version 0x0313 and the XML body type.
		this(new UH16Header());
	}

	/**
	 * The header passed in is used as is, so its version and body-type fields go out with this
	 * message; XMOP is the top tag this class always sets.
	 */
	public Xml16Mesg(UH16Header uh16) {
		super(XmlTopTag.XMOP);
		header = uh16;
	}

	public byte[] getBytes() throws IOException {
		// The hook runs first so that any tags it sets are in place when the base class builds the
		// bytes.
		onBeforeEncode();
		return super.getBytes();
	}

	/**
	 * Empty here; a subclass can override it to adjust tags just before getBytes encodes.
	 */
	protected void onBeforeEncode() {
	}

	public String get(XmlTag tag) {
		// An explicit TRANSNUM value wins; otherwise the count of TRANSDETAIL elements is returned
		// as text, so three TRANSDETAIL entries and no TRANSNUM give "3".
		if (tag == Xml16Tag.TRANSNUM) {
			if (super.get(Xml16Tag.TRANSNUM) != null) {
				return super.get(Xml16Tag.TRANSNUM);
			}
			return String.valueOf(count(Xml16Tag.TRANSDETAIL));
		} else if (tag == Xml16Tag.MSGNUM) {
			if (super.get(Xml16Tag.MSGNUM) != null) {
				return super.get(Xml16Tag.MSGNUM);
			}
			return String.valueOf(count(Xml16Tag.MSGDETAIL));
		} else
			return super.get(tag);
	}

	@Deprecated
	public String get(String tag) {
		// Applies the same fallback as the XmlTag overload, keyed by the TRANSNUM and MSGNUM
		// strings. tag must not be null, since equals is called on it, and the match is
		// case-sensitive, so "TransNum" goes to the base lookup.
		if (tag.equals(TRANSNUM)) {
			if (super.get(TRANSNUM) != null) {
				return super.get(TRANSNUM);
			}
			return String.valueOf(count(TRANSDETAIL));
		} else if (tag.equals(MSGNUM)) {
			if (super.get(MSGNUM) != null) {
				return super.get(MSGNUM);
			}
			return String.valueOf(count(MSGDETAIL));
		} else
			return super.get(tag);
	}

	/**
	 * This is how the base class reaches this message's 16-byte header; the field's declared type
	 * keeps it a UH16Header.
	 */
	protected MesgHeader getMesgHeader() {
		return header;
	}

	public Map<String, String> getMap() {
		// The map from the base class gets the transaction and short-message counts, each read
		// through get, so a missing count tag is replaced by the matching detail count.
		Map<String, String> map = super.getMap();
		String transNum = get(TRANSNUM);
		if (transNum != null) {
			map.put(TRANSNUM, transNum);
		}
		String msgNum = get(MSGNUM);
		if (transNum != null) {
			map.put(MSGNUM, msgNum);
		}
		return map;
	}

	// 通用公共TAG
	public static final String FILENAME = "FileName"; // 文件名
	/**
	 * FILENAME_Sum and FILENAME_MX use dotted names under the mfee. prefix, unlike FILENAME;
	 * FILENAME_MX holds the same string as MFEE_FileName, so both constants name one tag.
	 */
	public static final String FILENAME_Sum = "mfee.sum_filename"; // 汇总文件名
	public static final String FILENAME_MX = "mfee.ack_filename"; // 明细文件名
	public static final String GOODSID = "goodsId"; // 商品ID
	public static final String GOODSNAME = "goodsName"; // 商品名
	public static final String CONVERTTAG = "converttag"; // 转换标志
	public static final String DOLLARPRICE = "dollarprice"; // 美元价格
	public static final String SUBACCOUNT = "subAccount"; // 子账目
	public static final String SAVINGCODE = "savingCode"; // 存款储种
	public static final String CURCHGTYPE = "curChgType"; // 币种兑换类型
	public static final String FREEZEBALANCE = "freezeBalance"; // 冻结金额
	public static final String CURBALANCE = "curBalance"; // 余额
	public static final String CURSIGN = "curSign"; // 余额借贷符合
	public static final String VALBALANCE = "valBalance"; // 可用余额
	public static final String VALSIGN = "valSign"; // 可用余额借贷符号
	public static final String SALEBALANCE = "saleBalance"; // 可卖数量
	public static final String BUYBALANCE = "buyBalance"; // 可买数量
	public static final String SUBSTATE = "subState"; // 子账目状态
	public static final String TRANSTATUS = "tranStatus"; // 交易状态
	public static final String ACCOUNTSTATE = "accountState"; // 子账目状态
	public static final String PRINCIPAL = "principal"; // 本金
	public static final String OPENDATE = "openDate"; // 开户日期(日期格式 YYYYMMDD)
	public static final String ENDDATE = "endDate"; // 失效日期
	public static final String PRICE = "price"; // 价格
	public static final String SUBMITPRICE = "submitPrice"; // 挂单价格
	public static final String LOSEPRICE = "losePrice"; // 止损价格
	public static final String MATCHPRICE = "matchPrice"; // 终止价格
	public static final String DOPRICE = "doPrice"; // 委托价格
	public static final String FEEKEY = "feeKey"; // 费用开支时的访问KEY
	public static final String FEETYPE = "feeType"; // 费用种类
	public static final String FEECODE = "feeCode"; // 费用代码
	public static final String CITYCODE = "cityCode"; // 城市代码
	public static final String FEENAME = "feeName"; // 费用名称
	public static final String SALECURTYPE = "saleCurType"; // 所卖币种
	public static final String BUYCURTYPE = "buyCurType"; // 所买币种
	public static final String SALEAMT = "saleAmt"; // 所要卖出的金额
	public static final String BUYAMT = "buyAmt"; // 所要买入的金额
	public static final String CONTRACTCODE = "contractCode"; // 交易合同号
	public static final String WITHDRAWDATE = "withDrawDate"; // 卖出日期
	public static final String DODATE = "doDate"; // 到期日期
	public static final String ITEMSUM = "itemSum"; // 金项金额
	public static final String ITEMNAME = "itemName"; // 金项名称
	public static final String TRANSFERPASSWD = "transferPasswd"; // 转账交易密码
	public static final String CURTYPE = "curType"; // 币种名称
	public static final String INTRTYPE = "intrType"; // 利率种类
	public static final String SALECURNAME = "saleCurName"; // 所卖品种币种名
	public static final String BUYCURNAME = "buyCurName"; // 所买品种币种名
	public static final String CHGBUYPRICE = "chgBuyPrice"; // 买入价格（对应时间）
	public static final String CHGSALEPRICE = "chgSalePrice"; // 卖出价格（对应时间）
	public static final String CURBUYPRICE = "curBuyPrice"; // 当前买入报价
	public static final String CURSALEPRICE = "curSalePrice"; // 当前卖出报价
	public static final String BONDCODE = "bondCode"; // 交易确认号
	public static final String BIDOUTSALE = "bidOutSale"; // 招标卖出金额
	public static final String BIDINBUY = "bidInBuy"; // 招标买入金额
	public static final String SALEPRICE = "salePrice"; // 卖出价格
	public static final String BUYPRICE = "buyPrice"; // 买入价格
	public static final String INTEREST = "interest"; // 利息

	/**
	 * Each value is the exact tag string that get(String) hands to the base lookup, so changing a
	 * value changes which tag is read.
	 */
	public static final String DESTID = "destId"; // 目的单位
	public static final String TC = "tc"; // 交易码
	public static final String DATETIME = "datetime"; // 时间
	public static final String BIN = "bin"; // 客户卡BIN（6位）
	public static final String SALECODE = "saleCode"; // 所卖交易代码
	public static final String BUYCODE = "buyCode"; // 所买交易代码
	public static final String KEYID = "keyId"; // 节点公钥索引
	public static final String SORT = "sort"; // 币种
	public static final String RATE = "rate"; // 汇率

	// 商户公共TAG
	public static final String HOSTID = "HostID"; // 节点号（2位）
	/**
	 * Names in these groups mix cases, such as HostID and merId, and the value must match the tag
	 * exactly.
	 */
	public static final String BANKCHECKDATE = "bankCheckDate"; // 银行对账日期
	public static final String ORDERID = "orderId"; // 商户定单号
	public static final String MERCUSTID = "merCustId"; // 商户客户号
	public static final String MERID = "merId"; // 商户号
	public static final String CONFIRMSEQ = "confirmSeq"; // 确认流水号
	public static final String FROM = "from"; // 交易发起地点

	public static final String DAYPAYLTD = "dayPayLtd"; // 日累计交易笔数
	public static final String TIMEPAYLTD = "timePayLtd"; // 日累计交易上限

	// 注册点公共TAG
	public static final String REGPOINTTAG = "RegPointTag"; // 注册点标志
	/**
	 * FUNCODE is a body tag; UH16Header, unlike UH32Header, has no function-code field.
	 */
	public static final String RPID = "rpid"; // 注册点号
	public static final String ACCESSTYPE = "accessType"; // 接入方式
	public static final String FUNCODE = "funCode"; // 功能码
	public static final String CALLING = "calling"; // 主叫号码
	public static final String CALLED = "called"; // 被叫号码
	public static final String RETCODE = "retCode";
	public static final String RETMSG = "retMsg";

	// 手机绑定公共TAG
	public static final String MOBILENO = "mobileNo"; // 绑定手机号码
	public static final String MOBILETYPE = "mobileType"; // 手机类型
	public static final String SUBSTATIONID = "subStationId"; // 拔打接入代码
	public static final String BANKACCOUNT = "bankAccount";
	public static final String NEWBANKACCOUNT = "newBankAccount"; // 新卡号
	public static final String ACCOUNTTYPE = "AccountType";
	public static final String MOBILESPID = "mobileSpId"; // 服务商代码
	public static final String MOBILEPOSID = "mobilePosId"; // 商户代码
	/**
	 * BANKID and BANKBRANCH are separate tags, and neither is derived from the other here.
	 */
	public static final String BANKID = "bankId"; // 银行标识
	public static final String BANKBRANCH = "bankBranch"; // 银行分支行标识
	public static final String AMT = "amt"; // 交易金额
	public static final String REQDATE = "reqDate"; // 请求日期
	public static final String REQTIME = "reqTime"; // 请求时间
	public static final String REQTRACE = "reqTrace"; // 请求跟踪号
	public static final String TRACE = "trace"; // 自触卡跟踪号
	public static final String RESTRACE = "resTrace"; // 应答跟踪号

	/**
	 * The all-lower-case names newpasswd and renewpasswd differ from the camel case used
	 * elsewhere, and the string must be matched exactly.
	 */
	public static final String CARDTYPE = "cardType"; // 卡类型
	public static final String CARDID = "cardId"; // 卡号
	public static final String BANKTRACE = "bankTrace"; // 银行交易流水
	public static final String PLATSEQ = "platSeq"; // 交易流水（托收）
	public static final String PASSWD = "passwd"; // 旧卡PIN码
	public static final String NEWPASSWD = "newpasswd"; // 新卡PIN码
	public static final String RENEWPASSWD = "renewpasswd"; // 确认新卡PIN码

	// 通话类业务TAG
	public static final String SERVICEID = "serviceId";
	/**
	 * MEMO's value Memo and TRANSMEMO's value memo differ only in case, so under String equality
	 * they are two distinct tags.
	 */
	public static final String BALSIGN = "balSign"; // 余额标志
	public static final String BALANCE = "balance"; // 余额
	public static final String MAXPAY = "maxPay"; // 最大可冲值金额
	public static final String MAXCASH = "maxCash"; // 最大可支取金额
	public static final String MEMO = "Memo"; // 备注信息
	public static final String FEEAMOUNT = "feeAmount"; // 费用金额
	public static final String INACCOUNT = "inAccount"; // 迁入帐号
	public static final String CUSTNAME = "custName"; // 客户姓名
	public static final String EXPIREDDATE = "expiredDate"; // 有效期 YYYYMMDD

	// 交易信箱公共TAG
	public static final String SALEDEPID = "saleDepId"; // 发售卖点
	public static final String OPID = "opId"; // 操作员号
	public static final String TRANSACTORSIG = "transactorSig"; // 经办员签字
	public static final String TELMASTERSIG = "telMasterSig"; // 电话主管签字
	public static final String OPENSIG = "openSig"; // 存款源帐号签字
	public static final String CANCELSIG = "cancelSig"; // 存款撤户帐号签字

	public static final String MERNAME = "merName"; // 商户名称
	public static final String LINKMAN = "linkMan"; // 联系人
	public static final String LINKMANTEL = "linkManTel"; // 联系人电话
	public static final String LINKMANFAX = "linkManFax"; // 联系人传真
	public static final String MAILADDR = "mailAddr"; // 邮件地址

	/**
	 * Every MFEE_ constant shares the mfee. prefix, a dotted name read and written like any other
	 * tag; MFee_AccessTime, despite its mixed-case constant name, uses the same prefix.
	 */
	public static final String MFEE_CustomerNo = "mfee.customer_no"; // 统付保障账号
	public static final String MFEE_CustomerName = "mfee.customer_name"; // 帐户名称
	public static final String MFEE_PaySign = "mfee.pay_sign"; // 支付标志(0 免支付,1 帐户支付,2银行代收)
	public static final String MFEE_Mobile = "mfee.mobile"; // 认证手机号
	public static final String MFEE_START_DATE = "mfee.start_date"; // 生效日期
	public static final String MFEE_STOP_DATE = "mfee.stop_date"; // 终止日期
	public static final String MFEE_BIZE_DATE = "mfee.bize_date"; // 业务处理日期
	public static final String MFEE_FeeCount = "mfee.fee_count"; // 费用条数
	public static final String MFEE_FeeTotal = "mfee.fee_total"; // 费用合计金额
	public static final String MFEE_FeeItems = "mfee.fee_items"; // 费用详细信息
	public static final String MFEE_MsgCount = "mfee.msg_count"; // 短信条数
	public static final String MFEE_MsgTotal = "mfee.msg_total"; // 短信合计条目
	public static final String MFEE_MsgItems = "mfee.msg_items"; // 短信详细信息
	public static final String MFEE_FilePath = "mfee.ack_filepath"; // 明细文件路径
	public static final String MFEE_FileName = "mfee.ack_filename"; // 明细文件名
	public static final String MFEE_FileSize = "mfee.ack_filesize"; // 明细文件大小
	public static final String MFEE_FileType = "mfee.ack_filetype"; // 打包格式
	public static final String MFEE_DetailCount = "mfee.detail_count"; // 明细信息条目数
	public static final String MFEE_DetailTotal = "mfee.detail_total"; // 明细信息总金额
	public static final String MFEE_DetailItems = "mfee.detail_items"; // 明细信息
	public static final String MFEE_CustCorp = "mfee.cust_corp"; // 集团
	public static final String MFEE_Status = "mfee.status"; // 帐户状态
	public static final String MFEE_CreditDeep = "mfee.credit_deep"; // 信用度
	public static final String MFEE_LastFee = "mfee.last_fee"; // 上期费用
	public static final String MFEE_CurFee = "mfee.cur_fee"; // 本期费用
	public static final String MFEE_PreFee = "mfee.pre_fee"; // 预存费用
	public static final String MFEE_PayName = "mfee.pay_name"; // 付费代码
	public static final String MFEE_AccountID = "mfee.account_id"; // 帐户标识
	public static final String MFEE_IsPrint = "mfee.is_print"; // 是否打印
	public static final String MFEE_PrintNo = "mfee.print_no"; // 发 票 号
	public static final String MFEE_PrintMemo = "mfee.print_memo"; // 发票备注
	public static final String MFEE_RegType = "mfee.reg_type"; // 注册类型
	public static final String MFEE_RegTypeCN = "mfee.reg_type_cn"; // 注册类型描述
	public static final String MFEE_RevokeType = "mfee.revoke_type"; // 销户类型
	public static final String MFEE_RevokeTrace = "mfee.revoke_trace"; // 销户原注册流水
	public static final String MFEE_PrintBill = "mfee.print_bill"; // 发票打印标志
	public static final String MFEE_PaySignCN = "mfee.pay_signcn"; // 支付标志描述
	public static final String MFee_AccessTime = "mfee.acc_time"; // 接入时间

	/**
	 * SUCNUM through ERRAMT use the mfee. prefix even though their constant names do not, while
	 * RECVAMT has no prefix.
	 */
	public static final String RECVAMT = "recvAmt"; // 代收金额
	public static final String SUCNUM = "mfee.succ_num"; // 成功条目
	public static final String SUCAMT = "mfee.succ_amt"; // 成功金额
	public static final String ADDNUM = "mfee.add_num"; // 新增条目
	public static final String ADDAMT = "mfee.add_amt"; // 新增金额
	public static final String ERRNUM = "mfee.err_num"; // 失败条目
	public static final String ERRAMT = "mfee.err_amt"; // 失败金额

	/**
	 * The seg_ prefix uses an underscore, not a dot.
	 */
	public static final String Seg_CardType = "seg_cardType"; // 本号段所属卡类型
	public static final String Seg_ProvCode = "seg_provCode"; // 本号段所属地区

	// 短消息相关公共TAG：
	public static final String MSGNUM = "msgNum"; // 短消息条数
	/**
	 * get counts MSGDETAIL elements when MSGNUM is absent.
	 */
	public static final String MSGDETAIL = "msgDetail"; // 短消息详细信息
	public static final String MSGFORMAT = "msgFmt"; // 短消息格式
	public static final String MSGTO = "msgTo"; // 任意个
	public static final String MSGCON = "msgCon"; // 短消息内容
	public static final String MSGFROM = "msgFrom"; // 源手机号
	public static final String MSGUDHI = "msgUdhi"; // 0：不要求返回UDHI
	public static final String MSGFEETYPE = "msgFeeType"; // 计费类型
	public static final String MSGFEECODE = "msgFeeCode"; // 计费代码
	public static final String MSGSERVICEID = "msgServiceId"; // 业务代码

	/**
	 * Read through get, which falls back to the TRANSDETAIL count when this tag is absent.
	 */
	public static final String TRANSNUM = "transNum";

	public static final String TRANSDETAIL = "transDetail";
	/**
	 * TRANSDATE through TRANSMEMO use short generic names such as date, type and amount; TRANSMEMO
	 * is memo, not MEMO's Memo.
	 */
	public static final String TRANSDATE = "date"; // 帐务日期
	public static final String TRANSTYPE = "type"; // 业务类型
	public static final String TRANSAMOUNT = "amount"; // 帐务结果
	public static final String TRANSAUTH = "auth"; // 授权码
	public static final String TRANSPEER = "peer"; // 对方户头
	public static final String TRANSMEMO = "memo"; // 备注信息

	public static final String TERM = "term"; // EDI地址

	/**
	 * TransTime starts with a capital, unlike REQTIME's reqTime and DATETIME's datetime.
	 */
	public static final String TRANSTIME = "TransTime"; // 交易执行时间
}
