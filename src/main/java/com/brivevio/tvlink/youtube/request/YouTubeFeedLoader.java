package com.brivevio.tvlink.youtube.request;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;

import com.brivevio.tvlink.base.AppSectionsState;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.api.LocaleCodes;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds YouTube Data API v3 URLs for feed pages and for writes to subscriptions, comments,
 * playlists and ratings. It runs them on a background executor and posts the results back through
 * a Handler.
 */
public class YouTubeFeedLoader {

    private final RequestListener listener;
    private final FeedCallback callback;
    private final String accessToken;
    private final Context context;

    /**
     * This is kept as a string because it is appended straight into request URLs.
     */
    private String maxResults = "20";

    private ChannelJsonCodec.FeedPage feedResult;
    private ChannelJsonCodec.ApiResponse response;
    private boolean started = false;

    /**
     * Without a callback, a feed result is loaded but nobody is told.
     */
    public YouTubeFeedLoader(Context context, String accessToken) {

        this.context = context;
        this.accessToken = accessToken;
        this.callback = null;
        this.listener = null;

    }

    public YouTubeFeedLoader(Context context, String accessToken, FeedCallback callback) {

        this.context = context;
        this.callback = callback;
        this.listener = null;
        this.accessToken = accessToken;

    }

    /**
     * This constructor is for write requests; their outcome goes to the RequestListener through
     * notifyResult.
     */
    public YouTubeFeedLoader(Context context, String accessToken, RequestListener callback) {

        this.context = context;
        this.listener = callback;
        this.callback = null;
        this.accessToken = accessToken;

    }

    public void setMaxResults(int maxResults) {

        // Values from 1 to 50 are used as given; anything else becomes "20". For example, 35 gives
        // "35", and both 0 and 51 give "20".
        this.maxResults = maxResults > 0 && maxResults <= 50 ? Integer.toString(maxResults) : "20";

    }

    public void fetchFeed(byte requestType, String pageToken, ChannelJsonCodec.FeedPage nextPage,
                          boolean ignoreReceiver, ChannelJsonCodec.FavouriteIds source, Handler handler,
                          ExecutorService executor) {

        this.fetchFeed(requestType, pageToken, nextPage, ignoreReceiver, source, null, handler, executor);

    }

    public void fetchFeed(byte requestType, String pageToken, ChannelJsonCodec.FeedPage nextPage,
                          boolean ignoreReceiver, ChannelJsonCodec.FavouriteIds source, String playlistId,
                          Handler handler, ExecutorService executor) {

        // setup the request parameter
        this.response = new ChannelJsonCodec.ApiResponse();
        this.response.hasPageToken = false;

        // All three values are needed to continue a feed. A token without the previous page starts
        // from the first page, and feedResult keeps whatever an earlier call left there.
        if (pageToken != null && pageToken.length() > 0 && nextPage != null) {

            // continue from the given page, the previous page is kept for the next results
            this.feedResult = nextPage;
            this.response.pageToken = pageToken;
            this.response.hasPageToken = true;

        } // end page token check

        // requestType and feedType use different numbering: 0 stays 0, 2 becomes 1, 3 becomes 2, 1
        // becomes 3, and 4 stays 4. Other values leave feedType as the new ApiResponse set it.
        if (requestType == 0) {

            this.response.feedType = 0;

        } else if (requestType == 2) {

            this.response.feedType = 1;

        } else if (requestType == 3) {

            this.response.feedType = 2;

        } else if (requestType == 1) {

            this.response.feedType = 3;

        } else if (requestType == 4) {

            this.response.feedType = 4;
            // playlistId is copied only for type 4, and it is null when the overload without a
            // playlist id is used.
            this.response.playlistId = playlistId;

        } // end request type check

        final Configuration config = context.getResources().getConfiguration();

        this.response.regionCode = LocaleCodes.toSupportedRegion(config.locale.getCountry());

        this.response.language = LocaleCodes.toSupportedLanguage(config.locale.getLanguage());

        // A region that is empty or longer than two characters falls back to "US".
        if (this.response.regionCode.equals("") || this.response.regionCode.length() > 2) {

            this.response.regionCode = "US";

        } // end loc2 check

        // started ready to create the task
        this.started = true;

        // check if we requested auto start
        if (ignoreReceiver == false) {

            // With ignoreReceiver set, only the request is prepared and started is set. No task
            // runs, and source is not attached; the caller gets a task later through createTask.
            this.response.favouriteIds = source;

            // start the load
            HqcpCallbacks.YoutubeCallback ytCompletion = new HqcpCallbacks.YoutubeCallback() {

                // FeedTask reports a failed page through onLoadFailed, so this callback maps that
                // call to FeedCallback.onFailure.
                @Override
                public void onYoutubeLoaded(ChannelJsonCodec.FeedPage results) {

                    // return to the handler
                    if (callback != null) {

                        callback.onSuccess(results);

                    }

                }

                @Override
                public void onLoadFailed() {

                    if (callback != null) {

                        callback.onFailure();

                    }

                }

            };

            // A Handler made here is bound to the calling thread's Looper, so without a supplied
            // handler this must be called from a thread that has one.
            Handler sourceHandler = (handler != null) ? handler : new Handler();

            final FeedTask task = new FeedTask(context, sourceHandler, response, nextPage, ytCompletion, maxResults, source, this.accessToken);

            // determine if we are running on the supplied executor or default
            if (executor != null) {

                executor.execute(task);

            } else {

                // When no executor is supplied, each call gets its own new single-thread executor.
                final ExecutorService service = Executors.newSingleThreadExecutor();
                service.execute(task);
                service.shutdown();

            } // end executor check

        } // end autoStart check

    }

    /**
     * This is null until fetchFeed has run, then holds the request it prepared.
     */
    public ChannelJsonCodec.ApiResponse getResponse() {

        return this.response;

    }

    /**
     * The public entry never keeps the parsed query on the page.
     */
    public static ChannelJsonCodec.FeedPage requestFeed(Context context, ChannelJsonCodec.ApiResponse requestObject,
                                                        ChannelJsonCodec.FeedPage previousFeed, String maxResults,
                                                        ChannelJsonCodec.FavouriteIds source, String accessToken) {

        return YouTubeFeedLoader.requestFeed(context, requestObject, previousFeed, maxResults, source, false, accessToken);

    }

