package com.brivevio.tvlink.http;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

import com.brivevio.tvlink.connection.protocol.NetworkUtils;
import com.brivevio.tvlink.videos.VideoQuery;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles TVLink protocol requests received
 * by the web server.
 */
public class TvlinkRequestHandler implements HttpRequestHandler {
  /**
   * Stores the TV ip address and mapped state.
   */
  public static final class HostStatus {
    String address;
    JSONObject state;
  }

  private boolean flushPending = false;
  private ArrayList<HostStatus> hostStates = new ArrayList<HostStatus>();
  private final ArrayList<String> pendingCommands = new ArrayList<String>();
  private int responseCode = 0;
  private String syncedHost = null;
  private String hostIp;
  private UploadListener eventSink;
  private String uuid;
  private String deviceType = "phone";
  private boolean cameraEnabled = false;
  private boolean licensed = false;
  private boolean paused = false;

  /**
   * Sets the LAN ip address of this host device.
   * @param hostIp the LAN ip address.
   */
  public void setHostIp(String hostIp) {
    this.hostIp = hostIp;
  }

  /**
   * Flags whether this device has a camera available.
   * @param cameraEnabled true if this device
   *                      has a camera.
   */
  public void setCameraEnabled(boolean cameraEnabled) {
    this.cameraEnabled = cameraEnabled;
  }

  /**
   * Flags whether this app is fully licensed.
   * @param licensed true if this app
   *                 is fully licensed.
   */
  public void setLicensed(boolean licensed) {
    this.licensed = licensed;
  }

  /**
   * Sets the event listener which is
   * called when a web server event occurs.
   * @param listener the event listener.
   */
  public void setEventSink(UploadListener listener) {
    eventSink = listener;
  }

