/*
 * Constants naming the XML element tags used in message bodies. Each constant holds the literal
 * element name and returns it through getString. XmlMesg's tag-based put, get, count and remove
 * methods use that string, so the string is what appears in the XML. Constant names do not always
 * match their strings: TRANSDATE writes "date" and TRANSAMOUNT writes "amount". Some strings carry
 * a dotted prefix, such as "mfee.customer_no", and a few start with a capital letter, such as
 * "HostID" and "Memo".
 */
package com.dallanex.v2.mesg;

/**
 * Because the enum implements XmlTag, its constants can be mixed with Xml32Tag or XmlTopTag
 * constants in the same XmlMesg calls, since only the returned string is used.
 */
public enum Xml16Tag implements XmlTag {
	FILENAME ("FileName"),
	FILENAME_Sum("mfee.sum_filename"),
	/**
	 * FILENAME_MX and MFEE_FileName both hold "mfee.ack_filename", so they address the same
	 * element in the tree even though the two constants are not equal to each other.
	 */
	FILENAME_MX ("mfee.ack_filename"),GOODSID("goodsId"), GOODSNAME("goodsName"), CONVERTTAG("converttag"), 
	DOLLARPRICE("dollarprice"), SUBACCOUNT("subAccount"),SAVINGCODE("savingCode"), CURCHGTYPE("curChgType"), 
	FREEZEBALANCE("freezeBalance"), CURBALANCE("curBalance"), CURSIGN("curSign"), VALBALANCE("valBalance"),
	VALSIGN("valSign"), SALEBALANCE("saleBalance"), BUYBALANCE("buyBalance"), SUBSTATE("subState"),
	TRANSTATUS("tranStatus"), ACCOUNTSTATE("accountState"), PRINCIPAL("principal"), OPENDATE("openDate"),
	ENDDATE("endDate"), PRICE("price"), SUBMITPRICE("submitPrice"), LOSEPRICE("losePrice"),
	MATCHPRICE("matchPrice"), DOPRICE("doPrice"), FEEKEY("feeKey"), FEETYPE("feeType"),
	FEECODE("feeCode"), CITYCODE("cityCode"), FEENAME("feeName"),
	SALECURTYPE("saleCurType"), BUYCURTYPE("buyCurType"), SALEAMT("saleAmt"), BUYAMT("buyAmt"),
	CONTRACTCODE("contractCode"), WITHDRAWDATE("withDrawDate"), DODATE("doDate"),
	ITEMSUM("itemSum"), ITEMNAME("itemName"), TRANSFERPASSWD("transferPasswd"), CURTYPE("curType"),
	INTRTYPE("intrType"), SALECURNAME("saleCurName"), BUYCURNAME("buyCurName"), CHGBUYPRICE("chgBuyPrice"),
	CHGSALEPRICE("chgSalePrice"), CURBUYPRICE("curBuyPrice"), CURSALEPRICE("curSalePrice"),
	BONDCODE("bondCode"), BIDOUTSALE("bidOutSale"), BIDINBUY("bidInBuy"), SALEPRICE("salePrice"),
	BUYPRICE("buyPrice"), INTEREST("interest"), DESTID("destId"), TC("tc"), DATETIME("datetime"), BIN("bin"),
	SALECODE("saleCode"), BUYCODE("buyCode"), KEYID("keyId"), SORT("sort"), 
	RATE("rate"), HOSTID("HostID"), BANKCHECKDATE("bankCheckDate"), ORDERID("orderId"), 
	MERCUSTID("merCustId"), MERID("merId"), CONFIRMSEQ("confirmSeq"), FROM("from"),
	DAYPAYLTD("dayPayLtd"), TIMEPAYLTD("timePayLtd"), REGPOINTTAG("RegPointTag"), RPID("rpid"), 
	ACCESSTYPE("accessType"), FUNCODE("funCode"), CALLING("calling"), CALLED("called"), RETCODE("retCode"), 
	RETMSG("retMsg"), MOBILENO("mobileNo"), MOBILETYPE("mobileType"), 
	SUBSTATIONID("subStationId"), BANKACCOUNT("bankAccount"), NEWBANKACCOUNT("newBankAccount"),
	ACCOUNTTYPE("AccountType"), MOBILESPID("mobileSpId"), MOBILEPOSID("mobilePosId"),
	BANKID("bankId"),  BANKBRANCH("bankBranch"), AMT("amt"), REQDATE("reqDate"), 
	REQTIME("reqTime"), REQTRACE("reqTrace"), TRACE("trace"), RESTRACE("resTrace"), 
	CARDTYPE("cardType"), CARDID("cardId"), BANKTRACE("bankTrace"), PLATSEQ("platSeq"),
	PASSWD("passwd"), NEWPASSWD("newpasswd"), RENEWPASSWD("renewpasswd"), SERVICEID("serviceId"), 
	BALSIGN("balSign"), BALANCE("balance"), MAXPAY("maxPay"), MAXCASH("maxCash"), 
    /**
     * MEMO holds "Memo" while TRANSMEMO holds "memo"; these strings differ only in case and are
     * not equal, so these two constants are not interchangeable the way FILENAME_MX and
     * MFEE_FileName are.
     */
    MEMO("Memo"), FEEAMOUNT("feeAmount"), INACCOUNT("inAccount"),
	CUSTNAME("custName"), EXPIREDDATE("expiredDate"), SALEDEPID("saleDepId"), OPID("opId"),
	TRANSACTORSIG("transactorSig"), TELMASTERSIG ("telMasterSig"), OPENSIG("openSig"), CANCELSIG("cancelSig"),
	MERNAME("merName"), LINKMAN("linkMan"), LINKMANTEL("linkManTel"),
	LINKMANFAX("linkManFax"), MAILADDR("mailAddr"), MFEE_CustomerNo ("mfee.customer_no"), 
	MFEE_CustomerName ("mfee.customer_name"),MFEE_PaySign("mfee.pay_sign"), 
	MFEE_Mobile("mfee.mobile"), MFEE_START_DATE ("mfee.start_date"),
	MFEE_STOP_DATE("mfee.stop_date"), MFEE_BIZE_DATE ("mfee.bize_date"),  MFEE_FeeCount("mfee.fee_count"),
	MFEE_FeeTotal("mfee.fee_total"), MFEE_FeeItems("mfee.fee_items"),   MFEE_MsgCount("mfee.msg_count"),
	MFEE_MsgTotal("mfee.msg_total"), MFEE_MsgItems ("mfee.msg_items"), 
    MFEE_FilePath("mfee.ack_filepath"), MFEE_FileName ("mfee.ack_filename"),
	MFEE_FileSize("mfee.ack_filesize"), MFEE_FileType("mfee.ack_filetype"),
    MFEE_DetailCount("mfee.detail_count"), MFEE_DetailTotal("mfee.detail_total"), MFEE_DetailItems("mfee.detail_items"),
    MFEE_CustCorp("mfee.cust_corp"), MFEE_Status("mfee.status"), MFEE_CreditDeep("mfee.credit_deep"),
    MFEE_LastFee("mfee.last_fee"), MFEE_CurFee("mfee.cur_fee"), MFEE_PreFee("mfee.pre_fee"), 
    MFEE_PayName ("mfee.pay_name"), MFEE_AccountID("mfee.account_id"), MFEE_IsPrint("mfee.is_print"), 
    MFEE_PrintNo ("mfee.print_no"), MFEE_PrintMemo("mfee.print_memo"), MFEE_RegType("mfee.reg_type"), 
    MFEE_RegTypeCN("mfee.reg_type_cn"), MFEE_RevokeType("mfee.revoke_type"), MFEE_RevokeTrace ("mfee.revoke_trace"),
    MFEE_PrintBill ("mfee.print_bill"), MFEE_PaySignCN("mfee.pay_signcn"), MFee_AccessTime("mfee.acc_time"), 
    /**
     * SUCNUM through ERRAMT use the "mfee." prefix in their strings even though their names lack
     * MFEE_, while RECVAMT on the same line does not.
     */
    RECVAMT("recvAmt"), SUCNUM("mfee.succ_num"), SUCAMT("mfee.succ_amt"), ADDNUM ("mfee.add_num"),
    ADDAMT ("mfee.add_amt"), ERRNUM("mfee.err_num"), ERRAMT("mfee.err_amt"), Seg_CardType("seg_cardType"),
    Seg_ProvCode("seg_provCode"),
    MSGNUM("msgNum"),  MSGDETAIL ("msgDetail"), MSGFORMAT("msgFmt"), MSGTO("msgTo"), MSGCON("msgCon"), 
    MSGFROM("msgFrom"), MSGUDHI("msgUdhi"), MSGFEETYPE("msgFeeType"), MSGFEECODE("msgFeeCode"), MSGSERVICEID("msgServiceId"),
    TRANSNUM("transNum"), TRANSDETAIL("transDetail"), TRANSDATE("date"), TRANSTYPE("type"), TRANSAMOUNT("amount"), TRANSAUTH("auth"), TRANSPEER("peer"), TRANSMEMO("memo"), TERM("term"),
    TRANSTIME("TransTime");
	
	/**
	 * Element name exactly as it is written into and looked up in the tree; the constructor sets
	 * it once and nothing changes it afterwards.
	 */
	private String tag;
	
	Xml16Tag (String tag) {
		this.tag = tag;
	}
	
	/**
	 * Returns the stored element name unchanged; this is the only member XmlTag requires.
	 */
	public String getString () {
		return tag;
	}
	
}