    private static ChannelJsonCodec.FeedPage requestFeed(Context context, ChannelJsonCodec.ApiResponse requestObject,
                                                         ChannelJsonCodec.FeedPage previousFeed, String maxResults,
                                                         ChannelJsonCodec.FavouriteIds source, boolean keepQuery, String accessToken) {

        // perform some basic assembly of a maybe usable url
        final String youtubeKey = AppSectionsState.getApiKey();

        // format loc2 and check for null etc.
        requestObject.regionCode = LocaleCodes.toSupportedRegion(requestObject.regionCode);

        // format language and check for null etc.
        requestObject.language = LocaleCodes.toSupportedLanguage(requestObject.language);

        // build url format
        String requestUrl = "";
        // The page token is added only when fetchFeed took the continuation branch.
        final String pageToken = (requestObject.hasPageToken) ? "&pageToken=" + requestObject.pageToken : "";
        // The key, region and language parameters are appended last to every feed URL.
        final String navString = "&key=" + youtubeKey + "&regionCode=" + requestObject.regionCode + "&hl=" + requestObject.language;

        boolean playlistFeed = false;

        // Any feedType outside 0 to 4 leaves requestUrl empty.
        if (requestObject.feedType == 0) {

            // build the request
            requestUrl = AppSectionsState.getApiBase() + "/youtube/v3/activities?part=id,snippet,contentDetails&home=true&maxResults=" + maxResults +
                    "&fields=nextPageToken,items(id,snippet(channelId,title,description,thumbnails,channelTitle,type,groupId),contentDetails)" + pageToken + navString;

        } else if (requestObject.feedType == 2) {

            // build the request
            requestUrl = AppSectionsState.getApiBase() + "/youtube/v3/playlists?part=id,snippet,status,contentDetails&mine=true&maxResults=" + maxResults +
                    "&fields=nextPageToken,items(id,snippet(publishedAt,title,description,thumbnails),status,contentDetails)" + pageToken + navString;

        } else if (requestObject.feedType == 1) {

            // build the request
            requestUrl = AppSectionsState.getApiBase() + "/youtube/v3/subscriptions?part=id,snippet,contentDetails&mine=true&maxResults=" + maxResults +
                    "&fields=nextPageToken,items(id,snippet(channelId,title,resourceId,thumbnails),contentDetails(totalItemCount))" + pageToken + navString;

        } else if (requestObject.feedType == 3) {

            // build the request
            requestUrl = AppSectionsState.getApiBase() + "/youtube/v3/subscriptions?part=id,snippet&mine=true&maxResults=" + maxResults +
                    "&fields=nextPageToken,items(id,snippet(resourceId))" + pageToken + navString;

        } else if (requestObject.feedType == 4) {

            // playlist feed is being loaded, its videos need a second request for their details
            playlistFeed = true;
            final String playlistId = requestObject.playlistId;
            requestUrl = AppSectionsState.getApiBase() + "/youtube/v3/playlistItems?part=id,snippet,status&playlistId=" + playlistId + "&maxResults=" + maxResults +
                    "&fields=nextPageToken,items(id,snippet(publishedAt,channelId,title,description,thumbnails,resourceId),status)" + pageToken + navString;

        } // end home check

        // do the load from this url
        ChannelJsonCodec.ApiResponse response = ChannelJsonCodec.execute(requestUrl, requestObject, accessToken);

        // A fresh page is made up front so every failure path returns a page with failed set
        // instead of null.
        ChannelJsonCodec.FeedPage feedResult = new ChannelJsonCodec.FeedPage();

        int responseCode = 0;

        if (response != null) {

            responseCode = response.responseCode;

            // A 401 gets exactly one token refresh and one retry. Without a context there is
            // nothing to refresh with, so the 401 stands.
            if (responseCode == 401 && context != null) {

                // oauth token has expired so first try to get a new one if we can
                PreferenceStore store = new PreferenceStore(context);
                String userId = store.getString("current_user_email", null);

                if (userId != null && userId.length() > 0) {

                    // try to authorize again
                    try {

                        // GoogleAuthUtil.getToken blocks, so this path must run on a background
                        // thread, as it does inside FeedTask.
                        final String token = GoogleAuthUtil.getToken(context, userId,
                                "oauth2:https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/plus.login");

                        if (token != null && token.length() > 0) {

                            // update access token everywhere then call again to get a new response
                            ((ExtendedApp) context.getApplicationContext()).setYouTubeToken(token);

                            response = ChannelJsonCodec.execute(requestUrl, requestObject, token);

                            // A null retry response becomes code 0, which falls outside 2xx and
                            // marks the page failed.
                            responseCode = (response != null) ? response.responseCode : 0;

                        } // end token check

                    } catch (Exception e) {

                        // fail gracefully here

                    }

                } // end userId check

            } // end responseCode == 401 check

            // Any code from 200 to 299 counts as success.
            if (responseCode > 199 && responseCode < 300) {

                final ChannelJsonCodec.FeedQuery q = ChannelJsonCodec.parseFeedQuery(response);

                if (keepQuery) {

                    feedResult.query = q;

                } // end query check

                if (requestObject.feedType == 0) {

                    // The previous page's activities are passed along, so the parsed page holds
                    // them followed by the new ones.
                    feedResult = ChannelJsonCodec.parseActivities(context, q, (previousFeed != null) ? previousFeed.activities : null, (byte)0);

                } else if (requestObject.feedType == 2) {

                    feedResult = ChannelJsonCodec.parsePlaylists(q, previousFeed, (source != null) ? source.playlistIds : null, true);

                } else if (requestObject.feedType == 1) {

                    feedResult = ChannelJsonCodec.parseSubscriptions(context, previousFeed, q);

                } else if (requestObject.feedType == 3) {

                    feedResult = ChannelJsonCodec.parseSubscriptions(context, previousFeed, q);

                } else if (requestObject.feedType == 4) {

                    feedResult = ChannelJsonCodec.parsePlaylistItems(q, previousFeed, (source != null) ? source.videoIds : null, requestObject.playlistId);

                } // end channelFeed check

                // Only playlist item pages ask for a second request. FeedTask reads this flag to
                // fetch the durations and statistics of their videos.
                feedResult.needsVideoDetails = playlistFeed;

            } else {

                // load the failed scenario
                feedResult.failed = true;

            } //end error code check

        } else {

            // load the failed scenario
            feedResult.failed = true;

        } // end response check

        return feedResult;

    }