  /**
   * Sets the app uuid.
   * @param uuid the app uuid.
   */
  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  /**
   * Sets the type of host device, tablet
   * or phone.
   * @param deviceType tablet or phone.
   */
  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }

  /**
   * Adds a new TV host with unknown state.
   * @param host the TV ip address.
   */
  public void addHost(String host) {
    if(host != null) {
      // add with default wait state
      if(isUnknownHost(host)) {
        HostStatus status = new HostStatus();
        status.address = host;

        JSONObject json = new JSONObject();

        try {
          json.put("command", "WAIT");

        } catch(JSONException ignored) { }

        status.state = json;
        hostStates.add(status);
      }
    }
  }

  /**
   * Checks if a host is unknown.
   * @param host the host ip address.
   * @return true if the host is not known (has not been added to the host list).
   */
  private boolean isUnknownHost(String host) {
    if(host != null && hostStates != null) {
      int length = hostStates.size();

      // iterate and check if its mapped
      for(int i = 0; i < length; i++) {
        HostStatus h = hostStates.get(i);

        if(h.address.equals(host)) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Updates a host with a new state.
   * @param host the host ip.
   * @param state the new state.
   */
  public void updateHostState(String host, JSONObject state) {
    if(host != null && hostStates != null) {
      // add unknown hosts first
      if(isUnknownHost(host)) {
        // add with default wait state
        addHost(host);
      }

      int length = hostStates.size();

      for(int i = 0; i < length; i++) {
        HostStatus h = hostStates.get(i);

        if(h.address.equals(host)) {
          h.state = state;
          hostStates.set(i, h);
          break;
        }
      }
    }
  }

  /**
   * Reset all host states back to the
   * default value.
   */
  public void resetHostStates() {
    if(hostStates != null) {
      ArrayList<HostStatus> newStates = new ArrayList<HostStatus>();

      int length = hostStates.size();

      // reset states to default
      for(int i = 0; i < length; i++) {
        HostStatus h = hostStates.get(i);

        if(h != null) {
          JSONObject state = new JSONObject();

          try {
            state.put("command", "WAIT");

          } catch(JSONException ignored) { }

          h.state = state;
          newStates.add(h);
        }
      }

      hostStates = newStates;

    } else {
      hostStates = new ArrayList<HostStatus>();
    }
  }

  /**
   * Instructs the next query response to
   * be a FLUSH command.
   */
  public void requestFlush() {
    flushPending = true;
  }

  /**
   * Stops reporting TVs that search or check their
   * status, while a TV is being paired. The TVs are
   * still answered.
   */
  public void pause() {
    paused = true;
  }

  /**
   * Reports searching TVs again.
   */
  public void resume() {
    paused = false;
  }

  /**
   * Stores the next command to be sent
   * to the remote.
   * @param command a TVLink command.
   */
  public void queueCommand(String command) {
    flushPending = false;
    pendingCommands.add(command);
  }

  /**
   * Handles the http request and performs the
   * appropriate action.
   * @param request the browser request.
   * @param response the response to answer the request.
   */
  @Override
  public void handle(HttpRequest request, HttpResponse response, HttpContext context) {
    // get the location from the request
    Uri location = Uri.parse(request.getRequestLine().getUri());
    // reset response code
    responseCode = 0;
    // get the location path of the request
    String locationPath = location.getPath();
    // strip the leading slash
    if(locationPath.length() > 0 && locationPath.charAt(0) == '/') {
      locationPath = locationPath.substring(1);
    }
    // the request section
    String section = "";

    if(locationPath.length() > 2) {
      section = locationPath.substring(0, 3);
    }
    // setup the response entity
    String responseEntity = "NULL";
    // get the connecting host address
    HttpInetConnection connection = (HttpInetConnection)
            context.getAttribute(ExecutionContext.HTTP_CONNECTION);
    String intentHost = connection.getRemoteAddress().toString();
    // strip the leading slash
    if(intentHost.charAt(0) == '/') {
      intentHost = intentHost.substring(1);
    }
    // get the connecting host ip
    String host = connection.getRemoteAddress().getHostAddress();
    try {
      // set the allowed origin header
      response.setHeader("Access-Control-Allow-Origin","*");
      // handle the request section
      switch(section) {
        case "tvl":
          // handle TVLink commands
          String command;
          // get the command from the command query
          try {
            command = getQueryParam(location, "command");

          } catch(Exception e) {
            command = "";
          }
          // switch the event command
          if(command != null && command.length() > 0) {
            switch(command) {
              case "AD_CANCELLED":
                eventSink.onState(1078);
                break;

              case "PLAYING_AD":
                eventSink.onState(1069);
                break;

              case "STATUS_CHECK":
                // get the host state
                JSONObject hostState = new JSONObject();
                int stateCount = hostStates.size();

                for(int i = 0; i < stateCount; i++) {
                  // check if the host address matches
                  HostStatus h = hostStates.get(i);

                  if(h.address.equals(intentHost)) {
                    hostState = h.state;
                    break;
                  }
                }
                // get the comm version
                String verParam = getQueryParam(location, "comm_ver");

                if(verParam != null) {
                  int commVer = Integer.parseInt(verParam);
                  // create an intent to sync logic with
                  // the tvlink app
                  Intent intent = new Intent(
                          "com.brivevio.tvlink.webserver.HANDLE_EVENT");
                  intent.putExtra("event", 1042);
                  intent.putExtra("host", host);
                  intent.putExtra("comm_ver", commVer);
                  // issue event through sink
                  if(!paused) {
                    eventSink.onIntent(intent);
                  }
                  // set response
                  responseEntity = hostState.toString();
                }
                break;

              case "LICENSE_LIMIT":
                eventSink.onState(1070);
                break;

              case "CHECK_COMM":
                String pendingCommand;
                // check if flush was requested
                if(flushPending) {
                  flushPending = false;
                  pendingCommand = "FLUSH";
                }
                // check if there is a pending command to send
                else if(pendingCommands.size() > 0) {
                  // create json array
                  JSONArray array = new JSONArray();
                  int count = pendingCommands.size();
                  // fill the array with the commands
                  for(int i = 0; i < count; i++) {
                    array.put(pendingCommands.get(i));
                  }
                  // clear the queue
                  pendingCommands.clear();
                  // set the pending command
                  pendingCommand = array.toString();
                }
                // nothing to do
                else {
                  pendingCommand = "NULL";
                }
                // read the request body
                String entityString = readRequestBody(request);
                // get the data value
                String dataJson = getFormParam(entityString, "data");

                try {
                  // check if there even is data available
                  if(!dataJson.equals("NULL")) {
                    JSONArray array = new JSONArray(dataJson);
                    int length = array.length();
                    // process the json array of
                    // TVLink events
                    for(int i = 0; i < length; i++) {
                      // get the object from the array
                      JSONObject obj = array.getJSONObject(i);
                      // get the command and data
                      String eventCommand = obj.getString("command");
                      String eventData = "NULL";

                      if(obj.has("data")) {
                        eventData = obj.getString("data");
                      }
                      // dispatch the event and store result
                      String res = "NULL";

                      try {
                        res = dispatchEvent(
                                eventCommand, eventData, host);

                      } catch(NumberFormatException ignored) { }
                      // check if the result is not null and set
                      // it as the return for FLUSH and commands
                      // if those commands are NULL
                      if(!res.equals("NULL")) {
                        pendingCommand = res;
                      }
                    }
                  }

                } catch(JSONException ignored) { }
                // set the result
                responseEntity = pendingCommand;
                break;

              case "QUICK_CONNECT":
                eventSink.onMessage(998, host);
                // build available device json
                JSONObject connectJson = new JSONObject();
                connectJson.put("app", "TVL");
                connectJson.put("uuid", uuid);
                connectJson.put("model", Build.MANUFACTURER + " " + Build.MODEL);
                // return the json
                responseEntity = connectJson.toString();
                break;

              case "SEARCH_TVL":
                // build available device json
                JSONObject json = new JSONObject();
                json.put("app", "TVL");
                json.put("uuid", uuid);
                json.put("model", Build.MANUFACTURER + " " + Build.MODEL);
                json.put("type", deviceType);
                json.put("videoCount", "0");
                json.put("audioCount", "0");
                json.put("imageCount", "0");
                json.put("licensed", licensed);
                json.put("camera", cameraEnabled);

                if(hostIp != null) {
                  json.put("hostIP", hostIp);
                }
                // get the comm params
                try {
                  String commVerParam = getQueryParam(location, "comm_ver");
                  String uuidParam = getQueryParam(location, "uuid");
                  String typeParam = getQueryParam(location, "type");
                  String modelParam = getQueryParam(location, "model");

                  if(commVerParam != null && uuidParam != null && typeParam != null && modelParam != null) {
                    int commVer = Integer.parseInt(commVerParam);

                    Intent intent = new Intent(
                            "com.brivevio.tvlink.webserver.HANDLE_EVENT");
                    intent.putExtra("event", 1042);
                    intent.putExtra("host", host);
                    intent.putExtra("comm_ver", commVer);
                    intent.putExtra("uuid", uuidParam);
                    intent.putExtra("type", typeParam);
                    intent.putExtra("model", modelParam);
                    // issue event through sink
                    if(!paused) {
                      eventSink.onIntent(intent);
                    }
                    // return
                    responseEntity = json.toString();

                  } else {
                    responseEntity = "NULL";
                  }

                } catch(Exception ignored) { }

                break;
            }

          } else {
            // nothing to do
            responseCode = HttpStatus.SC_OK;
          }

          break;

        default:
          responseCode = HttpStatus.SC_OK;
          break;
      }
      // check if this was a valid request
      if(responseCode != HttpStatus.SC_NOT_FOUND) {
        // return data to active listener
        HttpEntity entity = new EntityTemplate(new StringContentProducer(responseEntity));
        response.setEntity(entity);

      } else {
        response.setStatusCode(HttpStatus.SC_NOT_FOUND);
      }

    } catch(Exception ignored) {
      response.setStatusCode(HttpStatus.SC_NOT_FOUND);
    }
  }

  /**
   * Dispatches a TVLink event to the player
   * activity.
   * @param command the TVLink event command.
   * @param data the event data.
   * @param host the TV's ip.
   * @return one of:
   *         READY - when the SYNCH event completes successfully.
   *         NULL - a result is not necessary and will be determined by
   *         the current player status.
   */
  private String dispatchEvent(String command, String data, String host) {
    String result = "NULL";

    if(command.equals("SYNCH")) {
      // create a new DeviceInfo for serialization
      NetworkUtils.DeviceInfo info = new NetworkUtils.DeviceInfo();
      // read the data JSON into the DeviceInfo
      info.apiLevel = getJsonString(data, "api_level");
      info.usbDevices = getJsonString(data, "usb");
      info.tvVersion = getJsonString(data, "version");
      info.sources = getJsonString(data, "sources");
      info.currentSource = getJsonString(data, "current_source");
      info.channelCount = Integer.parseInt(getJsonString(data, "channels"));
      info.upnp = getJsonString(data, "upnp").equalsIgnoreCase("true");
      info.bluRay = getJsonString(data, "is_bluray").equalsIgnoreCase("true");
      info.currentChannel = getJsonString(data, "current_channel");
      info.currentShow = getJsonString(data, "current_show");
      info.country = getJsonString(data, "country");
      info.volume = Integer.parseInt(getJsonString(data, "current_volume"));
      // the TV's address, under which the phone knows it
      info.reference = host;
      // set the upnp devices
      if(info.upnp) {
        info.upnpDevices = getJsonString(data, "upnp_devices");

      } else {
        info.upnpDevices = "[]";
      }
      // return a DeviceInfo as a result
      eventSink.onResult(1001, info);
      result = "READY";
      // attach the synced host
      syncedHost = host;
    }

    else if(command.equals("FORCE_SHUTDOWN")) {
      // clear host states
      resetHostStates();
      eventSink.onState(1030);
    }

    else {
      if(syncedHost != null && syncedHost.equals(host)) {
        switch(command) {
          case "UPDATE_USB_RECORDS":
            // get the new usb media
            String usb = getJsonString(data, "usb");
            eventSink.onResult(1024, usb);
            break;

          case "DLNA_ITEMS_ERROR":
            // get the error message
            String err = getJsonString(data, "error");
            eventSink.onMessage(1050, err);
            break;

          case "DLNA_STATE_CHANGE":
            // get the dlna devices
            String changeDevices = getJsonString(data, "devices");
            eventSink.onResult(1027, changeDevices);
            break;

          case "DLNA_DEVICE_LIST":
            // get the device list items
            String items = getJsonString(data, "items");
            eventSink.onResult(1017, items);
            break;

          case "DLNA_DEVICE_DIR_OUTPUT":
            eventSink.onResult(1018, data);
            break;

          case "READ_DIR_OUT":
            // send an intent to the player
            // with the read output
            Intent intent = new Intent("com.brivevio.tvlink.webserver.HANDLE_EVENT");
            intent.putExtra("event", 1002);
            intent.putExtra("path", getJsonString(data, "path"));
            intent.putExtra("data", getJsonString(data, "data"));
            eventSink.onIntent(intent);
            break;

          case "GUIDE_DATA":
            eventSink.onResult(1010, data);
            break;

          //__________________Camera Rotation

          case "CAMERA_ROTATE_ON":
            eventSink.onState(1051);
            break;

          case "CAMERA_ROTATE_OFF":
            eventSink.onState(1052);
            break;

          //__________________Video Playback

          case "VIDEO_READY":
            VideoQuery.Resolution video = new VideoQuery.Resolution();
            video.width = Integer.parseInt(getJsonString(data, "totalTime"));
            eventSink.onResult(1003, video);
            break;

          case "VIDEO_ERROR":
            eventSink.onState(1006);
            break;

          case "VIDEO_TIME":
            VideoQuery.Resolution videoTime = new VideoQuery.Resolution();
            videoTime.height = Integer.parseInt(getJsonString(data, "currentTime"));
            videoTime.width = Integer.parseInt(getJsonString(data, "totalTime"));
            eventSink.onResult(1004, videoTime);
            break;

          case "VIDEO_SKIPPED":
            eventSink.onState(1005);
            break;

          case "VIDEO_FINISHED":
            eventSink.onMessage(1007, getJsonString(data, "id"));
            break;

          case "VIDEO_BUFFERING":
            eventSink.onState(1087);
            break;

          case "VIDEO_BUFFER_FINISHED":
            eventSink.onState(1088);
            break;

          //__________________Audio Playback

          case "AUDIO_READY":
            Intent audioIntent = new Intent("com.brivevio.tvlink.webserver.HANDLE_EVENT");
            audioIntent.putExtra("event", 1012);
            audioIntent.putExtra("totalTime", getJsonString(data, "totalTime"));
            audioIntent.putExtra("index", getJsonString(data, "index"));
            audioIntent.putExtra("name", getJsonString(data, "name"));
            eventSink.onIntent(audioIntent);
            break;

          case "AUDIO_ERROR":
            eventSink.onMessage(1011, getJsonString(data, "error"));
            break;

          case "AUDIO_TIME":
            eventSink.onMessage(1013, getJsonString(data, "currentTime"));
            break;

          case "AUDIO_SKIPPED":
            eventSink.onState(1015);
            break;

          case "AUDIO_FINISHED":
            eventSink.onMessage(1091, getJsonString(data, "id"));
            break;

          case "AUDIO_BUFFERING":
            eventSink.onState(1033);
            break;

          case "SYSTEM_VOLUME":
            eventSink.onMessage(1016,
                    getJsonString(data, "volume"));
            break;

          //__________________Browser Commands

          case "BROWSER_ERROR":
            eventSink.onMessage(
                    1020, getJsonString(data, "error"));
            break;

          case "BROWSER_OPEN":
            Intent browserIntent = new Intent("com.brivevio.tvlink.webserver.HANDLE_EVENT");
            // get the scroll height
            String scrollHeight = getJsonString(data, "scroll_height");
            int scrollHeightInCss = 0;
            try {
              scrollHeightInCss = Integer.parseInt(scrollHeight);

            } catch(Exception ignored) { }

            String scrollWidth = getJsonString(data, "scroll_width");
            int scrollWidthInCss = 0;
            try {
              scrollWidthInCss = Integer.parseInt(scrollWidth);

            } catch(Exception ignored) { }
            // package data
            browserIntent.putExtra("event", 1021);
            browserIntent.putExtra("scrollHeight", scrollHeightInCss);
            browserIntent.putExtra("scrollWidth", scrollWidthInCss);
            browserIntent.putExtra("location", getJsonString(data, "location"));
            browserIntent.putExtra("history", getJsonString(data, "history"));
            browserIntent.putExtra("tabIndex", getJsonString(data, "current_tab"));
            eventSink.onIntent(browserIntent);
            break;

          case "BROWSER_INPUT_FOCUSED":
            eventSink.onMessage(1022, getJsonString(data, "data"));
            break;

          case "BROWSER_INPUT_DEFOCUSED":
            eventSink.onState(1023);
            break;

          case "BROWSER_POSITION_ELEMENT":
            eventSink.onMessage(1065, getJsonString(data, "data"));
            break;

          case "BROWSER_NOT_HTML_LINK":
            Intent linkIntent = new Intent("com.brivevio.tvlink.webserver.HANDLE_EVENT");
            linkIntent.putExtra("event", 1067);
            linkIntent.putExtra("contentType", getJsonString(data, "content_type"));
            linkIntent.putExtra("contentLength", getJsonString(data, "content_length"));
            linkIntent.putExtra("contentName", getJsonString(data, "content_name"));
            linkIntent.putExtra("location", getJsonString(data, "location"));
            eventSink.onIntent(linkIntent);
            break;

          case "BROWSER_LINK_ERROR":
            try {
              Intent errorIntent = new Intent("com.brivevio.tvlink.webserver.HANDLE_EVENT");
              errorIntent.putExtra("event", 1066);
              errorIntent.putExtra("error_code", getJsonString(data, "error_code"));
              errorIntent.putExtra("location", getJsonString(data, "location"));
              eventSink.onIntent(errorIntent);

            } catch(Exception ignored) { }

            break;

          case "BROWSER_NEW_PAGE":
            eventSink.onState(1064);
            break;

          case "BROWSER_SET_DOMAIN":
            Intent domainIntent = new Intent("com.brivevio.tvlink.webserver.HANDLE_EVENT");
            domainIntent.putExtra("event", 1068);
            domainIntent.putExtra("domain", getJsonString(data, "domain"));
            domainIntent.putExtra("secure", getJsonString(data, "secure"));
            eventSink.onIntent(domainIntent);
            break;

          case "BROWSER_UPDATE_SCROLL_BARS":
            Intent scrollBarsIntent = new Intent("com.brivevio.tvlink.webserver.HANDLE_EVENT");
            scrollBarsIntent.putExtra("event", 1077);
            scrollBarsIntent.putExtra("width", getJsonString(data, "scroll_width"));
            scrollBarsIntent.putExtra("height", getJsonString(data, "scroll_height"));
            eventSink.onIntent(scrollBarsIntent);
            break;

          //__________________YouTube Player Commands

          case "YOUTUBE_PAUSED":
            eventSink.onState(1053);
            break;

          case "YOUTUBE_RESUMED":
            eventSink.onState(1054);
            break;

          case "YOUTUBE_READY":
            eventSink.onMessage(1055,
                    getJsonString(data, "data"));
            break;

          case "YOUTUBE_BUFFERING":
            eventSink.onState(1056);
            break;

          case "YOUTUBE_PLAYING":
            eventSink.onState(1057);
            break;

          case "YOUTUBE_FINISHED":
            eventSink.onMessage(1058,
                    getJsonString(data, "id"));
            break;

          case "YOUTUBE_CURRENT_TIME":
            eventSink.onMessage(1059,
                    getJsonString(data, "time"));
            break;

          case "YOUTUBE_PLAYER_ERROR":
            eventSink.onMessage(1060,
                    getJsonString(data, "error"));
            break;

          case "YOUTUBE_QUALITIES":
            eventSink.onMessage(1063, getJsonString(data, "data"));
            break;

          //__________________Remote Commands

          case "REMOTE_PLAY_PRESS":
            eventSink.onState(1034);
            break;

          case "REMOTE_PAUSE_PRESS":
            eventSink.onState(1035);
            break;

          case "REMOTE_VOLUME_CHANGE":
            eventSink.onMessage(1037, getJsonString(data, "volume"));
            break;

          case "REMOTE_STOP_PRESS":
            eventSink.onState(1036);
            break;

          case "REMOTE_CHANNEL_CHANGE":
            try {
              JSONObject hmiJson = new JSONObject(
                      getJsonString(data, "current"));

              Intent hmiIntent = new Intent("com.brivevio.tvlink.webserver.HANDLE_EVENT");
              hmiIntent.putExtra("event", 1038);
              hmiIntent.putExtra("major", hmiJson.getString("maj"));
              hmiIntent.putExtra("minor", hmiJson.getString("min"));
              eventSink.onIntent(hmiIntent);

            } catch(JSONException ignored) { }

            break;

          //__________________Schedule Update

          case "SCHEDULE_ITEM_SET":
            Intent scheduleIntent = new Intent("com.brivevio.tvlink.webserver.HANDLE_EVENT");
            scheduleIntent.putExtra("event", 1039);
            scheduleIntent.putExtra("show", getJsonString(data, "show"));
            scheduleIntent.putExtra("schedule", getJsonString(data, "schedule"));
            eventSink.onIntent(scheduleIntent);
            break;

          //__________________Slideshow Commands

          case "SLIDESHOW_NEW_INDEX":
            eventSink.onMessage(1043,
                    getJsonString(data, "param"));
            break;

          case "SLIDESHOW_SPEED_CHANGE":
            eventSink.onMessage(1044,
                    getJsonString(data, "param"));
            break;

          case "SLIDESHOW_STOPPED":
            eventSink.onState(1045);
            break;

          case "SLIDESHOW_PAUSED":
            eventSink.onState(1046);
            break;

          case "SLIDESHOW_RESUMED":
            eventSink.onState(1047);
            break;

          case "SLIDESHOW_TRANSITION_LIST":
            eventSink.onMessage(1048,
                    getJsonString(data, "effects"));
            break;

          case "SLIDESHOW_READY":
            eventSink.onState(1049);
            break;

          //__________________Vimeo

          case "VIMEO_PAUSED":
            eventSink.onState(1079);
            break;

          case "VIMEO_RESUMED":
            eventSink.onState(1080);
            break;

          case "VIMEO_READY":
            eventSink.onMessage(1081,
                    getJsonString(data, "data"));
            break;

          case "VIMEO_BUFFERING":
            eventSink.onState(1082);
            break;

          case "VIMEO_PLAYING":
            eventSink.onState(1083);
            break;

          case "VIMEO_FINISHED":
            eventSink.onMessage(1084,
                    getJsonString(data, "id"));
            break;

          case "VIMEO_CURRENT_TIME":
            eventSink.onMessage(1085,
                    getJsonString(data, "time"));
            break;

          case "VIMEO_PLAYER_ERROR":
            eventSink.onMessage(1086,
                    getJsonString(data, "error"));
            break;

          //__________________Source

          case "SOURCE_CHANGED":
            eventSink.onMessage(1061,
                    getJsonString(data, "source"));
            break;

          case "SOURCE_SET_ERROR":
            eventSink.onState(1062);
            break;

          //__________________Maps Commands

          case "MAPS_STREET_VIEW_OPEN":
            eventSink.onState(1072);
            break;

          case "MAPS_STREET_VIEW_ERROR":
            eventSink.onState(1073);
            break;

          case "MAPS_OPEN":
            eventSink.onState(1071);
            break;

          case "MAPS_SEARCH_ERROR":
            eventSink.onState(1074);
            break;

          case "MAPS_SEARCH_EMPTY":
            eventSink.onState(1075);
            break;

          case "MAPS_SEARCH_RESULT":
            Intent webIntent = new Intent("com.brivevio.tvlink.webserver.HANDLE_EVENT");
            webIntent.putExtra("event", 1076);
            webIntent.putExtra("data", getJsonString(data, "results"));
            eventSink.onIntent(webIntent);
            break;

          case "MEDIA_KILLED":
            eventSink.onState(1019);
            break;

          case "GET_VIDEO_GALLERY":
          default:
            break;
        }
        // set the result
        result = "NULL";

      } else {
        // this host is not synced
        responseCode = HttpStatus.SC_OK;
      }
    }

    return result;
  }

  /**
   * Reads the whole stream and returns its
   * contents as a String.
   * @param stream the stream to read.
   * @return the stream contents.
   */
  private static String readStream(InputStream stream) {
    String s = "";

    try {
      Scanner scanner = new Scanner(stream, "UTF-8");
      scanner.useDelimiter("\\A");

      if(scanner.hasNext()) {
        s = scanner.next();
      }

      scanner.close();

    } catch(NoSuchElementException ignored) { }

    return s;
  }

  /**
   * Reads the entity from an http request body.
   * @param request the http request.
   * @return the body string.
   */
  private String readRequestBody(HttpRequest request) {
    String entityString = null;
    // initialize the entity
    HttpEntity entity = null;

    // get the enclosing entity if available
    if(request instanceof HttpEntityEnclosingRequest) {
      HttpEntityEnclosingRequest entityRequest =
              (HttpEntityEnclosingRequest) request;
      entity = entityRequest.getEntity();
    }
    // check if the entity was null or valid
    if(entity != null) {
      try {
        // create a string from the entity content
        entityString = readStream(entity.getContent());

      } catch(Exception ignored) { }
    }

    return entityString;
  }

  /**
   * Parses the provided body string as a form post
   * and returns the requested param value.
   * @param entityBody the entity body string.
   * @param name the param to return.
   * @return the param value or "" if not found.
   */
  private String getFormParam(String entityBody, String name) {
    if(entityBody == null) {
      return "";
    }
    // check the entity string for url encoded params
    if(entityBody.contains("&")) {
      // check the data query
      String[] params = TextUtils.split(entityBody, "&");
      int length = params.length;
      // process the params array
      for(int i = 0; i < length; i++) {
        // split the parameter query
        String[] paramString = params[i].split("=");
        // check if the requested param was found
        if(paramString.length > 1 && paramString[0].equals(name)) {
          // decode the value
          try {
            return URLDecoder.decode(paramString[1], "UTF-8");

          } catch(Exception ignored) { }
        }
      }

    } else {
      String[] paramString = entityBody.split("=");
      // check if the requested param was found
      if(paramString.length > 1 && paramString[0].equals(name)) {
        // return the value of the requested param
        try {
          return URLDecoder.decode(paramString[1], "UTF-8");

        } catch(Exception ignored) { }
      }
    }

    return "";
  }

  /**
   * Returns the specified value from the JSON string.
   * @param jsonString the json String.
   * @param name the name of the requested value.
   * @return the value or "" if not found.
   */
  private String getJsonString(String jsonString, String name) {
    String result = "";

    try {
      JSONObject json = new JSONObject(jsonString);

      if(json.has(name)) {
        result = json.getString(name);
      }

    } catch(JSONException ignored) { }

    return result;
  }

  /**
   * Returns the specified query parameter.
   * @param location the GET URL to parse.
   * @param name the name of the param to get.
   * @return the param value or null if unavailable.
   */
  private String getQueryParam(Uri location, String name) {
    // get the requested param from the location
    String param = location.getQueryParameter(name);
    // check for spaces, replace the '+'
    // with a space for Android < 4.0
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && param != null) {
      param = param.replace('+',' ');
    }
    // check the value and decode the string
    if(param != null) {
      try {
        param = URLDecoder.decode(param, "UTF-8");
        return param;

      } catch(Exception ignored) { }
    }

    return null;
  }
}
