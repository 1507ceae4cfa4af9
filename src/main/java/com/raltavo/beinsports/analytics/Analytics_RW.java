/*
 * Sends GET requests to a remote analytics endpoint, one method per playback event (data, start,
 * join time, buffer underrun, ping, stop, error, pause, resume, seek and smart switch). Each
 * method has Analytics_API build the endpoint URL, sends it through the inherited get, and
 * branches on the status in the returned Message. On HTTP_OK it strips an optional JSONP wrapper
 * and maps the body with the shared Jackson mapper. Any other status has its body mapped as an
 * error object and handed to SessionStore. Every failure, whether reported by status or thrown,
 * ends in a null return, so callers must null-check.
 */
package com.raltavo.beinsports.analytics;

import android.os.Message;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltavo.beinsports.analytics.model.SmartSwitch;
import com.raltavo.beinsports.analytics.model.YouboraData;
import com.raltavo.beinsports.analytics.response.SmartSwitchResponse;
import com.raltavo.beinsports.analytics.response.YouBoraDataResponse;
import com.raltavo.beinsports.api.BaseWebService;
import com.raltavo.beinsports.response.ErrorYouboraResponse;
import com.raltavo.beinsports.response.MyResponse;

import java.net.URLEncoder;

import unnamed.SessionStore;

public class Analytics_RW extends BaseWebService{
	
	/**
	 * One Jackson mapper, created in the constructor and reused by every request method for both
	 * success and error bodies.
	 */
	private ObjectMapper mapper;
	
	public Analytics_RW() {
		this.mapper = new ObjectMapper();
	}

	/**
	 * Returns the parsed data on success. It returns null when the status is not HTTP_OK, when the
	 * body cannot be mapped, or when any exception occurs.
	 */
	public YouboraData getYouburaData(String accountCode, String username){
		try {

			String endpoint = Analytics_API.getData(accountCode,username);

			// Every call in this class passes null as the second argument. The result's what field
			// carries the status compared below, and obj is cast to MyResponse.
			Message m =  super.get(endpoint, null);
			switch (m.what) {
				// The slice starts after the seven characters of "fjsonp(" and drops the last two
				// characters. So "fjsonp({"a":1});" (16 chars) becomes subSequence(7, 14), which
				// is {"a":1}. It relies on the prefix sitting at the very start and on exactly two
				// trailing characters such as ");". The response object is modified in place.
				case Analytics_API.HTTP_OK:
					// Strip the JSONP wrapper "fjsonp(...)" around the payload
					if(((MyResponse) m.obj).json.contains("fjsonp(")){
						((MyResponse) m.obj).json = (String) ((MyResponse) m.obj).json.subSequence("fjsonp(".length(), ((MyResponse) m.obj).json.length()-2);
					}

				  // An empty body makes readValue throw, and the catch turns that into a null
				  // return. Only getYouburaPing checks for an empty body first.
				  YouBoraDataResponse dr = mapper.readValue(((MyResponse) m.obj).json, YouBoraDataResponse.class);
				  
				  return dr != null ? dr.getData(): null;
				  
				// Any non-OK status lands here, and the body is expected to be error JSON. After
				// the error is stored the switch breaks and the method falls through to return
				// null.
				default:
					ErrorYouboraResponse er = mapper.readValue(((MyResponse) m.obj).json, ErrorYouboraResponse.class);
					// The failure is only recorded through SessionStore; nothing is thrown to the
					// caller.
					SessionStore.setErrorYoubora(er);
					er.getDetails(); 
				
					break;
			}
		} catch (Exception e) {
		}
		
		// Reached after an error status or a swallowed exception. That includes a
		// ClassCastException when obj is not a MyResponse, and a parse failure of the error body
		// itself.
		return null;
	}
	