    /**
     * The same array is updated in place and returned. JSON items whose id matches no video are
     * ignored.
     */
    private static ChannelJsonCodec.VideoItem[] mergeVideoDetails(Context context, ChannelJsonCodec.VideoItem[] videos, JSONArray jsonArray) {

        final int N = jsonArray.length();
        final int videoCount = videos.length;

        // look for every video id we have and populate it
        for (int i = 0; i < N; i++) {

            try {

                // get the next json object
                JSONObject obj = jsonArray.getJSONObject(i);

                // get the video id
                String videoId = null;

                if (obj.has("id")) {

                    videoId = obj.getString("id");

                }

                if (videoId != null) {

                    // look for the matching video in the list, it may not be there anymore
                    int videoIndex = -1;

                    // look for the videoId so we can set the data inside the VideoItem object
                    for (int k = 0; k < videoCount; k++) {

                        // check for this videoId in the content store
                        if (videos[k].videoId != null && videos[k].videoId.equals(videoId)) {

                            // The scan does not stop at the first match, so with duplicate ids in
                            // videos only the last matching entry receives the details.
                            videoIndex = k;

                        } // end videoId check

                    } // end video list inner for loop

                    // only waste processing if we had a video
                    if (videoIndex >= 0) {

                        // check for contentDetails
                        JSONObject contentDetailsObj = null;

                        if (obj.has("contentDetails")) {

                            contentDetailsObj = obj.getJSONObject("contentDetails");

                        }

                        // make sure we have a valid object
                        if (contentDetailsObj != null) {

                            // A missing duration is stored as an empty string.
                            videos[videoIndex].duration = (contentDetailsObj.has("duration")) ? ChannelJsonCodec.formatDuration(contentDetailsObj.getString("duration")) : "";

                        } // end contentDetailsObj null check

                        // check for statistics
                        JSONObject statisticsObj = null;

                        if (obj.has("statistics")) {

                            statisticsObj = obj.getJSONObject("statistics");

                        }

                        // make sure we have a valid object
                        if (statisticsObj != null) {

                            // Only the view count is formatted for display; like and dislike
                            // counts are stored as the raw strings.
                            videos[videoIndex].viewCount = (statisticsObj.has("viewCount")) ? JsonMapper.formatCount(context, statisticsObj.getString("viewCount"), (byte)1) : "";
                            videos[videoIndex].likeCount = (statisticsObj.has("likeCount")) ? statisticsObj.getString("likeCount") : "";
                            videos[videoIndex].dislikeCount = (statisticsObj.has("dislikeCount")) ? statisticsObj.getString("dislikeCount") : "";

                        } // end statisticsObj null check

                        // set isLoaded
                        videos[videoIndex].hasDetails = true;

                    } // end videoId check

                } // end videoId null check

            } catch (JSONException jError) {

                // look away for now
                break;

            } // end try/catch

        } // end json loop

        return videos;

    }

    public static void submitComment(Context context, ExtendedApp app, JsonMapper.ListState state, RequestListener listener) {

        if (state != null && context != null) {

            // A new thread needs the channel's id and a reply needs the parent comment's id; both
            // need text. Anything else is reported as a failure.
            if (((state.secondaryFlag && state.secondaryItem != null && state.secondaryItem.channelId != null) ||
                    (!state.secondaryFlag && state.comment != null && state.comment.commentId != null)) && state.text != null) {

                // -10 marks that no request was chosen. For an edit without a comment id it stays
                // so, and no request is sent and no listener call is made.
                byte requestType = -10;
                String jsonString = null;

                if (state.primaryFlag) {

                    if (state.comment != null && state.comment.commentId != null) {

                        // update an existing comment thread or comment
                        requestType = (byte) ((state.secondaryFlag) ? 8 : 10);

                        // formulate the json data for this request
                        jsonString = (state.secondaryFlag) ? buildCommentThreadJson(state.comment.commentId, state.secondaryItem.channelId, ((state.primaryItem != null) ? state.primaryItem.videoId : null), state.text) : buildCommentJson(state.comment.commentId, state.comment.commentId, state.text);

                    } // end state.comment null check

                } else {

                    // post a new comment thread or reply
                    requestType = (byte) ((state.secondaryFlag) ? 7 : 9);

                    // formulate the json data for this request
                    jsonString = (state.secondaryFlag) ? buildCommentThreadJson(null, state.secondaryItem.channelId, ((state.primaryItem != null) ? state.primaryItem.videoId : null), state.text) : buildCommentJson(null, state.comment.commentId, state.text);

                } // end edit check

                if (jsonString != null && requestType >= 0) {

                    // setup the loader and call load, this will call our callback if one was supplied.
                    YouTubeFeedLoader loader = new YouTubeFeedLoader(context, app.getYouTubeToken(), listener);
                    // autoStart is true, so createRequest sends the request itself and reports
                    // through notifyResult to this listener; it returns null.
                    loader.createRequest(requestType, jsonString, null, null, true);

                } // end requestType check

            } else {

                // invalid state
                if (listener != null) {

                    listener.onFailure();

                }

            } // end state null

        } else {

            if (listener != null) {

                listener.onFailure();

            }

        } // end state null

    }

    /**
     * Returns null when the playlist id or video id is missing, or when building fails. An item id
     * is included only when one is given.
     */
    public static String buildAddToPlaylistJson(String itemId, String listId, String videoId) {

        String jsonString = null;

        if (listId != null && videoId != null) {

            // youtube playlist item resource
            final JSONObject resource = new JSONObject();

            try {

                // write the top level playlist item element
                resource.put("kind", "youtube#playlistItem");

                // put the item id if one was supplied
                if (itemId != null) {

                    resource.put("id", itemId);

                } // end itemId null check

                // write a basic snippet
                final JSONObject snippet = new JSONObject();

                snippet.put("playlistId", listId);

                // write the video resource
                final JSONObject resourceId = new JSONObject();
                resourceId.put("kind", "youtube#video");
                resourceId.put("videoId", videoId);

                snippet.put("resourceId", resourceId);

                // put the snippet onto the resource
                resource.put("snippet", snippet);

                // convert to string
                jsonString = resource.toString();

            } catch (Exception e) {

                // catching ensures caller gets null jsonString
                jsonString = null;

            }

        } // end listId & videoId null check

        return jsonString;

    }

