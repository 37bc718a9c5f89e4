package com.dallanex.v2.mpsp2;

import com.dallanex.util.ToolBox;
import com.dallanex.v2.MesgHeader;
import com.dallanex.v2.mesg.Xml16Tag;
import com.dallanex.v2.mesg.XmlMesg;
import com.dallanex.v2.mesg.XmlTag;
import com.dallanex.v2.mesg.XmlTopTag;

/**
 * 基于32字节头的消息基础类,其中消息ID是Long类型.数据采用xml表示.
 */
public abstract class UmopMessage extends XmlMesg {
    private boolean isAcked = false;

    protected final Umop32Header header;
    protected UmopMessage(Umop32Header header){
        super(XmlTopTag.XMOP);
        this.header = header;
    }

    public void setEncoding(String encoding){
        this.xmlTopNode.setEncoding(encoding);
    }

    @Override
    protected MesgHeader getMesgHeader(){
        return header;
    }

    @Override
    public String get(XmlTag tag){
        if(tag == Xml16Tag.TRANSNUM)
            return String.valueOf(count(Xml16Tag.TRANSDETAIL));
        if(tag == Xml16Tag.MSGNUM)
            return String.valueOf(count(Xml16Tag.MSGDETAIL));

        return super.get(tag);
    }

    @Override
    @Deprecated
    public String get(String tag){
        if(tag.equals("transNum"))
            return String.valueOf(count("transDetail"));
        if(tag.equals("msgNum"))
            return String.valueOf(count("msgDetail"));

        return super.get(tag);
    }
    
    public byte[] getCustData(){
        return header.getCustData();
    }
    public long getCustDataAsLong(){
        byte[] bs = new byte[8];
        System.arraycopy(header.getCustData(), 0, bs, 2, 6);
        return (ToolBox.b2long(bs));
    }
    public void setCustData(byte[] custData){
        header.setCustData(custData);
    }
    public void setCustData(long custData){
        byte[] bs = new byte[6];
        System.arraycopy(ToolBox.long2b(custData),2,bs,0,6);
        header.setCustData(bs);
        
    }

    public final int getSessID(){
        return header.getSessid();
    }

    public final void setSessID(int sessid){
        header.setSessid(sessid);
    }

    final void setSrcUserID(short uid){
        header.setSrcUserID(uid);
    }

    final void setSrcTermID(byte tid){
        header.setSrcTermID(tid);
    }

    final void setDestTermID(byte tid){
        header.setDestTermID(tid);
    }

    public final short getDestUserID(){
        return header.getDestUserID();
    }

    public final byte getDestTermID(){
        return header.getDestTermID();
    }

    public final short getSrcUserID(){
        return header.getSrcUserID();
    }

    public final byte getSrcTermID(){
        return header.getSrcTermID();
    }

    /**
     * 标记本消息已得到对方应答.
     */
    final void setAced(){
        isAcked = true;
    }

    /**
     * @return 本消息是否得到对方应答
     */
    final boolean isAced(){
        return isAcked;
    }

    final MsgType getMsgType(){
        return header.getMsgType();
    }

    @SuppressWarnings("boxing")
    final Long getMsgID(){
        return header.getMsgID();
    }
}