	/**
	 * Same request, unwrap and map sequence as getYouburaData. Of all the arguments, only username
	 * is URL-encoded before the endpoint is built.
	 */
	public YouboraData getYouburaStart(String accountCode, String beginning, String contentId, String expire,  String adTags ,  String username, String young, String referer, String regulationId, String adPlaying, String livetimestamps, String offline){
		try {

			// The one-argument URLEncoder.encode uses the platform default charset and form
			// encoding, so "a b@x" becomes "a+b%40x". A null username throws NullPointerException
			// inside the try, so no request is sent and the method returns null.
			String endpoint = Analytics_API.getStart(accountCode,beginning,contentId,expire, adTags, URLEncoder.encode(username),young,referer,regulationId,adPlaying,livetimestamps,offline);

			Message m =  super.get(endpoint, null);
			switch (m.what) {
				case Analytics_API.HTTP_OK:
					if(((MyResponse) m.obj).json.contains("fjsonp(")){
						((MyResponse) m.obj).json = (String) ((MyResponse) m.obj).json.subSequence("fjsonp(".length(), ((MyResponse) m.obj).json.length()-2);
					}

				  YouBoraDataResponse dr = mapper.readValue(((MyResponse) m.obj).json, YouBoraDataResponse.class);
				  
				  return dr != null ? dr.getData(): null;
				  
				default:
					ErrorYouboraResponse er = mapper.readValue(((MyResponse) m.obj).json, ErrorYouboraResponse.class);
					SessionStore.setErrorYoubora(er);
					er.getDetails();
				
					break;
			}
		} catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * Follows the same sequence as getYouburaData, with join-time parameters.
	 */
	public YouboraData getYouburaJoinTime(String accountCode,String contentId, String joinTime, String referer){
		try {

			String endpoint = Analytics_API.getJoinTime(accountCode,contentId,joinTime, referer);

			Message m =  super.get(endpoint, null);
			switch (m.what) {
				case Analytics_API.HTTP_OK:
					if(((MyResponse) m.obj).json.contains("fjsonp(")){
						((MyResponse) m.obj).json = (String) ((MyResponse) m.obj).json.subSequence("fjsonp(".length(), ((MyResponse) m.obj).json.length()-2);
					}

				  YouBoraDataResponse dr = mapper.readValue(((MyResponse) m.obj).json, YouBoraDataResponse.class);
				  
				  return dr != null ? dr.getData(): null;
				  
				default:
					ErrorYouboraResponse er = mapper.readValue(((MyResponse) m.obj).json, ErrorYouboraResponse.class);
					SessionStore.setErrorYoubora(er);
					er.getDetails(); 
				
					break;
			}
		} catch (Exception e) {
		}
		
		return null;
	}

	/**
	 * Same sequence, reporting a buffer underrun together with its duration.
	 */
	public YouboraData getYouburaBufferUnderrun(String accountCode, String ping, String contentId, String bufferDuration){
		try {

			String endpoint = Analytics_API.getBufferUnderrun(accountCode,ping,contentId,bufferDuration);

			Message m =  super.get(endpoint, null);
			switch (m.what) {
				case Analytics_API.HTTP_OK:
					if(((MyResponse) m.obj).json.contains("fjsonp(")){
						((MyResponse) m.obj).json = (String) ((MyResponse) m.obj).json.subSequence("fjsonp(".length(), ((MyResponse) m.obj).json.length()-2);
					}

				  YouBoraDataResponse dr = mapper.readValue(((MyResponse) m.obj).json, YouBoraDataResponse.class);
				  
				  return dr != null ? dr.getData(): null;
				  
				default:
					ErrorYouboraResponse er = mapper.readValue(((MyResponse) m.obj).json, ErrorYouboraResponse.class);
					SessionStore.setErrorYoubora(er);
					er.getDetails();
				
					break;
			}
		} catch (Exception e) {
		}

		return null;
	}
	
	/**
	 * Unlike the other event methods, an OK response with an empty body yields an empty
	 * YouboraData instead of null. An empty reply to this call therefore counts as success.
	 */
	public YouboraData getYouburaPing(String accountCode, String contentId, String gmtTime, String elapsedTime, String maxRate, String regulationId){
		try {

			String endpoint = Analytics_API.getPing(accountCode,contentId,gmtTime,elapsedTime,maxRate, regulationId);

			Message m =  super.get(endpoint, null);
			switch (m.what) {
				case Analytics_API.HTTP_OK:
					// This check comes before the JSONP test because readValue on "" would throw
					// and turn a successful call into null.
					if(((MyResponse) m.obj).json.equals("")){
						return new YouboraData();
						
					}
					if(((MyResponse) m.obj).json.contains("fjsonp(")){
						((MyResponse) m.obj).json = (String) ((MyResponse) m.obj).json.subSequence("fjsonp(".length(), ((MyResponse) m.obj).json.length()-2);
					}

				  YouBoraDataResponse dr = mapper.readValue(((MyResponse) m.obj).json, YouBoraDataResponse.class);
				  
				  return dr != null ? dr.getData(): null;
				  
				default:
					ErrorYouboraResponse er = mapper.readValue(((MyResponse) m.obj).json, ErrorYouboraResponse.class);
					SessionStore.setErrorYoubora(er);
					er.getDetails(); 
				
					break;
			}
		} catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * Same sequence for the stop event. A null return means the status was not OK or the body
	 * could not be mapped.
	 */
	public YouboraData getYouburaStop(String accountCode, String contentId, String gmtTime){
		try {

			String endpoint = Analytics_API.getStop(accountCode,contentId,gmtTime);

			Message m =  super.get(endpoint, null);
			switch (m.what) {
				case Analytics_API.HTTP_OK:
					if(((MyResponse) m.obj).json.contains("fjsonp(")){
						((MyResponse) m.obj).json = (String) ((MyResponse) m.obj).json.subSequence("fjsonp(".length(), ((MyResponse) m.obj).json.length()-2);
					}

				  YouBoraDataResponse dr = mapper.readValue(((MyResponse) m.obj).json, YouBoraDataResponse.class);
				  
				  return dr != null ? dr.getData(): null;
				  
				default:
					ErrorYouboraResponse er = mapper.readValue(((MyResponse) m.obj).json, ErrorYouboraResponse.class);
					SessionStore.setErrorYoubora(er);
					er.getDetails();
				
					break;
			}
		} catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * Both username and userEmail are URL-encoded. A null in either throws inside the try, so the
	 * method returns null without sending any request.
	 */
	public YouboraData getYouburaError(String accountCode, String referer, String contentId, String streamContentId, String device, String username, String resource, String flash, String hashedUsername, String ipaddress, String country, String provider, String application, String userEmail){
		try {

			String endpoint = Analytics_API.getError(accountCode,referer,contentId,streamContentId, device, URLEncoder.encode(username), resource,flash,hashedUsername,ipaddress,country,provider,application,URLEncoder.encode(userEmail));

			Message m =  super.get(endpoint, null);
			switch (m.what) {
				case Analytics_API.HTTP_OK:
					if(((MyResponse) m.obj).json.contains("fjsonp(")){
						((MyResponse) m.obj).json = (String) ((MyResponse) m.obj).json.subSequence("fjsonp(".length(), ((MyResponse) m.obj).json.length()-2);
					}

				  YouBoraDataResponse dr = mapper.readValue(((MyResponse) m.obj).json, YouBoraDataResponse.class);
				  
				  return dr != null ? dr.getData(): null;
				  
				default:
					ErrorYouboraResponse er = mapper.readValue(((MyResponse) m.obj).json, ErrorYouboraResponse.class);
					SessionStore.setErrorYoubora(er);
					er.getDetails(); 
				
					break;
			}
		} catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * Same sequence for a pause event, keyed only by account code and content id.
	 */
	public YouboraData getYouburaPause(String accountCode, String contentId){
		try {

			String endpoint = Analytics_API.getPause(accountCode,contentId);

			Message m =  super.get(endpoint, null);
			switch (m.what) {
				case Analytics_API.HTTP_OK:
					if(((MyResponse) m.obj).json.contains("fjsonp(")){
						((MyResponse) m.obj).json = (String) ((MyResponse) m.obj).json.subSequence("fjsonp(".length(), ((MyResponse) m.obj).json.length()-2);
					}

				  YouBoraDataResponse dr = mapper.readValue(((MyResponse) m.obj).json, YouBoraDataResponse.class);
				  
				  return dr != null ? dr.getData(): null;
				  
				default:
					ErrorYouboraResponse er = mapper.readValue(((MyResponse) m.obj).json, ErrorYouboraResponse.class);
					SessionStore.setErrorYoubora(er);
					er.getDetails(); 
				
					break;
			}
		} catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * Mirrors getYouburaPause for the resume event.
	 */
	public YouboraData getYouburaResume(String accountCode, String contentId){
		try {

			String endpoint = Analytics_API.getResume(accountCode,contentId);

			Message m =  super.get(endpoint, null);
			switch (m.what) {
				case Analytics_API.HTTP_OK:
					if(((MyResponse) m.obj).json.contains("fjsonp(")){
						((MyResponse) m.obj).json = (String) ((MyResponse) m.obj).json.subSequence("fjsonp(".length(), ((MyResponse) m.obj).json.length()-2);
					}

				  YouBoraDataResponse dr = mapper.readValue(((MyResponse) m.obj).json, YouBoraDataResponse.class);
				  
				  return dr != null ? dr.getData(): null;
				  
				default:
					ErrorYouboraResponse er = mapper.readValue(((MyResponse) m.obj).json, ErrorYouboraResponse.class);
					SessionStore.setErrorYoubora(er);
					er.getDetails(); 
				
					break;
			}
		} catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * Returns a SmartSwitch rather than YouboraData and has no JSONP check. A wrapped body would
	 * therefore fail to parse and give null.
	 */
	public SmartSwitch getYouburaSmartSwitch(String accountCode, String bandwidth, String contentLength, String throughput, String title, String fps, String content_url, String tags){
		try {

			String endpoint = Analytics_API.getSmartSwitch(accountCode,bandwidth,contentLength,throughput,title,fps, content_url, tags);

			Message m =  super.get(endpoint, null);
			switch (m.what) {
				case Analytics_API.HTTP_OK:
				  SmartSwitchResponse dr = mapper.readValue(((MyResponse) m.obj).json, SmartSwitchResponse.class);
				  
				  // Only the value from getPrimari reaches the caller; the rest of the parsed
				  // response is dropped.
				  return dr != null ? dr.getPrimari(): null;
				  
				default:
					ErrorYouboraResponse er = mapper.readValue(((MyResponse) m.obj).json, ErrorYouboraResponse.class);
					SessionStore.setErrorYoubora(er);
					er.getDetails(); 
				
					break;
			}
		} catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * Same sequence for a seek event, carrying the GMT time and the elapsed time.
	 */
	public YouboraData getYouburaSeek(String accountCode, String contentId, String gmtTime, String elapsedTime){
		try {

			String endpoint = Analytics_API.getSeek(accountCode,contentId,gmtTime, elapsedTime);

			Message m =  super.get(endpoint, null);
			switch (m.what) {
				case Analytics_API.HTTP_OK:
					if(((MyResponse) m.obj).json.contains("fjsonp(")){
						((MyResponse) m.obj).json = (String) ((MyResponse) m.obj).json.subSequence("fjsonp(".length(), ((MyResponse) m.obj).json.length()-2);
					}

				  YouBoraDataResponse dr = mapper.readValue(((MyResponse) m.obj).json, YouBoraDataResponse.class);
				  
				  return dr != null ? dr.getData(): null;
				  
				// As in the other methods, a non-OK status records the error and leaves the
				// switch, so the method returns null at the end.
				default:
					ErrorYouboraResponse er = mapper.readValue(((MyResponse) m.obj).json, ErrorYouboraResponse.class);
					SessionStore.setErrorYoubora(er);
					er.getDetails();
				
					break;
			}
		} catch (Exception e) {
		}
		
		return null;
	}
}
