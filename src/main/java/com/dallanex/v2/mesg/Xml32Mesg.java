/*
 * Message whose XML root element is "mp" (from XmlTopTag.MP) and whose header is a UH32Header,
 * either built from a function code or passed in. Encoding runs the onBeforeEncode hook first and
 * then XmlMesg.getBytes, which asks getMesgHeader for this header to wrap the XML bytes. The
 * string constants repeat the strings of Xml32Tag one for one, so the string-based put and get
 * reach the same elements as the tag-based ones.
 */
package com.dallanex.v2.mesg;

import com.dallanex.v2.MesgHeader;

import java.io.IOException;

/**
 * DALLANEX32类型报文
 * */
public class Xml32Mesg extends XmlMesg {
	
	/**
	 * Empty here, so encoding behaves exactly like XmlMesg.getBytes unless a subclass fills it in;
	 * because it runs before the body source is chosen, any put made inside it is included in the
	 * output.
	 */
	protected void onBeforeEncode() {
		//encode 方法在生成bytes前会调用这个方法,设置XmlMesg如需在生成bytes前有特殊处理,可重写这个方法
	}
	
	private static final long serialVersionUID = -5836472866912649482L;
	
	/**
	 * Fixed for the life of the message; getFunCode and getMesgHeader both read this same
	 * instance.
	 */
	protected final UH32Header header;
	
	public static final String FC_ACTIVE_REQ = "0999";
	
	public static final String FC_ACTIVE_RES = "1999";
	
	/** 功能码 */
	public static final String FCODE 		= "fcode";
	/** 手机号码 */
	public static final String MOBILE 		= "mobile";
	/** 报文产生时间 */
	public static final String TM 			= "tm";
	/** 来源手机号 */
	public static final String MSGFROM 		= "msgfrom";
	/** 接收方手机号 */
	public static final String MSGTO 		= "msgto";
	/** 平台流水号 */
	public static final String TRACE 		= "trace";
	/** 交易商户时间 */
	public static final String DT 	 		= "dt";
	/** 商户号 */
	public static final String USERNAME 	= "username";
	/** 密码 */
	public static final String PWD 			= "pwd";
	/** 紧急级别 */
	public static final String RCODE 		= "rcode";
	/** 备注 */
	public static final String MEMO 		= "memo";
	/** RBT平台id */
	public static final String DSTID 		= "dstid";
	/** 业务id */
	public static final String SRCID 		= "srcid";
	/** 计费类型 */
	public static final String FEETYPE 		= "feetype";
	/** 计费代码 */
	public static final String FEECODE 		= "feecode";
	/** 服务类型 */
	public static final String SERVICEID 	= "serviceid";
	/** 短信通道号 */
	public static final String PID 			= "pid";
	/** 是否长短信 */
	public static final String UDHI 		= "udhi";
	/** 是否彩信 */
	public static final String ATTM 		= "attm";
	/** 有效时间 */
	public static final String VALIDTM		= "validtm";
	/** 由负责运营商产生,对于彩信来说此字段没有意义,彩信可根据udhi和attm确定msgfmt,目前没有,预留 */
	public static final String MSGFMT 		= "msgfmt";
	/** 短信内容 */
	public static final String MSGCON 		= "msgcon";
	/** 短信|彩信标识 */
	public static final String MSGID 		= "msgid";
	/** 下行时间 */
	public static final String REQTIME 		= "reqtime";
	/** 下行返回时间 */
	public static final String DOTIME 		= "dotime";
	/** 下行返回标识 */
	public static final String SMSTAT 		= "smstat";
	/** 附件名 */
	public static final String FILENAME 	= "filename";
	/** 文件大小 */
	public static final String MSGNUM 		= "msgnum";
	/** 文件校验值 */
	public static final String MD5 			= "md5";
	
	
	/**
	 * Shorthand that builds the header from the function code alone and then follows the
	 * header-taking constructor.
	 */
	public Xml32Mesg(String fcode) {
		this(new UH32Header(fcode));
	}
	
	/**
	 * The header is stored as given, without a null check, and getBytes and toString later call
	 * into it.
	 */
	public Xml32Mesg(UH32Header uh32) {
		super(XmlTopTag.MP);
		header = uh32;
	}
	
	/**
	 * u32获取功能码
	 * */
	public String getFunCode(){
		return header.getFunCode();
	}
	
	@Override
	public byte[] getBytes() throws IOException {
		// The hook must run before super.getBytes, since the base class decides between raw bytes
		// and the tree and serializes at that point.
		onBeforeEncode ();	
		return super.getBytes();
	}
	
	@Override
	protected MesgHeader getMesgHeader() {
		return header;
	}
}
