/*
 * Posts crash events and log files to a server over HTTP with a Jersey client and turns each reply
 * into a CtAnswer. One shared instance holds the WebResource built from the ServerUrlEnum given to
 * the first getInstance call. sendEvent posts the Event as JSON to the event path. sendFile posts
 * a multipart form, the file content plus its FileInfo as JSON, to the file path. Both pass the
 * response to readAnswer and wrap a Jersey ClientHandlerException in a CrashToolClientException.
 */
package com.intel.crashtool.crashtoolClient.client;

import com.google.gson.JsonSyntaxException;
import com.intel.crashtool.crashtoolClient.tools.CtGson;
import com.intel.crashtool.crashtoolClient.tools.ServerUrlEnum;
import com.intel.crashtool.crashtoolDb.client.CrashToolClientException;
import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.CtAnswer;
import com.intel.crashtoolserver.bean.Device;
import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.FileInfo;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.DefaultMediaTypePredictor;

import java.io.File;
import java.net.URI;
import java.util.Date;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;

public class CrashtoolClientRest {
    
	private final static Logger logger = Logger.getLogger(CrashtoolClientRest.class);
	/**
	 * Base resource for the server URL; each send method appends its own path ("event" or "file")
	 * before posting.
	 */
	private WebResource service;
	
	/** singleton approach **/
	private static CrashtoolClientRest instance;

	/**
     * Instantiate (if necessary) and get the singleton instance
     * 
     * @return the singleton instance
     */
    public static CrashtoolClientRest getInstance(ServerUrlEnum url) {
        // Only the first call's url takes effect: once the instance exists, later calls return it
        // whatever url they pass.
        if (instance == null) {
            instance = new CrashtoolClientRest(url);
        }
        return instance;
    }

    /**
     * A private Constructor prevents any other class from instantiating.
     */
    private CrashtoolClientRest(ServerUrlEnum url) {
		ClientConfig config = new DefaultClientConfig();
		Client client = Client.create(config);
		service = client.resource(getBaseURI(url));
    }
    
    /**
     * Sends one sample event and one sample file to the dev server and logs both answers; a
     * failure of either is logged and ends the run.
     */
    public static void main(String[] args) {
    	CrashtoolClientRest client = CrashtoolClientRest.getInstance(ServerUrlEnum.dev);
		try {
			CtAnswer eventPushAnswer = client.sendEvent(getEventSample());
			logger.info("event pushed: " + eventPushAnswer);
			
			CtAnswer filePushAnswer = client.sendFile(getFileInfoSample());
			logger.info("file pushed: " + filePushAnswer);
		} catch (CrashToolClientException e) {
			logger.error(e);
		}
	}

    private static URI getBaseURI(ServerUrlEnum url) {
		return UriBuilder.fromUri(url.getUrl()).build();
	}
	
	public CtAnswer sendEvent(Event event) throws CrashToolClientException {
		logger.info(">>> " + event);
		try {
			final String jsonStr = CtGson.createGson().toJson(event);
			// Asking for ClientResponse.class makes Jersey return the response for error statuses
			// too, instead of throwing, so readAnswer sees every status.
			final ClientResponse response = 
					service.path("event").header("content-type", "application/json").post(ClientResponse.class, jsonStr);
			return readAnswer(response);
		} catch(ClientHandlerException e) {
			throw new CrashToolClientException("the server is unreachable, " + e.getMessage(), e);
		}
	}
	
	public CtAnswer sendFile(FileInfo fileInfo) throws CrashToolClientException {
		logger.info(">>> " + fileInfo);
		try {
			// The form has two parts: "file", whose media type is guessed from the file name's
			// extension, and "fileInfo", holding the metadata as a JSON text field.
			final FormDataMultiPart multiPart = new FormDataMultiPart();
			// The file
			multiPart.bodyPart(new FormDataBodyPart(
					FormDataContentDisposition.name("file").fileName(fileInfo.getName()).build(), 
					new File(fileInfo.getPath()), 
					DefaultMediaTypePredictor.CommonMediaTypes.getMediaTypeFromFileName(fileInfo.getName())));
			// the fileInfo data
			final String jsonStr = CtGson.createGson().toJson(fileInfo);
			multiPart.bodyPart(new FormDataBodyPart("fileInfo", jsonStr));

			final ClientResponse response = 
				service.path("file").header("content-type", "multipart/form-data").post(ClientResponse.class, multiPart);
			return readAnswer(response);
		} catch(ClientHandlerException e) {
			throw new CrashToolClientException("the server is unreachable, " + e.getMessage(), e);
		}
	}
	
	static public Event getEventSample() {
		final Build build = new Build("buildId", "fingerPrint", "kernelVersion", "buildUserHostname", "modemVersion", "ifwiVersion", "iafwVersion", "scufwVersion", "punitVersion", "valhooksVersion");
		final Device device = new Device("deviceId", "imei", "ssn");
		return new Event("eventId", "event", "type", "data0", "data1", "data2", "data3", "data4", "data5",  new Date(), 1L, null, build, Event.Origin.MPM, device, 2L, "pdStatus");
	}
	
	/**
	 * File.length() gives 0 when the file at this fixed path does not exist, so the sample still
	 * builds without it.
	 */
	static public FileInfo getFileInfoSample() {
		File file = new File("C:/temp/crashtool/src/EVENT0.zip");
		return new FileInfo(file.getName(), file.getAbsolutePath(), file.length(), "2013-09-24", "eventId", "MPM");
	}
	
	
	
	/**
	 * Any body that parses is returned with the HTTP status attached; a body that is not valid
	 * JSON, an empty one or a 204 status yields a failed CtAnswer carrying the status instead of
	 * an exception.
	 */
	private CtAnswer readAnswer(ClientResponse response) {
		CtAnswer answer = null;
		// The status is read before the body so the failure branch below can still report it.
		final int status = response.getStatus();
		try {
			final String entity = response.getEntity(String.class);
			
			logger.info("<<< Posting response:" + response + ", entity: " + entity + ", status: " + status);
			
			answer = CtGson.createGson().fromJson(entity, CtAnswer.class);
			// An empty body makes fromJson return null: it is as invalid as a malformed one.
			if (answer == null) {
				throw new JsonSyntaxException("empty answer");
			}
			answer.setHttpStatus(status);
		} catch(JsonSyntaxException | UniformInterfaceException e) {
			logger.error("invalid answer from server");
			// For example, a 500 reply with a non-JSON body becomes CtAnswer(false, "invalid
			// answer from server ", 500) rather than an exception.
			answer = new CtAnswer(false, "invalid answer from server ", status);
		}
		 
		return answer;
	}
	
}
