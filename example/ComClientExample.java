/*
 * Loads the client groups from the XML file named on the command line, or comclient.xml when no
 * argument is given, and takes the groups named one and two. Group two answers every request it
 * receives. Group one sends one blocking request and then one callback-based request to user "2",
 * and waits for the callback before shutting the manager down.
 */
import com.dallanex.v2.mpsp2.ComClient;
import com.dallanex.v2.mpsp2.ComClientManager;
import com.dallanex.v2.mpsp2.Request;
import com.dallanex.v2.mpsp2.Response;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * mpsp2客户端库示例: 从comclient.xml加载两组通讯服务,
 * 第二组(用户2)应答每个请求, 第一组(用户1)经中心发送一个同步请求和一个异步请求<br>
 * 在服务器运行时: java -cp target/dallanex.jar example/ComClientExample.java conf/comclient.xml
 */
public class ComClientExample {
	public static void main(String[] args) throws Exception {
		ComClientManager.loadConfigSync(args.length > 0 ? args[0] : "comclient.xml");
		ComClient one = ComClientManager.getComClient("one");
		ComClient two = ComClientManager.getComClient("two");
		// The handler builds its reply from the request's own response object, so the reply goes
		// back to the sender. A failed send is only printed, and the requester is left to its
		// timeout.
		two.setRequestHandler(req -> {
			Response res = req.getResponse();
			res.put("answer", "你好, " + req.get("name"));
			try {
				two.sendResponse(res);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});

		Request req = new Request();
		req.put("name", "request");
		System.out.println("request: " + one.request(req, "2").get("answer"));

		// Both the response callback and the timeout callback count the latch down, so await
		// returns whichever way the asynchronous request ends.
		CountDownLatch done = new CountDownLatch(1);
		Request async = new Request();
		async.put("name", "sendRequest");
		one.sendRequest(async, "2", res -> {
			System.out.println("sendRequest: " + res.get("answer"));
			done.countDown();
		}, timedOut -> {
			System.out.println("sendRequest: 响应超时");
			done.countDown();
		});
		done.await();
		ComClientManager.shutdown();
		// System.exit ends the JVM even if threads started by the client library are still
		// running.
		System.exit(0);
	}
}
