/*
 * 短信网关的替身(stand-in): 运营商的短信网关平台在此无法获得, 这个小程序代替它接收SmsUtil的请求.
 * 运行: java stubs/SmsGateway.java PORT
 * 在127.0.0.1:PORT上监听; 每个请求为XMOP 16字节头("XMOP", 版本, 类型, 总长度, 备用)加XML包体;
 * 打印下发请求的各字段(msgCon按Base64的GBK文本解码), 并以XMOP头加带retCode和请求rpid的XML包体应答.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SmsGateway {
	public static void main(String[] args) throws Exception {
		try (ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("SmsGateway listening on 127.0.0.1:" + ss.getLocalPort());
			while (true) {
				Socket sock = ss.accept();
				new Thread(() -> serve(sock)).start();
			}
		}
	}

	private static void serve(Socket sock) {
		try (Socket s = sock) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] head = new byte[16];
				try {
					in.readFully(head);
				} catch (EOFException e) {
					return;
				}
				if (!new String(head, 0, 4, "US-ASCII").equals("XMOP")) {
					System.out.println("unknown protocol, closed");
					return;
				}
				byte[] body = new byte[ByteBuffer.wrap(head, 8, 4).getInt() - 16];
				in.readFully(body);
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
				String rpid = text(doc.getDocumentElement(), "rpid");
				System.out.println("MT request: rpid=" + rpid + " funCode=" + text(doc.getDocumentElement(), "funCode")
						+ " reqDate=" + text(doc.getDocumentElement(), "reqDate") + " reqTime=" + text(doc.getDocumentElement(), "reqTime"));
				Element detail = (Element) doc.getElementsByTagName("msgDetail").item(0);
				System.out.println("  msgTo=" + text(detail, "msgTo") + " msgFmt=" + text(detail, "msgFmt")
						+ " msgCon=" + new String(Base64.getDecoder().decode(text(detail, "msgCon")), "GBK"));
				byte[] reply = ("<?xml version=\"1.0\"?><xmlMobile><rpid>" + rpid + "</rpid><retCode>0000</retCode></xmlMobile>").getBytes("UTF-8");
				ByteBuffer res = ByteBuffer.allocate(16 + reply.length);
				res.put("XMOP".getBytes("US-ASCII")).put(head, 4, 4).putInt(16 + reply.length).putInt(0).put(reply);
				out.write(res.array());
				out.flush();
			}
		} catch (Exception e) {
			System.out.println("connection error: " + e);
		}
	}

	private static String text(Element parent, String tag) {
		return parent.getElementsByTagName(tag).item(0).getTextContent();
	}
}