    /**
     * A title is required, otherwise null is returned. Privacy 0 leaves status out; 1 is public, 2
     * is private and 3 is unlisted, and any other value is also left out.
     */
    public static String buildPlaylistJson(String playlistId, String title, String description, byte privacyStatus) {

        String jsonString = null;

        if (title != null && title.length() > 0) {

            // youtube playlist resource
            final JSONObject resource = new JSONObject();

            try {

                // write the top level playlist element
                resource.put("kind", "youtube#playlist");

                // put the playlist id if one was supplied
                if (playlistId != null && playlistId.length() > 0) {

                    resource.put("id", playlistId);

                } // end playlistId null check

                // write a basic snippet
                final JSONObject snippet = new JSONObject();

                snippet.put("title", title);

                // handle the description if one was supplied
                if (description != null && description.length() > 0) {

                    snippet.put("description", description);

                } // end description null check

                // handle the state if one was supplied
                if (privacyStatus != 0) {

                    String privacyStr = null;

                    if (privacyStatus == 2) {

                        privacyStr = "private";

                    } else if (privacyStatus == 1) {

                        privacyStr = "public";

                    } else if (privacyStatus == 3) {

                        privacyStr = "unlisted";

                    } // end privacyStatus check

                    if (privacyStr != null) {

                        // put the status onto the resource, beside the snippet
                        final JSONObject status = new JSONObject();
                        status.put("privacyStatus", privacyStr);

                        resource.put("status", status);

                    } // end string null

                } // end state check

                // put the snippet onto the resource
                resource.put("snippet", snippet);

                // convert to string
                jsonString = resource.toString();

            } catch (JSONException e) {

                // catching ensures caller gets null jsonString
                jsonString = null;

            }

        } // end title null check

        return jsonString;

    }

    /**
     * Returns null without a channel id or text. A JSON error keeps what was already written and
     * still returns its string.
     */
    private static String buildCommentThreadJson(String commentId, String channelId, String videoId, String text) {

        String jsonString = null;

        if (channelId != null && text != null) {

            // youtube comment thread resource
            final JSONObject resource = new JSONObject();

            // the snippet object, this will be added to the resource
            JSONObject snippet;

            // the topLevelComment object, this will be added to @snippet
            JSONObject tlObject;

            // this is a snippet object that will be added to @tlObject
            JSONObject tlSnippet;

            try {

                // write the top level comment thread element
                resource.put("kind", "youtube#commentThread");

                // write the @commentId if one was supplied
                if (commentId != null && commentId.length() > 0) {

                    resource.put("id", commentId);

                } // end commentId check

                // write a basic snippet
                snippet = new JSONObject();

                // write the comment thread snippet
                if (channelId.length() > 0) {

                    // An empty channel id is left out of the snippet.
                    snippet.put("channelId", channelId);

                } // end channelId length

                if (videoId != null && videoId.length() > 0) {

                    snippet.put("videoId", videoId);

                } // end videoId null check

                // build the topLevelComment
                tlObject = new JSONObject();
                tlObject.put("kind", "youtube#comment");

                // build the textOriginal snippet
                tlSnippet = new JSONObject();
                tlSnippet.put("textOriginal", text);

                // add the snippet object to this object
                tlObject.put("snippet", tlSnippet);

                // put the topLevelComment object on the snippet
                snippet.put("topLevelComment", tlObject);

                // put the snippet onto the resource
                resource.put("snippet", snippet);

            } catch (JSONException e) {

                // keep whatever was written so far

            }

            // convert to string
            jsonString = resource.toString();

        } // end channel and text null check

        return jsonString;

    }

    /**
     * Returns null without a parent id or text; a comment id is included only for edits.
     */
    private static String buildCommentJson(String commentId, String parentId, String text) {

        String jsonString = null;

        if (parentId != null && text != null) {

            // youtube comment resource
            final JSONObject resource = new JSONObject();

            // the snippet object, this will be added to the resource
            JSONObject snippet;

            try {

                // write the top level comment element
                resource.put("kind", "youtube#comment");

                // write the @commentId if one was supplied
                if (commentId != null && commentId.length() > 0) {

                    resource.put("id", commentId);

                } // end commentId check

                // write a basic snippet
                snippet = new JSONObject();

                // set the parentId
                snippet.put("parentId", parentId);

                // set the comment text
                snippet.put("textOriginal", text);

                // put the snippet onto the resource
                resource.put("snippet", snippet);

            } catch (JSONException e) {

                // keep whatever was written so far

            }

            // convert to string
            jsonString = resource.toString();

        } // end parent and text null check

        return jsonString;

    }

    /**
     * Returns null for a null channel id; otherwise it builds the body of a subscription insert
     * for that channel.
     */
    public static String buildSubscriptionJson(String channelId) {

        String jsonString = null;

        if (channelId != null) {

            // youtube resource object, this is what we will add new subscriptions to
            final JSONObject resource = new JSONObject();

            // this is the parent object for subscriptions.insert
            final JSONObject snippet = new JSONObject();

            // this is a snippet object that will be added to @snippet
            final JSONObject rSnippet = new JSONObject();

            try {

                // put the kind and channelId parameters directly onto the resourceId snippet
                rSnippet.put("kind", "youtube#channel");
                rSnippet.put("channelId", channelId);

                // set it as its own object on snippet
                snippet.put("resourceId", rSnippet);

                // put the snippet onto the resource
                resource.put("snippet", snippet);

            } catch (JSONException e) {

                // keep whatever was written so far

            }

            // convert entire resource to a string
            jsonString = resource.toString();

        } // end @channelId null check

        return jsonString;

    }

