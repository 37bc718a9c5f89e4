/*
 * Request message built on a header marked as a request; getResponse derives a reply addressed
 * back to the sender.
 */
package com.dallanex.v2.mpsp2;

public class Request extends UmopMessage {

    private static final long serialVersionUID = 7710844024181273567L;

    private String comServer;//用于com server编号

	public final String getComServer() {
		return comServer;
	}

	public final void setComServer(String comServer) {
		this.comServer = comServer;
	}

    Request(Umop32Header header) {
        super(header);
    }

    public Request() {
        super(new Umop32Header());
        header.setRequest(true);
    }

    /**
     * Swaps the source and destination user and terminal ids in the header from cloneIt and clears
     * the request flag, so a request from 5/1 to 9/2 gives a response from 9/2 to 5/1.
     */
    public Response getResponse() {
        Umop32Header header = this.header.cloneIt();
        header.setRequest(false);
        header.setSrcUserID(this.header.getDestUserID());
        header.setSrcTermID(this.header.getDestTermID());
        header.setDestUserID(this.header.getSrcUserID());
        header.setDestTermID(this.header.getSrcTermID());
        return new Response(header);
    }

    void setDestUserID(short uid) {
        this.header.setDestUserID(uid);
    }

    void setMsgType(MsgType msgType) {
        this.header.setMsgType(msgType);
    }

}
