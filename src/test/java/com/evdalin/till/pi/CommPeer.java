package com.evdalin.till.pi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Another till's CommServer, run by CommTest in its own network namespace: it asks the ECR at
 * args[0] (its device ID args[2], "ecr-1" if not given) to connect back with the shared secret
 * args[1], again when refused or not answered, then answers one request.
 */
public class CommPeer {
    public static void main(String[] args) throws Exception {
        ExecutorService pool = Executors.newCachedThreadPool();
        CommServer server = new CommServer(pool, "peer-1");
        String cookie = null;
        // There is no delay and no limit between tries. Each refusal or timeout is printed to
        // stderr, and the loop asks again.
        while (cookie == null)
            try {
                cookie = server.connect(args[0], false, args.length > 2 ? args[2] : "ecr-1", args[1].getBytes());
            } catch (java.io.IOException e) {
                System.err.println(e.getMessage());
            }
        Comm.AsyncRequest<TLV> request = server.pollRequest(cookie, 5000);
        server.sendResponse(cookie, request.id, new TLV(TLV.Tag.TILL_ACK, new TLV(TLV.Tag.TILL_DEVICE_ID, "peer-1")));
        System.out.println("answered " + request.message.tag());
        // Gives the response time to leave before System.exit ends the process.
        Thread.sleep(500);
        System.exit(0);
    }
}
