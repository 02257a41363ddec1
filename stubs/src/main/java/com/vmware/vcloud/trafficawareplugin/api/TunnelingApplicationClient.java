/*
 * Stand-in for the tunnelling host's API: the request channel to the application that serves a
 * traffic type. Only the member the plug-in calls.
 */
package com.vmware.vcloud.trafficawareplugin.api;

import java.util.concurrent.Future;

import org.springframework.amqp.core.Message;

public interface TunnelingApplicationClient {

   /**
    * Sends the request for the traffic type; the Future completes with the reply.
    */
   Future<Message> sendRequest(String trafficType, Object request, String requestType);
}