    private static JsonMapper.Comment parseCommentThread(String jsonString) {

        JsonMapper.Comment output = null;

        // only a thread with a parsed top level comment is returned
        boolean complete = false;

        if (jsonString != null) {

            JSONObject rootJson;

            // parse the raw json response
            try {

                // skip anything written before the json
                if (jsonString.indexOf("{") > 0 && jsonString.contains("null{")) {

                    boolean finished = false;

                    while (finished == false) {

                        if (jsonString.length() > 0) {

                            if (!(jsonString.substring(0, 1)).equals("{")) {

                                jsonString = jsonString.substring(1);

                            } else {

                                // finished
                                finished = true;

                            }

                            // check for bad
                            if (jsonString.length() == 0) {

                                // done, didn't find json
                                finished = true;

                            } // end badstring

                        } else {

                            // done, didn't find json
                            finished = true;

                        } // end if(jsonString.length() > 0)

                    } // end while

                } // end if(jsonString.indexOf("{") > 0 && jsonString.contains("null{"))

                // get the root object
                rootJson = new JSONObject(jsonString);

                if (rootJson.has("kind") && rootJson.has("id")) {

                    // make sure the kind is this is what we think...
                    String kind = rootJson.getString("kind");

                    if (kind.equals("youtube#commentThread")) {

                        // this is a new object as the outcome of this request
                        output = new JsonMapper.Comment();

                        // the comment thread id
                        output.parentId = rootJson.getString("id");

                        // Pull the snippet object first
                        JSONObject snippet = null;

                        if (rootJson.has("snippet")) {

                            snippet = rootJson.getJSONObject("snippet");

                        } // end objects kind

                        // make sure we have a snippet
                        if (snippet != null) {

                            output.channelId = (snippet.has("channelId")) ? snippet.getString("channelId") : null;
                            output.videoId = (snippet.has("videoId")) ? snippet.getString("videoId") : null;

                            // canReply is false when the field is missing.
                            output.canReply = (snippet.has("canReply") && snippet.getBoolean("canReply")) ? true : false;

                            output.replyCount = (snippet.has("replyCount")) ? snippet.getString("replyCount") : null;

                            // get the top level reply
                            JSONObject top = null;

                            if (snippet.has("topLevelComment")) {

                                top = snippet.getJSONObject("topLevelComment");

                            } // end topLevelComment check

                            if (top != null) {

                                if (top.has("kind") && top.has("id")) {

                                    // make sure the kind is this is what we think...
                                    kind = top.getString("kind");

                                    if (top.has("snippet") && kind.equals("youtube#comment")) {

                                        // the id of the top level comment
                                        output.commentId = (top.has("id")) ? top.getString("id") : null;

                                        // Pull the snippet object first
                                        JSONObject topSnippet;
                                        topSnippet = top.getJSONObject("snippet");

                                        // make sure we have a topSnippet
                                        if (topSnippet != null) {

                                            // The top-level comment's channelId and videoId
                                            // overwrite the values read from the thread snippet,
                                            // and are set to null when missing there.
                                            output.channelId = (topSnippet.has("channelId")) ? topSnippet.getString("channelId") : null;
                                            output.videoId = (topSnippet.has("videoId")) ? topSnippet.getString("videoId") : null;

                                            // the author's display name
                                            output.authorName = (topSnippet.has("authorDisplayName")) ? topSnippet.getString("authorDisplayName") : null;

                                            // THE URL to the channel thumb for the author of this comment
                                            output.authorProfileUrl = (topSnippet.has("authorProfileImageUrl")) ? topSnippet.getString("authorProfileImageUrl") : null;

                                            // the number of likes
                                            output.likeCount = (topSnippet.has("likeCount")) ? topSnippet.getString("likeCount") : null;

                                            // THE UNFORMATTED COMMENT TEXT, this can be used by an editor
                                            output.commentBody = (topSnippet.has("textOriginal")) ? topSnippet.getString("textOriginal") : null;

                                            // the timestamp of the comment
                                            output.timestamp = ChannelJsonCodec.parseTimestamp(topSnippet);

                                            complete = true;

                                        }  // end topSnippet null check

                                    } // end == "youtube#comment"

                                } // end kind and id check

                            }  // end top null check

                        } // end snippet null check

                    } // end objects kind

                } // end kind and id check

            } catch (Exception e) {

                // destroy the unformatted object, it's not valid
                output = null;

            } // end try/catch

        } // end incoming json null check

        // A thread is returned only when its top-level comment snippet was read; a thread object
        // without one yields null even though output was built.
        return (complete) ? output : null;

    }

    private static JsonMapper.Comment parseComment(String jsonString) {

        JsonMapper.Comment output = null;

        if (jsonString != null) {

            JSONObject rootJson;

            // parse the raw json response
            try {

                // get the root object
                rootJson = new JSONObject(jsonString);

                // The id and snippet are both required before anything is read.
                if (rootJson.has("kind") && rootJson.has("id") && rootJson.has("snippet")) {

                    // make sure the kind is this is what we think...
                    String kind = rootJson.getString("kind");

                    if (kind.equals("youtube#comment")) {

                        // this is a new object as the outcome of this request
                        output = new JsonMapper.Comment();

                        // THIS IS THE comment ID
                        output.commentId = (rootJson.has("id")) ? rootJson.getString("id") : null;

                        // Pull the snippet object first
                        final JSONObject snippet;
                        snippet = rootJson.getJSONObject("snippet");

                        // make sure we have a snippet
                        if (snippet != null) {

                            output.channelId = (snippet.has("channelId")) ? snippet.getString("channelId") : null;
                            output.videoId = (snippet.has("videoId")) ? snippet.getString("videoId") : null;

                            // the parent id of this comment
                            output.parentId = (snippet.has("parentId")) ? snippet.getString("parentId") : null;

                            // the author's display name
                            output.authorName = (snippet.has("authorDisplayName")) ? snippet.getString("authorDisplayName") : null;

                            // THE URL to the channel thumb for the author of this comment
                            output.authorProfileUrl = (snippet.has("authorProfileImageUrl")) ? snippet.getString("authorProfileImageUrl") : null;

                            // the number of likes
                            output.likeCount = (snippet.has("likeCount")) ? snippet.getString("likeCount") : null;

                            // THE UNFORMATTED COMMENT TEXT, this can be used by an editor
                            output.commentBody = (snippet.has("textOriginal")) ? snippet.getString("textOriginal") : null;

                            // the timestamp of the comment
                            output.timestamp = ChannelJsonCodec.parseTimestamp(snippet);

                        }  // end snippet null check

                    } // end objects kind

                } // end kind and id check

            } catch (Exception e) {

                // destroy the unformatted object, it's not valid
                output = null;

            } // end try/catch

        } // end incoming json null check

        return output;

    }

    /**
     * Returns null when the text is not valid JSON or has no id.
     */
    private static String parseId(String jsonString) {

        String output = null;

        JSONObject rootJson;

        try {

            // parse the response
            rootJson = new JSONObject(jsonString);

            if (rootJson.has("id")) {

                // get the id
                output = rootJson.getString("id");

            } // end id check

        } catch (JSONException pe) {

            // not a valid response
            output = null;

        } // end try/catch

        return output;

    }

    /**
     * Returns null until fetchFeed has prepared a request. The task repeats the last prepared
     * request and posts its result through the given handler.
     */
    public Runnable createTask(Handler handler, HqcpCallbacks.YoutubeCallback callback, ChannelJsonCodec.FavouriteIds source) {

        // make sure we ready to process
        if (this.started && context != null && this.response != null) {

            // feedResult is set only when fetchFeed was given a page token and a previous page, so
            // otherwise the task starts without a previous feed.
            return new FeedTask(context, handler, response, feedResult, callback, this.maxResults, source, this.accessToken);

        } else {

            return null;

        }

    }

    /**
     * @return the url as well as any other details inside a FeedRequest object
     * for use with executeRequest, or null when autoStart is set or the type is unknown.
     */
    public FeedRequest createRequest(byte type, String body, String userChannelId, String itemId, boolean autoStart) {

        // perform some basic assembly of a maybe usable url
        final Configuration configuration = context.getResources().getConfiguration();
        final String youtubeKey = AppSectionsState.getApiKey();
        final String tempLocale = configuration.locale.getCountry();
        // Unlike fetchFeed, the language here comes from the default Locale and not from the
        // resources configuration.
        final String tempLanguage = Locale.getDefault().getLanguage();
        final String loc2Code = LocaleCodes.toSupportedRegion(tempLocale);
        final String languageCode = LocaleCodes.toSupportedLanguage(tempLanguage);

        // build url format
        final String localePiece = (loc2Code.equals("") || loc2Code.length() > 2) ? "US" : loc2Code;
        // Every URL in the table already has a query string, so these parameters are appended with
        // '&'.
        final String navString = "&key=" + youtubeKey + "&regionCode=" + localePiece + "&hl=" + languageCode;
        String url;

        // method 0 and 2 send the body, method 1 deletes
        int method;

        if (type == 5) {

            url = AppSectionsState.getApiBase() + "/youtube/v3/subscriptions?part=snippet";
            method = 0;

        } else if (type == 6) {

            // Deletes take the id in the URL, so any body passed in is dropped.
            url = AppSectionsState.getApiBase() + "/youtube/v3/subscriptions?id=" + itemId;
            body = null;
            method = 1;

        } else if (type == 7) {

            url = AppSectionsState.getApiBase() + "/youtube/v3/commentThreads?part=id,snippet";
            method = 0;

        } else if (type == 8) {

            url = AppSectionsState.getApiBase() + "/youtube/v3/commentThreads?part=id,snippet";
            method = 2;

        } else if (type == 9) {

            url = AppSectionsState.getApiBase() + "/youtube/v3/comments?part=id,snippet";
            method = 0;

        } else if (type == 10) {

            url = AppSectionsState.getApiBase() + "/youtube/v3/comments?part=id,snippet";
            method = 2;

        } else if (type == 11) {

            url = AppSectionsState.getApiBase() + "/youtube/v3/playlists?part=snippet,status";
            method = 0;

        } else if (type == 12) {

            url = AppSectionsState.getApiBase() + "/youtube/v3/playlists?part=snippet,status";
            method = 2;

        } else if (type == 13) {

            url = AppSectionsState.getApiBase() + "/youtube/v3/playlists?id=" + itemId;
            body = null;
            method = 1;

        } else if (type == 14) {

            url = AppSectionsState.getApiBase() + "/youtube/v3/playlistItems?part=snippet,status";
            method = 0;

        } else if (type == 15) {

            url = AppSectionsState.getApiBase() + "/youtube/v3/playlistItems?part=snippet,status";
            method = 2;

        } else if (type == 16) {

            url = AppSectionsState.getApiBase() + "/youtube/v3/playlistItems?id=" + itemId;
            body = null;
            method = 1;

        } else if (type == 17) {

            // A rating is sent by method 0 with no body; the rating is carried in the URL.
            url = AppSectionsState.getApiBase() + "/youtube/v3/videos/rate?id=" + itemId + "&rating=like";
            body = null;
            method = 0;

        } else if (type == 18) {

            url = AppSectionsState.getApiBase() + "/youtube/v3/videos/rate?id=" + itemId + "&rating=dislike";
            body = null;
            method = 0;

        } else {

            // An unknown type gives no URL, so nothing is sent, null is returned and no listener
            // is called.
            method = 0;
            url = null;

        } // end type check

        if (url != null) {

            final FeedRequest request = new FeedRequest();
            request.type = type;
            request.url = url + navString;
            request.body = body;
            request.channelId = userChannelId;
            request.method = (byte) method;
            request.accessToken = this.accessToken;
            request.itemId = itemId;

            // a deferred request is handed back to the caller
            if (!autoStart) {

                // Without autoStart the caller owns the request and runs it with executeRequest.
                return request;

            } // end autoStart check

            ResultCallback completion = new ResultCallback() {

                @Override
                public void onResult(FeedRequest request, ChannelJsonCodec.ApiResponse result) {

                    notifyResult(request, result);

                }

            };

            // The Handler is bound to the calling thread, so results are delivered on the thread
            // that called createRequest.
            AuthRetryTask baseTask = new AuthRetryTask(this.context, request, new Handler(), completion);
            // Each started request gets its own single-thread executor.
            final ExecutorService service = Executors.newSingleThreadExecutor();
            service.execute(baseTask);
            service.shutdown();

        } // end url null check

        return null;

    }

    /**
     * This runs synchronously and must be called off the main thread, because a 401 leads to a
     * blocking token fetch. It returns null when an argument is null or no response came back.
     */
    public static ChannelJsonCodec.ApiResponse executeRequest(Context context, FeedRequest request) {

        ChannelJsonCodec.ApiResponse output = null;

        if (context != null && request != null) {

            // make the first attempt
            final ChannelJsonCodec.ApiResponse response = YouTubeFeedLoader.sendRequest(request);

            if (response != null) {

                if (response.responseCode > 199 && response.responseCode < 300) {

                    output = response;

                } else if (response.responseCode == 401) {

                    // load the stored account
                    PreferenceStore store = new PreferenceStore(context);
                    final String userId = store.getString("current_user_email", null);

                    if (userId != null && userId.length() > 0) {

                        // try to authorize again
                        try {

                            final String token = GoogleAuthUtil.getToken(context, userId,
                                    "oauth2:https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/plus.login");

                            if (token != null && token.length() > 0) {

                                // update access token everywhere then call again to get a new response
                                ((ExtendedApp) context.getApplicationContext()).setYouTubeToken(token);

                                // set the new token and resend
                                request.accessToken = token;

                                // The retry's response is returned as is, whether or not it
                                // succeeded, and there is no further retry.
                                return YouTubeFeedLoader.sendRequest(request);

                            } // end token check

                        } catch (Exception e) {

                            // fail gracefully here

                        }

                    } // end userId check

                    // it's ok, scenario just fail here
                    output = response;

                } else {

                    output = response;

                } // end error code check

            } // end response null check

        } // end param null check

        return output;

    }

    /**
     * Besides sending, this stores what the server created on the request: the new subscription's
     * id for type 5, and the parsed comment for types 7, 9, 8 and 10.
     */
    private static ChannelJsonCodec.ApiResponse sendRequest(FeedRequest request) {

        ChannelJsonCodec.ApiResponse response = null;

        if (request != null) {

            // Method 0 covers inserts and ratings and sends the body, method 1 deletes and method
            // 2 sends an update body.
            if (request.method == 0) {

                // send the body
                response = ChannelJsonCodec.requestInsert(request.url, request.body, request.accessToken);

                // parse the response body if applicable
                if (response != null && response.body != null) {

                    // check the type of response we need to formulate
                    if (request.type == 5) {

                        // parse the id of the new subscription
                        request.createdId = parseId(response.body);

                    } else if (request.type == 7) {

                        request.comment = parseCommentThread(response.body);

                    } else if (request.type == 9) {

                        request.comment = parseComment(response.body);

                    } // end type check

                } // end rawData check

            } else if (request.method == 1) {

                // do a delete
                if (request.body != null) {

                    // Deletes built by createRequest never carry a body, so they take the other
                    // branch.
                    response = ChannelJsonCodec.requestDelete(request.url, request.body, request.accessToken);

                } else {

                    response = ChannelJsonCodec.requestDelete(request.url, request.accessToken);

                } // end statement section

            } else if (request.method == 2) {

                // send the body of an update
                response = ChannelJsonCodec.requestUpdate(request.url, request.body, request.accessToken);

                // parse the response body if applicable
                if (response != null && response.body != null) {

                    // check the type of response we need to formulate
                    if (request.type == 8) {

                        request.comment = parseCommentThread(response.body);

                    } else if (request.type == 10) {

                        request.comment = parseComment(response.body);

                    } // end type check

                } // end rawData check

            } // end method check

        } // end request null check

        return response;

    }

    private void notifyResult(FeedRequest request, ChannelJsonCodec.ApiResponse result) {

        if (listener != null) {

            // Only a 2xx result counts as success; the null from AuthRetryTask failures goes to
            // onFailure.
            if (result != null && result.responseCode > 199 && result.responseCode < 300) {

                listener.onSuccess(request);

            } else {

                listener.onFailure();

            }

        } // end listener null check

    }

    /**
     * This asks the videos endpoint for duration and statistics of unloaded videos, merges them
     * into the page, and returns the details response with the page.
     */
    private static FetchResult fetchVideoDetails(Context context, ChannelJsonCodec.ApiResponse response, ChannelJsonCodec.FeedPage rawFeed, String maxResults, String accessToken) {

        FetchResult result = new FetchResult();

        // make sure we came up good from the feed
        // make sure we have videos to run through.
        if (rawFeed != null && rawFeed.items != null) {

            final int N = rawFeed.items.length;

            if (N > 0) {

                // loop videos in the main feed and construct our videoIds string
                final ArrayList<String> videoIds = new ArrayList<String>();

                for (int i = 0; i < N; i++) {

                    // check this for a video without details
                    if (rawFeed.items[i].type == 3 && rawFeed.items[i].hasDetails == false) {

                        // Only items of type 3 whose details are missing are requested.
                        videoIds.add(rawFeed.items[i].videoId);

                    } // end entry type check

                } // end loop

                // make sure we have videoIds
                final int videoIdCount = videoIds.size();

                if (videoIdCount > 0) {

                    String urlParam = "";

                    // This joins the ids with commas. For example, ["a","b","c"] becomes "a,b,c":
                    // the loop adds "a," and "b,", then the last id is appended without a comma.
                    for (int i = 0; i < videoIdCount - 1; i++) {

                        urlParam += videoIds.get(i) + ",";

                    } // end loop

                    // add the last index
                    urlParam += videoIds.get(videoIdCount - 1);

                    if (urlParam.length() > 0) {

                        // construct the url
                        String youtubeKey = AppSectionsState.getApiKey();

                        // format the region and language of the request
                        response.regionCode = LocaleCodes.toSupportedRegion(response.regionCode);
                        response.language = LocaleCodes.toSupportedLanguage(response.language);

                        // build url format
                        final String navString = "&key=" + youtubeKey + "&regionCode=" + response.regionCode + "&hl=" + response.language;

                        // build the request
                        String reqUrl = AppSectionsState.getApiBase() + "/youtube/v3/videos?part=id,contentDetails,statistics&id=" + urlParam + "&maxResults=" + maxResults +
                                "&fields=items(id,contentDetails(duration),statistics(viewCount,likeCount,dislikeCount))" + navString;

                        // do the request with the access token
                        result.response = ChannelJsonCodec.execute(reqUrl, response, accessToken);

                        try {

                            if (result.response != null) {

                                JSONObject rawJson = new JSONObject(result.response.body);

                                // found, check for error
                                if (rawJson.has("error")) {

                                    // An error object from the details request marks the whole
                                    // page failed, although the feed itself loaded.
                                    rawFeed.failed = true;

                                } else {

                                    // no error, just merge the videos for now.
                                    JSONArray items;

                                    items = rawJson.getJSONArray("items");

                                    // now merge the secondary data
                                    rawFeed.items = mergeVideoDetails(context, rawFeed.items, items);

                                }

                            } // end response null check

                        } catch (JSONException jError) {

                            // A details body that is not valid JSON, or has no items array, also
                            // marks the page failed.
                            rawFeed.failed = true;

                        } // end try/catch

                    } else {

                        // just use the Main result
                        result.response = response;

                    } // end urlParam length

                } else {

                    // just use the Main result
                    result.response = response;

                } // end videoIds null / size checks

            } // end N > 0

        } // end rawResult null check

        // now store the data back to our global variable or we loose the list
        result.feed = rawFeed;

        return result;

    }

    private interface ResultCallback {

        void onResult(FeedRequest request, ChannelJsonCodec.ApiResponse result);

    }

    /**
     * This sends a write request once. On a 401 it refreshes the token from the stored account and
     * retries once, then posts the outcome through the handler.
     */
    private final class AuthRetryTask implements Runnable {

        private final Context context;
        private final ResultCallback listener;
        private final FeedRequest request;
        private final Handler handler;

        public AuthRetryTask(Context ctx, FeedRequest feedReq, Handler h, ResultCallback finishedCallback) {

            this.context = ctx;
            this.request = feedReq;
            this.handler = h;
            this.listener = finishedCallback;

        }

        @Override
        public void run() {

            // Zero means a success was already posted. Values 1 to 10 only mark which step failed
            // and are not passed on.
            byte failCode = 0;

            if (this.request != null) {

                // make the first attempt
                final ChannelJsonCodec.ApiResponse response = YouTubeFeedLoader.sendRequest(this.request);

                if (response != null) {

                    // A success is posted only when there is a handler to post it on.
                    if (response.responseCode > 199 && response.responseCode < 300) {

                        // handler that gets us back to the UI so we can update it and such
                        if (this.handler != null) {

                            this.handler.post(new Runnable() {

                                public void run() {

                                    // return success on the UI
                                    if (listener != null) {

                                        listener.onResult(request, response);

                                    }

                                }

                            });

                        } // end handler null check

                    } else if (response.responseCode == 401) {

                        if (this.context != null) {

                            // load the stored account
                            PreferenceStore store = new PreferenceStore(this.context);

                            final String userId = store.getString("current_user_email", null);

                            if (userId != null && userId.length() > 0) {

                                String token = null;

                                // try to authorize again
                                try {

                                    token = GoogleAuthUtil.getToken(context, userId,
                                            "oauth2:https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/plus.login");

                                } catch (Exception e) {

                                    // fail gracefully here

                                }

                                if (token != null && token.length() > 0) {

                                    try {

                                        // update access token everywhere then call again to get a new response
                                        ((ExtendedApp) context.getApplicationContext()).setYouTubeToken(token);

                                        // set the new token and resend
                                        request.accessToken = token;

                                        final ChannelJsonCodec.ApiResponse secondAttempt = YouTubeFeedLoader.sendRequest(request);

                                        // try the second response again
                                        if (secondAttempt != null) {

                                            if (secondAttempt.responseCode > 199 && secondAttempt.responseCode < 300) {

                                                if (this.handler != null) {

                                                    this.handler.post(new Runnable() {

                                                        public void run() {

                                                            // return success on the UI
                                                            if (listener != null) {

                                                                listener.onResult(request, secondAttempt);

                                                            }

                                                        }

                                                    });

                                                } // end handler null check

                                            } else {

                                                // failed both times
                                                failCode = 8;

                                            } // end code check

                                        } else {

                                            // failed both times
                                            failCode = 7;

                                        } // end second attempt null check

                                    } catch (Exception e) {

                                        // unexpected failure while retrying
                                        failCode = 9;

                                    }

                                } else {

                                    // no token came back from google play services
                                    failCode = 10;

                                } // end token check

                            } else {

                                // no stored account
                                failCode = 5;

                            } // end account check

                        } else {

                            // could not load the store for accessing the user data
                            failCode = 4;

                        } // end load user data

                    } else {

                        // the request failed
                        failCode = 3;

                    } // end error code check

                } else {

                    // no response
                    failCode = 2;

                } // end response null check

            } else {

                // no request
                failCode = 1;

            } // end param null check

            // handler used to return failure on the UI
            if (failCode > 0 && this.handler != null) {

                // Every failure path delivers a null result, so the listener cannot tell the fail
                // codes apart. Nothing is delivered when there is no handler.
                this.handler.post(new Runnable() {

                    public void run() {

                        // failure occurred, but we still have to show something for now
                        if (listener != null) {

                            listener.onResult(request, null);

                        }

                    }

                });

            } // end handler null check

        }

    }

    public static final class FeedRequest {

        public byte type;
        public String url;
        public String body;
        public String accessToken;
        public String channelId;
        public String itemId;
        public byte method;
        /**
         * createdId and comment are filled in by sendRequest from the server's reply, not by the
         * caller.
         */
        public String createdId;
        public JsonMapper.Comment comment;
        /**
         * The consent the account still has to give; nothing sets it yet.
         */
        public com.google.android.gms.auth.UserRecoverableAuthException authException;

    }

    private static final class FetchResult {

        public ChannelJsonCodec.ApiResponse response;
        public ChannelJsonCodec.FeedPage feed;

    }

    /**
     * Loads one feed page on the executor thread, fetches video details when the page needs them,
     * and posts the page to the callback on the handler's thread.
     */
    public static final class FeedTask implements Runnable {

        private final HqcpCallbacks.YoutubeCallback callback;
        private final ChannelJsonCodec.FavouriteIds favouriteIds;
        private final ChannelJsonCodec.FeedPage previousFeed;
        private final String maxResults;
        private final Context context;
        private final Handler handler;
        private final String accessToken;

        private ChannelJsonCodec.ApiResponse response;

        public FeedTask(Context context, Handler handler, ChannelJsonCodec.ApiResponse responseObj, ChannelJsonCodec.FeedPage nextPage,
                        HqcpCallbacks.YoutubeCallback completion, String maxResults, ChannelJsonCodec.FavouriteIds source, String accessToken) {

            this.context = context;
            this.handler = handler;
            this.callback = completion;
            this.response = responseObj;
            this.maxResults = maxResults;
            this.previousFeed = nextPage;
            this.favouriteIds = source;
            this.accessToken = accessToken;

        }

        public void run() {

            ChannelJsonCodec.FeedPage resultFeed = YouTubeFeedLoader.requestFeed(this.context, response, this.previousFeed, this.maxResults, this.favouriteIds, this.accessToken);

            if (resultFeed != null) {

                // check if the videos of this feed still need their details
                if (resultFeed.needsVideoDetails) {

                    final FetchResult result = new FetchResult();
                    result.response = response;
                    result.feed = resultFeed;

                    // fetch the video details
                    final FetchResult fetchResult = fetchVideoDetails(this.context, this.response, resultFeed, this.maxResults, this.accessToken);

                    // The merged page replaces the feed page, and needsDetails is cleared so the
                    // details are not fetched again for it.
                    resultFeed = fetchResult.feed;
                    resultFeed.needsVideoDetails = false;

                    // update the main rawResult with the new rawResult
                    response = fetchResult.response;

                } // end details check

            } else {

                // init the resultFeed to force a loading failure
                resultFeed = new ChannelJsonCodec.FeedPage();
                // A null page is turned into a failed one so the callback still hears about the
                // failure.
                resultFeed.failed = true;

            } // end resultFeed null check

            // finished, return this object to the handler so the activity can update
            if (this.handler != null) {

                final ChannelJsonCodec.FeedPage result = resultFeed;

                this.handler.post(new Runnable() {

                    public void run() {

                        // call into the ui
                        if (callback != null) {

                            // A page marked failed goes to onLoadFailed, which the callback built
                            // in fetchFeed forwards as onFailure; only pages without the flag
                            // reach onYoutubeLoaded.
                            if (result.failed) {

                                // something went horribly wrong
                                callback.onLoadFailed();

                            } else {

                                callback.onYoutubeLoaded(result);

                            }

                        } // end finishedCallback null check

                    }

                });

            } // end handler null check

        }

    }

    /**
     * onSuccess receives the request, with any created id or comment filled in.
     */
    public interface RequestListener {

        void onSuccess(FeedRequest request);

        void onFailure();

    }

    /**
     * onFailure carries no detail about why the load failed.
     */
    public interface FeedCallback {

        void onSuccess(ChannelJsonCodec.FeedPage feed);

        void onFailure();

    }

}
