/*
 * Sends authenticated GET requests to the Vimeo REST API and turns the JSON answers into the app's
 * model objects. fetch stores the response body, un-gzipped when the server compressed it, in
 * ApiRequest.resultSet. The parse methods read that string and build an ApiResult, an array or a
 * single object, skipping entries whose privacy view is not "anybody". Most parse methods return
 * null when there is nothing to read or a JSON read fails. Paged parsers copy the next-page link
 * and, when the request says to append, put the previous result's items before the new page, so
 * the caller must pass the last result back in. The toJson and fromJson pairs flatten requests,
 * categories, groups, users and branded wrappers to JSON and back under their own key names, and
 * each reader must use exactly the keys its writer uses.
 */
package com.brivevio.tvlink.vimeo.api;

import android.content.res.Resources;
import android.net.http.AndroidHttpClient;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.util.IsoDateFormat;
import com.brivevio.tvlink.util.TimeUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vimeo API request and JSON parsing helpers.
 */
public class VimeoJson
{
    /**
     * Mutable description of one API call, which after a successful fetch also carries the raw
     * JSON answer in resultSet. Most String fields start as "" so that toJson writes a key for
     * them. groupId, label and cacheKey start as null. fromJson restores only what toJson writes,
     * so accessToken, label, reload, cacheKey and fromCache come back at their defaults, and
     * appendToPrevious is forced to false.
     */
    public final static class ApiRequest
    {
        public String country = "";
        public String accessToken = null;
        /**
         * Stored as a byte. fromJson reads it back with getInt and narrows it again, and a missing
         * key gives 0.
         */
        public byte operation;
        /**
         * When true, every list parser copies the previous ApiResult's matching array ahead of the
         * new page's items. The previous result must then be non-null and have that array set.
         * Only parseUsers checks previousResult for null first.
         */
        public boolean appendToPrevious = false;
        public boolean reload = false;
        public String label;
        public String popularCategory = "";
        public String categoryId = "";
        public String playlistId = "";
        public String channelId = "";
        public String groupId;
        public String videoId = "";
        public String commentId = "";
        public String userId = "";
        public String albumId = "";
        public String portfolioId = "";
        public String relatedId = "";
        public String relatedTitle = "";
        public String relatedThumb = "";
        public String keyword = "";
        public String type = "";
        public String date = "";
        public String pageToken = "";
        /**
         * The raw response body, filled in by fetch. Every parse method reads its input from here,
         * and the list parsers return null at once when it is null or empty.
         */
        public String resultSet = "";
        public int statusCode;
        /**
         * Set when the answer is read from the cache under cacheKey rather than fetched.
         */
        public boolean fromCache = false;
        public String cacheKey;

        /**
         * Only the token is set here and every other field keeps its default. fromJson passes null
         * because the token is not part of the serialized form.
         */
        public ApiRequest(String accessToken)
        {
            this.accessToken = accessToken;
        }
    }

    public final static class Pair2
    {
        public String[] first;
        public String[] second;
    }

    /**
     * One parsed page of results. Each parser fills only the array that matches its kind of item,
     * and the other arrays stay null. nextPage holds the API's next link when the answer has a
     * usable one, and stays null otherwise, for example on the last page.
     */
    public static final class ApiResult
    {
        public JsonMapper.VideoItem[] videos;
        public String nextPage;
        public JsonMapper.Comment[] comments;
        public User[] users;
        public Group[] groups;
        public Channel[] channels;
        public Showcase[] showcases;
        public boolean hasMore = false;
        /**
         * Marks a result that holds nothing because the page couldn't be loaded or read.
         */
        public boolean done = false;
    }

    public static final class CategoryList
    {
        /**
         * The app-level access token the categories were loaded with.
         */
        public String appToken;
        public Category[] categories;
    }

    /**
     * Filled by parseCategories and copied to and from JSON by categoryToJson and
     * categoryFromJson. Each thumbnail link is stored beside the width it was chosen at, so that
     * readCategoryThumbs can replace it only with a wider picture of the same size band. The four
     * counts come from the metadata.connections totals and stay 0 when those are absent.
     */
    public static class Category
    {
        public String id;
        public String name;
        public int largeWidth;
        public String largeThumb;
        public int mediumWidth;
        public String mediumThumb;
        public int defaultWidth;
        public String defaultThumb;
        public int channelCount;
        public int groupCount;
        public int userCount;
        public int videoCount;

        /**
         * Each TextPair holds a subcategory's uri in first and its name in second. In serialized
         * form they are written under the keys "id" and "title".
         */
        public JsonMapper.TextPair[] subcategories;
    }

    /**
     * Filled either by parseUsers, which skips private users, or by parseSingleUser, which reads
     * every connection. It is copied to and from JSON by userToJson and userFromJson, which leave
     * out selected and followerCount.
     */
    public static final class User
    {
        public String id;
        public String name;
        public String location;
        public String bio;
        public String created;
        public String accountType;
        /**
         * portrait is the widest picture 1 to 100 pixels wide. portraitLarge is the last picture
         * in the array that is 300 or more wide, as chosen by readUserThumbs.
         */
        public String portrait;
        public String portraitLarge;
        public String website;
        /**
         * The meta fields hold connection text: parseUsers stores the connection uri or "" and,
         * for videos, a count label; parseSingleUser stores the connection uri or null.
         */
        public String metaVideos;
        public String metaChannels;
        public String metaAlbums;
        public String metaLikes;
        public String metaFollowers;
        public String metaFollowing;
        public String metaGroups;
        public String metaPortfolios;
        public String metaShared;
        public String metaPictures;
        public String metaWatchLater;
        public boolean selected;
        /**
         * Set only by parseSingleUser, from followers.total when that total is above 0. userToJson
         * does not write it, so after a JSON round trip it is 0.
         */
        public int followerCount;
    }

    /**
     * Filled by parseGroups and parseSingleGroup. The count fields are display labels built from
     * string resources, not bare numbers, which is why they are Strings. The privacy fields copy
     * the group's privacy object word for word.
     */
    public static final class Group
    {
        public String id;
        public String name;
        public String description;
        public String timestamp;
        public String lastModified;
        public String privacyView;
        public String privacyJoin;
        public String privacyVideos;
        public String privacyComment;
        public String privacyForums;
        public String privacyInvite;
        /**
         * defaultThumb and largeThumb are the widest pictures in the 200–295 and 640-and-up bands.
         * The matching width fields let readGroupThumbs compare later candidates against them.
         */
        public String defaultThumb;
        public int defaultWidth;
        public String largeThumb;
        public int largeWidth;
        public String headerImage;
        public String userId;
        public String userName;
        public String userLocation;
        public String userBio;
        public String userCreated;
        public String userThumb;
        /**
         * A localized label made by the count_videos resource from the API's total. It is not a
         * parsable number.
         */
        public String videoCount;
        public String subscriberCount;
        public String countMods;
        public String countTopics;
        public String countAlbums;
        public boolean selected;
    }

    /**
     * Text fields start as "", so a channel with no name, description or pictures in the JSON
     * still has non-null strings. thumbWidth and largeWidth hold the width of the link kept in
     * each band, and readChannelThumbs compares new candidates against them.
     */
    public static final class Channel
    {
        public String id;
        public String name = "";
        public String description = "";
        public int videoCount;
        public String thumbLink = "";
        public int thumbWidth;
        public String largeLink = "";
        public int largeWidth;
        public boolean selected;
    }

    /**
     * Filled by parseShowcases. videoCount is a localized label from count_videos, and it stays ""
     * when the metadata has no video total.
     */
    public static final class Showcase
    {
        public String id;
        public String name = "";
        public String videoCount = "";
        public boolean selected;
    }

    /**
     * Pairs a user with its branding info. brandedUserToJson stores them under the keys "branding"
     * and "user", and brandedUserFromJson reads the same keys.
     */
    public static final class BrandedUser
    {
        public JsonMapper.ChannelInfo branding;
        public User user;
    }

    /**
     * Pairs a group with its branding info, stored under the keys "branding" and "group".
     */
    public static final class BrandedGroup
    {
        public JsonMapper.ChannelInfo branding;
        public Group group;
    }

    /**
     * Pairs a channel, kept as a VideoItem, with its branding info. The JSON form uses the keys
     * "branding" and "channel" and is converted through JsonMapper's video helpers.
     */
    public static final class BrandedChannel
    {
        public JsonMapper.ChannelInfo branding;
        public JsonMapper.VideoItem channel;
    }

    /**
     * Pairs a category with its branding info, stored under the keys "branding" and "category".
     */
    public static final class BrandedCategory
    {
        public JsonMapper.ChannelInfo branding;
        public Category category;
    }

    // get uri last segment; a uri without a forward slash is returned as is
    public static String
    lastPathSegment(String uri)
    {
        // A null uri returns null. For "/videos/12345" the split gives "", "videos" and "12345",
        // so the result is "12345". String.split drops trailing empty strings, so "/users/" gives
        // "users". The uri "/" splits to an empty array, the length check fails and null is
        // returned.
        String result = null;

        try
        {
            if (uri != null)
            {
                // no separator, the uri already is the segment
                if (!uri.contains("/"))
                {
                    return uri;
                }

                // splits by "/" char
                String[] split = uri.split("/");

                // if the results contain at least one string return last string
                if (split.length > 0)
                {
                    result = split[split.length - 1];
                }
            }
        }
        catch(Exception e){}

        return result;
    }

    // sends a generic REST api request to get data
    public static ApiRequest
    fetch(ApiRequest apiRequest, String requestUrl, String token)
    {
        // On success this returns the same apiRequest object with resultSet replaced by the body.
        // It returns null when there is no entity, reading fails, any Throwable is thrown, or the
        // rate-limit header says no calls are left. The Authorization header uses the token
        // argument, not apiRequest.accessToken.
        ApiRequest request = null;
        boolean error = false;
        String content = "";

        // A new client is built for every call, and its connection manager is shut down in the
        // finally block. No connection is kept between fetches.
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(requestUrl);

        // request the Vimeo response message as JSON
        get.addHeader("Accept", "application/vnd.vimeo.*+json;version=3.2");
        // Once gzip is requested the body may arrive compressed. The Content-Encoding check below
        // picks the matching stream.
        get.addHeader("Accept-Encoding", "gzip");
        get.addHeader("User-Agent", "TV.Link.1.1.android (gzip)");
        // Bearer authorization. A null token is joined as text and produces the header value
        // "Bearer null".
        get.addHeader("Authorization", "Bearer " + token);

        try
        {
            // set timeout flags
            client.getParams().setParameter("http.connection.timeout", 20000);
            // Both limits are in milliseconds, 20 seconds each. The first bounds opening the
            // connection and the second bounds waiting for data on the socket.
            client.getParams().setParameter("http.socket.timeout", 20000);

            // execute request
            HttpResponse response = client.execute(get);

            // get content
            HttpEntity responseEntity = response.getEntity();

            // With no entity there is no body to read, so request stays null and null is returned.
            if (responseEntity != null)
            {
                // if gzipped content then load gzipped stream
                InputStream istream;
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // The encoding is compared ignoring case. A missing Content-Encoding header means
                // the body is read as is.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
                {
                    // Wraps the entity's stream in a gzip decoder when the entity reports gzip
                    // encoding.
                    istream = AndroidHttpClient.getUngzippedContent(responseEntity);
                }
                else
                {
                    istream = responseEntity.getContent();
                }

                // reads the InputStream into a string by building it line by line
                try
                {
                    // readLine drops the line breaks and the loop joins the lines without them, so
                    // the body ends up as one line. JSON parsing is not affected, because line
                    // breaks between tokens are only whitespace and line breaks inside JSON string
                    // values are escaped.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        content += line;
                    }
                }
                catch (Exception e)
                {
                    // A read failure only sets the flag. resultSet is then left as it was, the
                    // rate-limit check is skipped and null is returned.
                    error = true;
                }
                finally
                {
                    // Closing runs whether or not the read succeeded. If close itself throws, the
                    // outer catch turns that into a null result.
                    istream.close();
                }

                // only check if an error has not occurred
                if (!error)
                {
                    // make sure the call limit is not exceeded
                    Header[] headers = response.getAllHeaders();
                    // Every header is scanned instead of calling getFirstHeader, so that the name
                    // can be matched ignoring case.
                    for (Header header : headers)
                    {
                        if (header.getName() != null && header.getValue() != null)
                        {
                            if (header.getName().equalsIgnoreCase("X-RateLimit-Remaining"))
                            {
                                try
                                {
                                    // A remaining count of 0 or less, for example "0", throws away
                                    // the body that was already read and returns null, even though
                                    // the HTTP call worked.
                                    if (Integer.parseInt(header.getValue()) <= 0)
                                    {
                                        error = true;
                                        break;
                                    }
                                }
                                catch (NumberFormatException e)
                                {
                                    // A value that is not an integer counts as passing the check,
                                    // and the loop goes on to the remaining headers.
                                    error = false;
                                }
                            }
                        }
                    }
                }

                // resultSet is overwritten only on success. After a failed fetch the caller's
                // apiRequest keeps whatever resultSet it had before.
                if (!error)
                {
                    // the json returned from the server
                    apiRequest.resultSet = content;
                    request = apiRequest;
                }
            }
        }
        catch (Throwable ex)
        {
        }
        finally
        {
            // Runs after both success and failure, so the client's connections are released even
            // when execute threw.
            client.getConnectionManager().shutdown();
        }

        // null means nothing usable came back. The Throwable catch above folds every failure into
        // this single outcome, with no detail kept.
        return request;
    }

    // ApiRequest item to json
    public static String
    toJson(ApiRequest apiRequest)
    {
        // Writes the fields that describe the query, plus the raw resultSet and statusCode.
        // accessToken, appendToPrevious, reload, label, cacheKey and fromCache are not written. A
        // field holding null, such as groupId when it was never set, ends up without a key,
        // because the library's put removes a key when given null. fromJson then restores that
        // field as "". Any failure returns null.
        String result = null;

        try
        {
            JSONObject json = new JSONObject();

            json.put("country", apiRequest.country);
            // The byte is boxed and written as a JSON number.
            json.put("operation", apiRequest.operation);
            json.put("popularCategory", apiRequest.popularCategory);
            json.put("videoId", apiRequest.videoId);
            json.put("commentId", apiRequest.commentId);
            json.put("categoryId", apiRequest.categoryId);
            json.put("groupId", apiRequest.groupId);
            json.put("playlistId", apiRequest.playlistId);
            json.put("channelId", apiRequest.channelId);
            json.put("relatedId", apiRequest.relatedId);
            json.put("userId", apiRequest.userId);
            json.put("albumId", apiRequest.albumId);
            json.put("portfolioId", apiRequest.portfolioId);
            json.put("relatedTitle", apiRequest.relatedTitle);
            json.put("relatedThumb", apiRequest.relatedThumb);
            json.put("keyword", apiRequest.keyword);
            json.put("type", apiRequest.type);
            json.put("date", apiRequest.date);
            json.put("pageToken", apiRequest.pageToken);
            // The whole response body is stored as one string value, so the output is at least as
            // long as the answer itself.
            json.put("resultSet", apiRequest.resultSet);
            json.put("statusCode", apiRequest.statusCode);

            result = json.toString();
        }
        catch (Exception e)
        {
        }

        return result;
    }

    // json to ApiRequest item
    public static ApiRequest
    fromJson(String data)
    {
        // Any failure returns null, never a half-filled request. That includes null input, text
        // that is not a JSON object and a key holding a value of the wrong type.
        ApiRequest apiRequest = null;

        try
        {
            // new instance to return
            apiRequest = new ApiRequest(null);

            // build json object from string
            JSONObject json = new JSONObject(data);

            // populate request object
            apiRequest.country = json.has("country") ? json.getString("country") : "";
            // Read as an int and narrowed to a byte. A missing key gives operation 0.
            apiRequest.operation = json.has("operation") ? (byte) json.getInt("operation") : (byte) 0;
            // A restored request never appends, whatever the saved request did.
            apiRequest.appendToPrevious = false;
            apiRequest.popularCategory = json.has("popularCategory") ? json.getString("popularCategory") : "";
            apiRequest.videoId = json.has("videoId") ? json.getString("videoId") : "";
            apiRequest.commentId = json.has("commentId") ? json.getString("commentId") : "";
            apiRequest.categoryId = json.has("categoryId") ? json.getString("categoryId") : "";
            apiRequest.playlistId = json.has("playlistId") ? json.getString("playlistId") : "";
            apiRequest.channelId = json.has("channelId") ? json.getString("channelId") : "";
            // Unlike the field's default of null, a missing groupId comes back as "". A key that
            // was left out because it was null on save is also restored as "".
            apiRequest.groupId = json.has("groupId") ? json.getString("groupId") : "";
            apiRequest.relatedId = json.has("relatedId") ? json.getString("relatedId") : "";
            apiRequest.userId = json.has("userId") ? json.getString("userId") : "";
            apiRequest.albumId = json.has("albumId") ? json.getString("albumId") : "";
            apiRequest.portfolioId = json.has("portfolioId") ? json.getString("portfolioId") : "";
            apiRequest.relatedTitle = json.has("relatedTitle") ? json.getString("relatedTitle") : "";
            apiRequest.relatedThumb = json.has("relatedThumb") ? json.getString("relatedThumb") : "";
            apiRequest.keyword = json.has("keyword") ? json.getString("keyword") : "";
            apiRequest.type = json.has("type") ? json.getString("type") : "";
            apiRequest.date = json.has("date") ? json.getString("date") : "";
            apiRequest.pageToken = json.has("pageToken") ? json.getString("pageToken") : "";
            // A missing resultSet becomes "", which every list parser treats as nothing to parse
            // and answers with null.
            apiRequest.resultSet = json.has("resultSet") ? json.getString("resultSet") : "";
            // A missing statusCode becomes 0.
            apiRequest.statusCode = json.has("statusCode") ? json.getInt("statusCode") : 0;
        }
        catch (Exception e)
        {
            apiRequest = null;
        }

        return apiRequest;
    }

    // read categories thumb array
    private static Category
    readCategoryThumbs(JSONArray thumbsArray, Category category)
    {
        // Sorts each picture into a width band and keeps the widest link per band: 200–295 for
        // default, 296–639 for medium, 640 and up for large. Widths under 200 are ignored. A width
        // of 295 matches the first test, so the medium test's lower bound is never reached at 295.
        // For widths 100, 200, 295, 640 and 1280 the result is default 295, no medium and large
        // 1280. Comparisons use the widths already stored on the category, so a link is only ever
        // replaced by a wider one. A JSONException keeps whatever was set before it.
        try
        {
            int tempWidth;
            final int S_MIN = 200;
            final int S_MAX = 295;
            final int L_MIN = 640;

            for (int i = 0, j = thumbsArray.length(); i < j; i++)
            {
                JSONObject picture = thumbsArray.getJSONObject(i);
                // Widths are read as text and parsed. A width that is not numeric throws
                // NumberFormatException, which this method does not catch.
                tempWidth = Integer.parseInt(picture.getString("width"));

                if (tempWidth >= S_MIN && tempWidth <= S_MAX)
                {
                    // default thumb
                    if (tempWidth > category.defaultWidth)
                    {
                        category.defaultWidth = tempWidth;
                        category.defaultThumb = picture.getString("link");
                    }
                }
                else if (tempWidth >= S_MAX && tempWidth < L_MIN)
                {
                    // medium thumb
                    if (tempWidth > category.mediumWidth)
                    {
                        category.mediumWidth = tempWidth;
                        category.mediumThumb = picture.getString("link");
                    }
                }
                else if (tempWidth >= L_MIN)
                {
                    // large thumb
                    if (tempWidth > category.largeWidth)
                    {
                        category.largeWidth = tempWidth;
                        category.largeThumb = picture.getString("link");
                    }
                }
            }
        }
        catch (JSONException e)
        {
        }

        return category;
    }

    // read video thumb array
    private static JsonMapper.VideoItem
    readVideoThumbs(JSONArray thumbsArray, JsonMapper.VideoItem item)
    {
        // Uses the same three bands as readCategoryThumbs, but the chosen widths are kept in local
        // variables. Each call therefore starts from zero, and calling it again on the same item
        // can replace links with narrower ones. A band with no match leaves its thumb field as it
        // was. For widths 295, 400 and 960 the result is defaultThumb at 295, mediumThumb at 400
        // and largeThumb at 960.
        try
        {
            int tempWidth, sWidth = 0, mWidth = 0, lWidth = 0;
            final int S_MIN = 200;
            final int S_MAX = 295;
            final int L_MIN = 640;

            for (int i = 0, j = thumbsArray.length(); i < j; i++)
            {
                JSONObject picture = thumbsArray.getJSONObject(i);
                tempWidth = Integer.parseInt(picture.getString("width"));

                if (tempWidth >= S_MIN && tempWidth <= S_MAX)
                {
                    // small thumb
                    if (tempWidth > sWidth)
                    {
                        item.defaultThumb = picture.getString("link");
                        sWidth = tempWidth;
                    }
                }
                else if (tempWidth >= S_MAX && tempWidth < L_MIN)
                {
                    // medium thumb
                    if (tempWidth > mWidth)
                    {
                        item.mediumThumb = picture.getString("link");
                        mWidth = tempWidth;
                    }
                }
                else if (tempWidth >= L_MIN)
                {
                    // large thumb
                    if (tempWidth > lWidth)
                    {
                        item.largeThumb = picture.getString("link");
                        lWidth = tempWidth;
                    }
                }
            }
        }
        catch (JSONException e)
        {
        }

        return item;
    }

    // read group thumb array
    private static Group
    readGroupThumbs(JSONArray thumbsArray, Group group)
    {
        // Uses only two bands, 200–295 for default and 640 and up for large. Widths of 296–639 and
        // under 200 are skipped. For widths 300 and 640 only the large link is set. The widest
        // match wins, compared against the widths already stored on the group.
        try
        {
            int tempWidth;
            final int S_MIN = 200;
            final int S_MAX = 295;
            final int L_MIN = 640;

            for (int i = 0, j = thumbsArray.length(); i < j; i++)
            {
                JSONObject picture = thumbsArray.getJSONObject(i);
                tempWidth = Integer.parseInt(picture.getString("width"));

                if (tempWidth >= S_MIN && tempWidth <= S_MAX)
                {
                    // default thumb
                    if (tempWidth > group.defaultWidth)
                    {
                        group.defaultWidth = tempWidth;
                        group.defaultThumb = picture.getString("link");
                    }
                }
                else if (tempWidth >= L_MIN)
                {
                    // large thumb
                    if (tempWidth > group.largeWidth)
                    {
                        group.largeWidth = tempWidth;
                        group.largeThumb = picture.getString("link");
                    }
                }
            }
        }
        catch (JSONException e)
        {
        }

        return group;
    }

    // read channel thumb array
    private static Channel
    readChannelThumbs(JSONArray thumbsArray, Channel channel)
    {
        // Uses the same two bands as readGroupThumbs and writes into thumbWidth/thumbLink and
        // largeWidth/largeLink. A Channel's links start as "", so a band with no match leaves "".
        try
        {
            int tempWidth;
            final int S_MIN = 200;
            final int S_MAX = 295;
            final int L_MIN = 640;

            for (int i = 0, j = thumbsArray.length(); i < j; i++)
            {
                JSONObject picture = thumbsArray.getJSONObject(i);
                tempWidth = Integer.parseInt(picture.getString("width"));

                if (tempWidth >= S_MIN && tempWidth <= S_MAX)
                {
                    // default thumb
                    if (tempWidth > channel.thumbWidth)
                    {
                        channel.thumbWidth = tempWidth;
                        channel.thumbLink = picture.getString("link");
                    }
                }
                else if (tempWidth >= L_MIN)
                {
                    // large thumb
                    if (tempWidth > channel.largeWidth)
                    {
                        channel.largeWidth = tempWidth;
                        channel.largeLink = picture.getString("link");
                    }
                }
            }
        }
        catch (JSONException e)
        {
        }

        return channel;
    }

    // read video header array; keeps the widest image
    private static JsonMapper.VideoItem
    readVideoHeader(JSONArray thumbsArray, JsonMapper.VideoItem item)
    {
        // Keeps the widest picture as the banner. The test is a strict greater-than, so when
        // widths tie the first entry in the array wins. An empty array leaves bannerImage as it
        // was.
        try
        {
            int width;
            int most = 0;

            for (int i = 0, j = thumbsArray.length(); i < j; i++)
            {
                JSONObject picture = thumbsArray.getJSONObject(i);
                width = Integer.parseInt(picture.getString("width"));

                if (width > most)
                {
                    item.bannerImage = picture.getString("link");
                    most = width;
                }
            }
        }
        catch (JSONException e)
        {
        }

        return item;
    }

    // read group header array; keeps the widest image
    private static Group
    readGroupHeader(JSONArray thumbsArray, Group group)
    {
        // Keeps the widest picture as the group header. As with readVideoHeader, ties keep the
        // first entry and an empty array changes nothing.
        try
        {
            int width;
            int most = 0;

            for (int i = 0, j = thumbsArray.length(); i < j; i++)
            {
                JSONObject picture = thumbsArray.getJSONObject(i);
                width = Integer.parseInt(picture.getString("width"));

                if (width > most)
                {
                    group.headerImage = picture.getString("link");
                    most = width;
                }
            }
        }
        catch (JSONException e)
        {
        }

        return group;
    }

    // returns the link of the widest picture not wider than maxDimen
    private static String
    pickThumbUrl(JSONArray thumbsArray, int maxDimen)
    {
        // Keeps the widest picture that is no wider than maxDimen. For widths 30, 75, 100 and 300,
        // a cap of 100 picks the 100-wide link and a cap of 300 picks the 300-wide one. The result
        // is "" when nothing fits.
        int width;
        int widest = 0;
        String thumb = "";

        try
        {
            for (int i = 0, j = thumbsArray.length(); i < j; i++)
            {
                JSONObject picture = thumbsArray.getJSONObject(i);
                width = Integer.parseInt(picture.getString("width"));

                if (width > widest && width <= maxDimen)
                {
                    widest = width;
                    thumb = picture.getString("link");
                }
            }
        }
        catch (JSONException e)
        {
            // A JSONException throws away any match found before it, so the caller gets "" instead
            // of a partial pick.
            thumb = "";
        }

        return thumb;
    }

    // read for user portrait
    private static User
    readUserThumbs(JSONArray thumbsArray, User user)
    {
        // A picture 300 or more wide goes to portraitLarge without comparing widths. The last such
        // entry in array order wins: 300 then 360 gives the 360 link, and 360 then 300 gives the
        // 300 link. Widths from 1 to 100 compete for portrait and the widest wins. Widths from 101
        // to 299 are ignored.
        try
        {
            int tempWidth;
            int sWidth = 0;

            for (int i = 0, j = thumbsArray.length(); i < j; i++)
            {
                JSONObject picture = thumbsArray.getJSONObject(i);
                tempWidth = Integer.parseInt(picture.getString("width"));

                if (tempWidth >= 300)
                {
                    user.portraitLarge = picture.getString("link");
                }
                else if (tempWidth > sWidth && tempWidth <= 100)
                {
                    user.portrait = picture.getString("link");
                    sWidth = tempWidth;
                }
            }
        }
        catch (JSONException e)
        {
        }

        return user;
    }

    // get date label from iso date string
    private static String
    formatDate(String iso8601String)
    {
        // Starts from TimeUtils' label as the fallback. If IsoDateFormat can parse the string, the
        // label is replaced by the day number, the full month name in the default locale and the
        // four-digit year, separated by spaces.
        String result = TimeUtils.formatDateLabel(iso8601String);

        try
        {
            // The Calendar uses the device's default time zone. The day shown is the local day of
            // the parsed moment, which can differ from the day written in the string when its
            // offset differs.
            Calendar today = Calendar.getInstance();
            Date videoDate = null;

            try
            {
                // A parse failure leaves videoDate null, and the TimeUtils label is returned
                // unchanged.
                videoDate = new IsoDateFormat().parse(iso8601String);
            }
            catch (Exception e)
            {
            }

            if (videoDate != null)
            {
                today.setTime(videoDate);

                int day = today.get(Calendar.DAY_OF_MONTH);
                String month = today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                String year = Integer.toString(today.get(Calendar.YEAR));
                result = String.format("%s %s %s", Integer.toString(day), month, year);
            }
        }
        catch (Exception e){}

        return result;
    }

    // empty string for null, empty or "null" values
    private static String
    blankIfNull(String item)
    {
        // Returns "" for null, for the empty string and for the four-letter text "null", which
        // org.json's getString returns for a JSON null value. Any other text is returned
        // unchanged.
        return (item != null
                && item.length() > 0
                && !item.equals("null") ? item : "");
    }

    // read user fields "name", "uri", etc into the video item
    private static JsonMapper.VideoItem
    readUserFields(JSONObject user, JsonMapper.VideoItem item)
    {
        // Copies uri, name, location and bio into the item. Only location goes through
        // blankIfNull, so the other three hold the text "null" when the JSON value is null. The
        // portrait is the widest picture up to 100 pixels. A JSONException stops the copy partway,
        // and the item keeps what was already set. Nothing is rethrown, so the caller still uses
        // the item.
        try
        {
            item.userId = (user.has("uri") ? user.getString("uri") : "");
            item.userName = (user.has("name") ? user.getString("name") : "");
            item.userLocation = (user.has("location") ? blankIfNull(user.getString("location")) : "");
            item.userBio = (user.has("bio") ? user.getString("bio") : "");

            if (user.has("pictures") && !user.isNull("pictures"))
            {
                JSONObject uPictures = user.getJSONObject("pictures");
                if (uPictures.has("sizes"))
                {
                    JSONArray thumbsArray = uPictures.getJSONArray("sizes");
                    item.userPicture = pickThumbUrl(thumbsArray, 100);
                }
            }
        }
        catch (JSONException e)
        {
        }

        return item;
    }

    // parse comment
    public static JsonMapper.Comment
    parseComment(String result)
    {
        // Parses one comment object, not a paged list. It returns null for null input, a missing
        // or empty text, a missing user object, or any JSONException, for example when "user" is a
        // JSON null.
        JsonMapper.Comment comment = null;

        if (result != null)
        {
            try
            {
                JSONObject json = new JSONObject(result);

                String text = "";
                if (json.has("text"))
                {
                    text = json.getString("text");
                }

                // Only comments with text are built. Their commentId is the uri, or null when the
                // key is absent, unlike the "" defaults used elsewhere.
                if (text != null && text.length() > 0)
                {
                    // create new instance
                    comment = new JsonMapper.Comment();

                    // uri
                    comment.commentId = (json.has("uri") ? json.getString("uri") : null);

                    // main comment
                    comment.commentBody = text;

                    // user object
                    JSONObject user = null;
                    if (json.has("user"))
                    {
                        user = json.getJSONObject("user");
                    }

                    // user name
                    if (user != null)
                    {
                        comment.authorName = (user.has("name") ? user.getString("name") : "");
                        // created_on is read only inside the user branch. A comment without a user
                        // is dropped further down anyway.
                        comment.timestamp = (json.has("created_on") ? formatDate(json.getString("created_on")) : "");

                        // user pictures
                        JSONArray pSizes = null;
                        if (user.has("pictures") && !user.isNull("pictures"))
                        {
                            // json object
                            JSONObject uPictures = user.getJSONObject("pictures");
                            // json array
                            if (uPictures.has("sizes"))
                            {
                                pSizes = uPictures.getJSONArray("sizes");
                            }
                        }

                        // user thumbnail
                        if (pSizes != null)
                        {
                            // Every picture from 1 to 100 pixels wide overwrites authorProfileUrl,
                            // so the last qualifying entry in array order wins, not the widest.
                            // Sizes listed as 30, 75, 100 give the 100 link, and 100, 75, 30 give
                            // the 30 link.
                            for (int i = 0, j = pSizes.length(); i < j; i++)
                            {
                                JSONObject picture = pSizes.getJSONObject(i);
                                if (picture != null)
                                {
                                    int tempWidth = 0;
                                    if (picture.has("width"))
                                    {
                                        // A missing width counts as 0, which fails the range test
                                        // below.
                                        tempWidth = picture.getInt("width");
                                    }

                                    if (tempWidth > 0 && tempWidth <= 100)
                                    {
                                        comment.authorProfileUrl = (picture.has("link") ? picture.getString("link") : "");
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // comments without a user are dropped
                        comment = null;
                    }
                }
            }
            catch (JSONException e)
            {
                comment = null;
            }
        }

        return comment;
    }

    // parse comments
    public static ApiResult
    parseComments(ApiRequest request, ApiResult result)
    {
        // result to return
        ApiResult apiResult = new ApiResult();

        // pointer to request object
        ApiRequest apiRequest = request;

        // make sure there is a result set to parse
        String resultSet = "";
        // The result parameter is the previous page. It returns null when the request or resultSet
        // is empty, when "data" is absent, or when any JSON read fails. Otherwise it returns a new
        // ApiResult with the previous comments, when appending, followed by this page's comments.
        // The per-item rules are the same as in parseComment.
        if (apiRequest != null && apiRequest.resultSet != null && apiRequest.resultSet.length() > 0)
        {
            resultSet = apiRequest.resultSet;

            try
            {
                JSONObject json = new JSONObject(resultSet);

                // next page url
                JSONObject paging = null;
                // A JSON null next link reads back as the text "null" and is filtered out, so on
                // the last page nextPage stays null.
                if (json.has("paging"))
                {
                    paging = json.getJSONObject("paging");
                    if (paging.has("next"))
                    {
                        String value = paging.getString("next");
                        if (value != null && value.length() > 0 && !value.equals("null"))
                        {
                            apiResult.nextPage = paging.getString("next");
                        }
                    }
                }

                // the data container
                JSONArray data = null;
                // Without a data array the method returns null, even if a next link was already
                // read.
                if (json.has("data"))
                {
                    data = json.getJSONArray("data");
                }

                if (data != null)
                {
                    // collected items
                    ArrayList<JsonMapper.Comment> comments = new ArrayList<>();

                    // keep the previous items when appending
                    if (apiRequest.appendToPrevious)
                    {
                        // Needs result to be non-null with comments set. subList(0, length) covers
                        // the whole array, so 25 earlier comments followed by a page of 25 give 50
                        // in order.
                        int currentLength = result.comments.length;
                        comments.addAll(Arrays.asList(result.comments).subList(0, currentLength));
                    }

                    // item holder
                    JsonMapper.Comment comment;

                    // loop through each instance of data
                    for (int i = 0, j = data.length(); i < j; i++)
                    {
                        // holds the comment and its user details
                        JSONObject mainObject = data.getJSONObject(i);
                        // Reset for every entry, so an entry with no text or no user adds nothing.
                        comment = null;

                        String text = "";
                        if (mainObject.has("text"))
                        {
                            text = mainObject.getString("text");
                        }

                        if (text != null && text.length() > 0)
                        {
                            comment = new JsonMapper.Comment();

                            // uri, which replying and editing need
                            comment.commentId = (mainObject.has("uri") ? mainObject.getString("uri") : null);

                            // main comment
                            comment.commentBody = text;

                            // user object
                            JSONObject user = null;
                            if (mainObject.has("user"))
                            {
                                user = mainObject.getJSONObject("user");
                            }

                            // user name
                            if (user != null)
                            {
                                comment.authorName = (user.has("name") ? user.getString("name") : "");
                                // The timestamp exists only for comments that have a user, because
                                // the rest are dropped.
                                comment.timestamp = (mainObject.has("created_on") ? formatDate(mainObject.getString("created_on")) : "");

                                // user pictures
                                JSONArray pSizes = null;
                                if (user.has("pictures") && !user.isNull("pictures"))
                                {
                                    // json object
                                    JSONObject uPictures = user.getJSONObject("pictures");
                                    // json array
                                    if (uPictures.has("sizes"))
                                    {
                                        pSizes = uPictures.getJSONArray("sizes");
                                    }
                                }

                                // user thumbnail
                                if (pSizes != null)
                                {
                                    // As in parseComment, the last picture in the 1–100 pixel
                                    // range wins, not the widest.
                                    for (int k2 = 0, l2 = pSizes.length(); k2 < l2; k2++)
                                    {
                                        JSONObject picture = pSizes.getJSONObject(k2);
                                        if (picture != null)
                                        {
                                            int tempWidth = 0;
                                            if (picture.has("width"))
                                            {
                                                tempWidth = picture.getInt("width");
                                            }

                                            if (tempWidth > 0 && tempWidth <= 100)
                                            {
                                                comment.authorProfileUrl = (picture.has("link") ? picture.getString("link") : "");
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // comments without a user are dropped
                                comment = null;
                            }
                        }

                        // create instance
                        if (comment != null)
                        {
                            comments.add(comment);
                        }
                    }

                    // move arraylist to array
                    int l = comments.size();
                    // The list is copied into an array of exactly its size. An empty page with
                    // nothing to append gives a zero-length array, not null.
                    apiResult.comments = new JsonMapper.Comment[l];
                    for (int j2 =0; j2 < l; j2++)
                    {
                        apiResult.comments[j2] = comments.get(j2);
                    }

                    return apiResult;
                }
            }
            catch (JSONException e)
            {
                // return null
            }
        }

        return null;
    }

    // parse data from string API to video objects
    public static ApiResult
    parseVideos(ApiRequest request, ApiResult previousResult, String[] favoritesIds)
    {
        // result to return
        ApiResult apiResult = new ApiResult();

        // pointer to request object
        ApiRequest apiRequest = request;

        // make sure there is a result set to parse
        String resultSet = "";
        // Parses a page of video objects into VideoItems. favoritesIds sets each item's favourite
        // flag. It returns null for an empty resultSet, a missing "data" array or any
        // JSONException. Otherwise the previous videos, when appending, come first, followed by
        // the public videos of this page.
        if (apiRequest != null && apiRequest.resultSet != null && apiRequest.resultSet.length() > 0)
        {
            resultSet = apiRequest.resultSet;

            try
            {
                JSONObject json = new JSONObject(resultSet);

                // next page url
                JSONObject paging = null;
                if (json.has("paging"))
                {
                    paging = json.getJSONObject("paging");
                    if (paging.has("next"))
                    {
                        String value = paging.getString("next");
                        if (value != null && value.length() > 0 && !value.equals("null"))
                        {
                            apiResult.nextPage = paging.getString("next");
                        }
                    }
                }

                // the data container
                JSONArray data = null;
                if (json.has("data"))
                {
                    data = json.getJSONArray("data");
                }

                if (data != null)
                {
                    // collected items
                    ArrayList<JsonMapper.VideoItem> videos = new ArrayList<>();

                    // keep the previous items when appending
                    if (apiRequest.appendToPrevious)
                    {
                        // Needs previousResult with videos set whenever appendToPrevious is true.
                        int currentLength = previousResult.videos.length;
                        videos.addAll(Arrays.asList(previousResult.videos).subList(0, currentLength));
                    }

                    // item holder
                    JsonMapper.VideoItem item;

                    // loop through each instance of data
                    for (int i = 0, j = data.length(); i < j; i++)
                    {
                        // create item
                        item = new JsonMapper.VideoItem();

                        // get data item
                        JSONObject v = data.getJSONObject(i);

                        // skip if private
                        boolean skip = false;
                        if (v.has("privacy"))
                        {
                            JSONObject privacy = v.getJSONObject("privacy");
                            // An entry is dropped when privacy.view exists and is anything other
                            // than "anybody". With no privacy object or no view key the entry is
                            // kept.
                            skip = privacy.has("view") && !privacy.getString("view").equals("anybody");
                        }

                        // Type 3 marks a video. Missing text fields become "". isFavourite is true
                        // when RecordStore.containsString finds the video's uri in favoritesIds.
                        if (!skip)
                        {
                            // type: video
                            item.type = 3;

                            // uri
                            item.videoId = (v.has("uri") ? v.getString("uri") : "");

                            // title
                            item.title = (v.has("name") ? v.getString("name") : "");

                            // description
                            item.description = (v.has("description") ? v.getString("description") : "");

                            // created date
                            item.date = (v.has("created_time") ? formatDate(v.getString("created_time")) : "");

                            // duration
                            item.duration = (v.has("duration") ? TimeUtils.formatSecondsString(v.getString("duration")) : "");

                            // favorite flag
                            item.isFavourite = RecordStore.containsString(favoritesIds, item.videoId);

                            // thumbnail images
                            if (v.has("pictures"))
                            {
                                JSONObject vPictures = null;
                                // A "pictures" key holding JSON null is skipped here, instead of
                                // getJSONObject throwing and the whole page failing.
                                if (!v.isNull("pictures"))
                                {
                                    vPictures = v.getJSONObject("pictures");
                                }

                                // thumbnails
                                if (vPictures != null && vPictures.has("sizes"))
                                {
                                    JSONArray pSizes = vPictures.getJSONArray("sizes");

                                    if (pSizes != null)
                                    {
                                        // Picks the default, medium and large thumbnails by width
                                        // band. The item starts fresh, so bands with no match keep
                                        // the VideoItem's own defaults.
                                        item = readVideoThumbs(pSizes, item);
                                    }
                                }
                            }

                            // stats
                            if (v.has("stats"))
                            {
                                // read "stats" object
                                JSONObject vStats = v.getJSONObject("stats");

                                // Counts are kept as the API's text, not as numbers. A JSON null
                                // value becomes the text "null".
                                item.viewCount = (vStats.has("plays") ? vStats.getString("plays") : "");
                                item.likeCount = (vStats.has("likes") ? vStats.getString("likes") : "");
                            }

                            // store user details in item
                            if (v.has("user"))
                            {
                                // Copies the uploader's uri, name, location, bio and a portrait of
                                // up to 100 pixels onto the item.
                                item = readUserFields(v.getJSONObject("user"), item);
                            }
                        }

                        // create instance
                        if (!skip)
                        {
                            // Only entries that passed the privacy check are added. A dropped
                            // entry's VideoItem is simply discarded.
                            videos.add(item);
                        }
                    }

                    // move arraylist to array
                    int l = videos.size();
                    apiResult.videos = new JsonMapper.VideoItem[l];
                    for (int j2 =0; j2 < l; j2++)
                    {
                        apiResult.videos[j2] = videos.get(j2);
                    }

                    return apiResult;
                }
            }
            catch (JSONException e)
            {
                // return null
            }
        }

        return null;
    }

    // parse data from string API to video object
    public static ApiResult
    parseSingleVideo(ApiRequest request, ApiResult previousResult, String[] favoritesIds)
    {
        // result to return
        ApiResult apiResult = new ApiResult();

        // pointer to request object
        ApiRequest apiRequest = request;

        // make sure there is a result set to parse
        String resultSet = "";
        // Reads one video object rather than a paged list, so the result holds a single item and
        // nextPage stays null. A private video or a JSONException gives null. previousResult is
        // not used here.
        if (apiRequest != null && apiRequest.resultSet != null && apiRequest.resultSet.length() > 0)
        {
            resultSet = apiRequest.resultSet;

            try
            {
                // skip if private
                boolean skip = false;

                // create item
                JsonMapper.VideoItem item = new JsonMapper.VideoItem();

                // get video object
                JSONObject v = new JSONObject(resultSet);

                // skip if private
                if (v.has("privacy"))
                {
                    JSONObject privacy = v.getJSONObject("privacy");
                    // The privacy check is the same as in parseVideos: any view other than
                    // "anybody" rejects the video.
                    skip = privacy.has("view") && !privacy.getString("view").equals("anybody");
                }

                if (!skip)
                {
                    // type: video
                    item.type = 3;

                    // uri
                    item.videoId = (v.has("uri") ? v.getString("uri") : "");

                    // title
                    item.title = (v.has("name") ? v.getString("name") : "");

                    // description
                    item.description = (v.has("description") ? v.getString("description") : "");

                    // created date
                    item.date = (v.has("created_time") ? formatDate(v.getString("created_time")) : "");

                    // duration
                    item.duration = (v.has("duration") ? TimeUtils.formatSecondsString(v.getString("duration")) : "");

                    // favorite flag
                    item.isFavourite = RecordStore.containsString(favoritesIds, item.videoId);

                    // thumbnail images
                    if (v.has("pictures"))
                    {
                        JSONObject vPictures = null;
                        if (!v.isNull("pictures"))
                        {
                            vPictures = v.getJSONObject("pictures");
                        }

                        // thumbnails
                        if (vPictures != null && vPictures.has("sizes"))
                        {
                            JSONArray pSizes = vPictures.getJSONArray("sizes");

                            if (pSizes != null)
                            {
                                item = readVideoThumbs(pSizes, item);
                            }
                        }
                    }

                    // stats
                    if (v.has("stats"))
                    {
                        // read "stats" object
                        JSONObject vStats = v.getJSONObject("stats");

                        item.viewCount = (vStats.has("plays") ? vStats.getString("plays") : "");
                        item.likeCount = (vStats.has("likes") ? vStats.getString("likes") : "");
                    }

                    // store user details in item
                    if (v.has("user"))
                    {
                        item = readUserFields(v.getJSONObject("user"), item);
                    }
                }

                // create instance
                if (!skip)
                {
                    // create new instance
                    apiResult.videos = new JsonMapper.VideoItem[1];
                    // The single parsed video is returned in a one-element array so that callers
                    // can treat it like a page.
                    apiResult.videos[0] = item;

                    return apiResult;
                }
            }
            catch (JSONException e)
            {
                // return null
            }
        }

        return null;
    }

    // parse channels into video items
    public static ApiResult
    parseChannels(Resources resources, ApiRequest request, ApiResult previousResult, String[] favoritesIds)
    {
        // result to return
        ApiResult apiResult = new ApiResult();

        // pointer to request object
        ApiRequest apiRequest = request;

        // make sure there is a result set to parse
        String resultSet = "";
        // Maps a page of channels onto VideoItems with type 1 and the channel's uri in channelId.
        // A channel without "uri" makes getString throw, and then the whole page returns null. It
        // adds a banner image and a localized subscriber label, and appending works the same way
        // as in parseVideos.
        if (apiRequest != null && apiRequest.resultSet != null && apiRequest.resultSet.length() > 0)
        {
            resultSet = apiRequest.resultSet;

            try
            {
                JSONObject json = new JSONObject(resultSet);

                // next page url
                JSONObject paging = null;
                if (json.has("paging"))
                {
                    paging = json.getJSONObject("paging");
                    if (paging.has("next"))
                    {
                        String value = paging.getString("next");
                        if (value != null && value.length() > 0 && !value.equals("null"))
                        {
                            apiResult.nextPage = paging.getString("next");
                        }
                    }
                }

                // the data container
                JSONArray data = null;
                if (json.has("data"))
                {
                    data = json.getJSONArray("data");
                }

                if (data != null)
                {
                    // collected items
                    ArrayList<JsonMapper.VideoItem> videos = new ArrayList<>();

                    // keep the previous items when appending
                    if (apiRequest.appendToPrevious)
                    {
                        int currentLength = previousResult.videos.length;
                        videos.addAll(Arrays.asList(previousResult.videos).subList(0, currentLength));
                    }

                    // item holder
                    JsonMapper.VideoItem item;

                    // loop through each instance of data
                    for (int i = 0, j = data.length(); i < j; i++)
                    {
                        // create item
                        item = new JsonMapper.VideoItem();

                        // get data item
                        JSONObject v = data.getJSONObject(i);

                        // skip if private
                        boolean skip = false;
                        if (v.has("privacy"))
                        {
                            JSONObject privacy = v.getJSONObject("privacy");
                            skip = privacy.has("view") && !privacy.getString("view").equals("anybody");
                        }

                        // Channels go into channelId, not videoId. isFavourite is checked against
                        // that channel uri.
                        if (!skip)
                        {
                            // type: channel
                            item.type = 1;

                            // uri - do not confuse with "link"
                            item.channelId = v.getString("uri");

                            // title
                            item.title = (v.has("name") ? v.getString("name") : "");

                            // description
                            item.description = (v.has("description") ? v.getString("description") : "");

                            // favorite flag
                            item.isFavourite = RecordStore.containsString(favoritesIds, item.channelId);

                            // thumbnail images
                            if (v.has("pictures"))
                            {
                                JSONObject vPictures = null;
                                if (!v.isNull("pictures"))
                                {
                                    vPictures = v.getJSONObject("pictures");
                                }

                                // thumbnails
                                if (vPictures != null && vPictures.has("sizes"))
                                {
                                    JSONArray pSizes = vPictures.getJSONArray("sizes");

                                    if (pSizes != null)
                                    {
                                        // Channel pictures go through the same three width bands
                                        // as videos.
                                        item = readVideoThumbs(pSizes, item);
                                    }
                                }
                            }

                            // header images
                            if (v.has("header"))
                            {
                                JSONObject vHeader = null;
                                if (!v.isNull("header"))
                                {
                                    vHeader = v.getJSONObject("header");
                                }

                                // header image
                                if (vHeader != null && vHeader.has("sizes"))
                                {
                                    JSONArray pSizes = vHeader.getJSONArray("sizes");

                                    if (pSizes != null)
                                    {
                                        // The widest header picture becomes the item's
                                        // bannerImage.
                                        item = readVideoHeader(pSizes, item);
                                    }
                                }
                            }

                            // metadata
                            if (v.has("metadata"))
                            {
                                JSONObject vMeta = v.getJSONObject("metadata");
                                if (vMeta.has("connections"))
                                {
                                    JSONObject vConn = vMeta.getJSONObject("connections");
                                    if (vConn.has("users"))
                                    {
                                        JSONObject vUsers = vConn.getJSONObject("users");
                                        // metadata.connections.users.total is preferred. A "users"
                                        // key inside the same object is read only when total is
                                        // missing.
                                        if (vUsers.has("total"))
                                        {
                                            String subscribers = vUsers.getString("total");
                                            // The count is formatted into the count_subscribers
                                            // string, so subscriberCount holds display text such
                                            // as a number followed by a word from the resources.
                                            item.subscriberCount = resources.getString(R.string.count_subscribers, subscribers);
                                        }
                                        else if (vUsers.has("users"))
                                        {
                                            String subscribers = vUsers.getString("users");
                                            item.subscriberCount = resources.getString(R.string.count_subscribers, subscribers);
                                        }
                                    }
                                }
                            }
                        }

                        // create instance
                        if (!skip)
                        {
                            // Private channels were dropped by the check above, the same way as in
                            // parseVideos.
                            videos.add(item);
                        }
                    }

                    // move arraylist to array
                    int l = videos.size();
                    apiResult.videos = new JsonMapper.VideoItem[l];
                    for (int j2 =0; j2 < l; j2++)
                    {
                        apiResult.videos[j2] = videos.get(j2);
                    }

                    return apiResult;
                }
            }
            catch (JSONException e)
            {
                // return null
            }
        }

        return null;
    }

    // parse single channel from string API to video item
    public static ApiResult
    parseSingleChannel(Resources resources, ApiRequest request, String[] favoritesIds)
    {
        // result to return
        ApiResult apiResult = new ApiResult();

        // pointer to request object
        ApiRequest apiRequest = request;

        // make sure there is a result set to parse
        String resultSet = "";
        // Reads one channel object, not a page. A private channel, a missing "uri" or any
        // JSONException gives null. Besides the fields parseChannels sets, it copies the title
        // into channelName and reads the owner's uri, name, location, bio and a portrait of up to
        // 300 pixels.
        if (apiRequest != null && apiRequest.resultSet != null && apiRequest.resultSet.length() > 0)
        {
            resultSet = apiRequest.resultSet;

            try
            {
                JSONObject json = new JSONObject(resultSet);

                // skip if private
                boolean skip = false;
                if (json.has("privacy"))
                {
                    JSONObject privacy = json.getJSONObject("privacy");
                    skip = privacy.has("view") && !privacy.getString("view").equals("anybody");
                }

                if (!skip)
                {
                    // create item
                    JsonMapper.VideoItem item = new JsonMapper.VideoItem();

                    // type: channel
                    item.type = 1;

                    // uri - do not confuse with "link"
                    item.channelId = json.getString("uri");

                    // title
                    item.title = (json.has("name") ? json.getString("name") : "");
                    // The channel's own title is also stored as channelName on this single item,
                    // which parseChannels does not do.
                    item.channelName = item.title;

                    // description
                    item.description = (json.has("description") ? json.getString("description") : "");

                    // favorite flag
                    item.isFavourite = RecordStore.containsString(favoritesIds, item.channelId);

                    // thumbnail images
                    if (json.has("pictures"))
                    {
                        JSONObject vPictures = null;
                        if (!json.isNull("pictures"))
                        {
                            vPictures = json.getJSONObject("pictures");
                        }

                        // thumbnails
                        if (vPictures != null && vPictures.has("sizes"))
                        {
                            JSONArray pSizes = vPictures.getJSONArray("sizes");

                            if (pSizes != null)
                            {
                                item = readVideoThumbs(pSizes, item);
                            }
                        }
                    }

                    // header images
                    if (json.has("header"))
                    {
                        JSONObject vHeader = null;
                        if (!json.isNull("header"))
                        {
                            vHeader = json.getJSONObject("header");
                        }

                        // header image
                        if (vHeader != null && vHeader.has("sizes"))
                        {
                            JSONArray pSizes = vHeader.getJSONArray("sizes");

                            if (pSizes != null)
                            {
                                item = readVideoHeader(pSizes, item);
                            }
                        }
                    }

                    // metadata
                    if (json.has("metadata"))
                    {
                        JSONObject vMeta = json.getJSONObject("metadata");
                        if (vMeta.has("connections"))
                        {
                            JSONObject vConn = vMeta.getJSONObject("connections");
                            if (vConn.has("users"))
                            {
                                JSONObject vUsers = vConn.getJSONObject("users");
                                if (vUsers.has("total"))
                                {
                                    String subscribers = vUsers.getString("total");
                                    item.subscriberCount = resources.getString(R.string.count_subscribers, subscribers);
                                }
                                else if (vUsers.has("users"))
                                {
                                    String subscribers = vUsers.getString("users");
                                    item.subscriberCount = resources.getString(R.string.count_subscribers, subscribers);
                                }
                            }
                        }
                    }

                    // get user details
                    if (json.has("user"))
                    {
                        JSONObject user = json.getJSONObject("user");

                        item.userId = (user.has("uri") ? user.getString("uri") : "");
                        item.userName = (user.has("name") ? user.getString("name") : "");
                        item.userLocation = (user.has("location") ? blankIfNull(user.getString("location")) : "");
                        item.userBio = (user.has("bio") ? user.getString("bio") : "");

                        // user image
                        if (user.has("pictures") && !user.isNull("pictures"))
                        {
                            JSONObject uPictures = user.getJSONObject("pictures");
                            if (uPictures.has("sizes"))
                            {
                                JSONArray thumbsArray = uPictures.getJSONArray("sizes");
                                // This owner portrait may be up to 300 pixels wide, while
                                // readUserFields caps at 100.
                                item.userPicture = pickThumbUrl(thumbsArray, 300);
                            }
                        }
                    }

                    apiResult.videos = new JsonMapper.VideoItem[1];
                    apiResult.videos[0] = item;

                    return apiResult;
                }
            }
            catch (JSONException e)
            {
                // return null
            }
        }

        return null;
    }

    // parse categories
    public static Category[]
    parseCategories(ApiRequest request)
    {
        Category[] categories = null;

        // pointer to request object
        ApiRequest apiRequest = request;

        // make sure there is a result set to parse
        String resultSet = "";

        // Returns a Category array, not an ApiResult, and has no paging, appending or privacy
        // filter. It returns null when the request, resultSet or "data" is missing or any
        // JSONException occurs. id and name are null when their keys are absent, and the counts
        // default to 0.
        if (apiRequest != null && apiRequest.resultSet != null && apiRequest.resultSet.length() > 0)
        {
            try
            {
                resultSet = apiRequest.resultSet;
                JSONObject json = new JSONObject(resultSet);
                JSONArray data = (json.has("data") ? json.getJSONArray("data") : null);

                if (data != null)
                {
                    int length = data.length();

                    // collected items
                    ArrayList<Category> cats = new ArrayList<>(length);

                    // loop through each instance of data
                    for (int i = 0, j = data.length(); i < j; i++)
                    {
                        // create object
                        Category cat = new Category();

                        JSONObject obj = data.getJSONObject(i);

                        cat.id = obj.has("uri") ? obj.getString("uri") : null;
                        cat.name = obj.has("name") ? obj.getString("name") : null;

                        JSONObject metadata = obj.has("metadata") ? obj.getJSONObject("metadata") : null;
                        if (metadata != null)
                        {
                            JSONObject connections = metadata.has("connections") ? metadata.getJSONObject("connections") : null;
                            if (connections != null)
                            {
                                JSONObject channels = connections.has("channels") ? connections.getJSONObject("channels") : null;
                                if (channels != null)
                                {
                                    // Each count is 0 when its connection or its total is missing.
                                    // getInt also throws on a non-numeric total, which fails the
                                    // whole parse.
                                    cat.channelCount = channels.has("total") ? channels.getInt("total") : 0;
                                }
                                JSONObject groups = connections.has("groups") ? connections.getJSONObject("groups") : null;
                                if (groups != null)
                                {
                                    cat.groupCount = groups.has("total") ? groups.getInt("total") : 0;
                                }
                                JSONObject users = connections.has("users") ? connections.getJSONObject("users") : null;
                                if (users != null)
                                {
                                    cat.userCount = users.has("total") ? users.getInt("total") : 0;
                                }
                                JSONObject videos = connections.has("videos") ? connections.getJSONObject("videos") : null;
                                if (videos != null)
                                {
                                    cat.videoCount = videos.has("total") ? videos.getInt("total") : 0;
                                }
                            }
                        }

                        JSONObject pictures = obj.has("pictures") ? obj.getJSONObject("pictures") : null;
                        if (pictures != null)
                        {
                            JSONArray sizes = pictures.has("sizes") ? pictures.getJSONArray("sizes") : null;
                            if (sizes != null)
                            {
                                // Fills the three thumbnail bands, starting from widths of 0 on
                                // the new Category.
                                cat = readCategoryThumbs(sizes, cat);
                            }
                        }

                        JSONArray subcats = obj.has("subcategories") ? obj.getJSONArray("subcategories") : null;
                        if (subcats != null)
                        {
                            // The array is sized to the subcategory list. Each slot holds the
                            // subcategory's uri in first and its name in second, and either is
                            // null when its key is absent.
                            cat.subcategories = new JsonMapper.TextPair[subcats.length()];

                            for (int i2 = 0, j2 = subcats.length(); i2 < j2; i2++)
                            {
                                JSONObject sub = subcats.getJSONObject(i2);
                                cat.subcategories[i2] = new JsonMapper.TextPair();
                                cat.subcategories[i2].first = sub.has("uri") ? sub.getString("uri") : null;
                                cat.subcategories[i2].second = sub.has("name") ? sub.getString("name") : null;
                            }
                        }

                        // add to return array
                        cats.add(cat);
                    }

                    // move arraylist to array
                    int l = cats.size();
                    categories = new Category[l];
                    for (int j2 =0; j2 < l; j2++)
                    {
                        categories[j2] = cats.get(j2);
                    }

                    return categories;
                }
            }
            catch (JSONException je)
            {
                // return null
            }
        }

        return null;
    }

    // parse groups
    public static ApiResult
    parseGroups(Resources resources, ApiRequest request, ApiResult previousResult)
    {
        // result to return
        ApiResult apiResult = new ApiResult();

        // pointer to request object
        ApiRequest apiRequest = request;

        // make sure there is a result set to parse
        String resultSet = "";
        // Parses a page of groups. It drops private ones, adds a banner header, localized
        // subscriber and video labels, owner details and the group's privacy settings. It returns
        // null for an empty resultSet, a missing "data" array or any JSONException, including a
        // group without "uri". Appending follows the same rule as the other list parsers.
        if (apiRequest != null && apiRequest.resultSet != null && apiRequest.resultSet.length() > 0)
        {
            resultSet = apiRequest.resultSet;

            try
            {
                JSONObject json = new JSONObject(resultSet);

                // next page url
                JSONObject paging = null;
                if (json.has("paging"))
                {
                    paging = json.getJSONObject("paging");
                    if (paging.has("next"))
                    {
                        String value = paging.getString("next");
                        if (value != null && value.length() > 0 && !value.equals("null"))
                        {
                            apiResult.nextPage = paging.getString("next");
                        }
                    }
                }

                // the data container
                JSONArray data = null;
                if (json.has("data"))
                {
                    data = json.getJSONArray("data");
                }

                if (data != null)
                {
                    // collected items
                    ArrayList<Group> items = new ArrayList<>();

                    // keep the previous items when appending
                    if (apiRequest.appendToPrevious)
                    {
                        int currentLength = previousResult.groups.length;
                        // Needs previousResult with groups set when appending.
                        items.addAll(Arrays.asList(previousResult.groups).subList(0, currentLength));
                    }

                    // item holder
                    Group item;

                    // loop through each instance of data
                    for (int i = 0, j = data.length(); i < j; i++)
                    {
                        // create item
                        item = new Group();

                        // get data item
                        JSONObject v = data.getJSONObject(i);

                        // skip if private
                        boolean skip = false;
                        if (v.has("privacy"))
                        {
                            JSONObject privacy = v.getJSONObject("privacy");
                            skip = privacy.has("view") && !privacy.getString("view").equals("anybody");
                        }

                        // id is read with getString, so a group without "uri" throws and the whole
                        // page returns null. Dates pass through formatDate.
                        if (!skip)
                        {
                            // uri
                            item.id = v.getString("uri");

                            // title
                            item.name = (v.has("name") ? v.getString("name") : "");

                            // description
                            item.description = (v.has("description") ? v.getString("description") : "");

                            // created date
                            item.timestamp = (v.has("created_time") ? formatDate(v.getString("created_time")) : "");

                            // modified date
                            item.lastModified = (v.has("modified_time") ? formatDate(v.getString("modified_time")) : "");

                            // thumbnail images
                            if (v.has("pictures"))
                            {
                                JSONObject vPictures = null;
                                if (!v.isNull("pictures"))
                                {
                                    vPictures = v.getJSONObject("pictures");
                                }

                                // thumbnails
                                if (vPictures != null && vPictures.has("sizes"))
                                {
                                    JSONArray pSizes = vPictures.getJSONArray("sizes");

                                    if (pSizes != null)
                                    {
                                        // Groups keep only the default (200–295) and large (640
                                        // and up) bands.
                                        item = readGroupThumbs(pSizes, item);
                                    }
                                }
                            }

                            // header images
                            if (v.has("header"))
                            {
                                JSONObject vHeader = null;
                                if (!v.isNull("header"))
                                {
                                    vHeader = v.getJSONObject("header");
                                }

                                // header image
                                if (vHeader != null && vHeader.has("sizes"))
                                {
                                    JSONArray pSizes = vHeader.getJSONArray("sizes");

                                    if (pSizes != null)
                                    {
                                        item = readGroupHeader(pSizes, item);
                                    }
                                }
                            }

                            // metadata
                            if (v.has("metadata"))
                            {
                                JSONObject vMeta = v.getJSONObject("metadata");
                                if (vMeta.has("connections"))
                                {
                                    JSONObject vConn = vMeta.getJSONObject("connections");
                                    if (vConn.has("users"))
                                    {
                                        JSONObject vUsers = vConn.getJSONObject("users");
                                        if (vUsers.has("total"))
                                        {
                                            String subscribers = vUsers.getString("total");
                                            item.subscriberCount = resources.getString(R.string.count_subscribers, subscribers);
                                        }
                                        else if (vUsers.has("users"))
                                        {
                                            String subscribers = vUsers.getString("users");
                                            item.subscriberCount = resources.getString(R.string.count_subscribers, subscribers);
                                        }
                                    }

                                    // videos
                                    if (vConn.has("videos"))
                                    {
                                        JSONObject vVideos = vConn.getJSONObject("videos");
                                        if (vVideos.has("total"))
                                        {
                                            String videos = vVideos.getString("total");
                                            // videoCount becomes the count_videos label. Unlike
                                            // subscribers, there is no fallback key when total is
                                            // missing.
                                            item.videoCount = resources.getString(R.string.count_videos, videos);
                                        }
                                    }
                                }
                            }

                            // user
                            if (v.has("user"))
                            {
                                JSONObject vUser = v.getJSONObject("user");

                                // uri
                                item.userId = (vUser.has("uri") ? vUser.getString("uri") : "");
                                // user name
                                item.userName = (vUser.has("name") ? vUser.getString("name") : "");
                                // location
                                item.userLocation = (vUser.has("location") ? blankIfNull(vUser.getString("location")) : "");
                                // bio
                                item.userBio = (vUser.has("bio") ? vUser.getString("bio") : "");
                                // joined date
                                item.userCreated = (vUser.has("created_time") ? formatDate(vUser.getString("created_time")) : "");

                                // portrait
                                if (vUser.has("pictures") && !vUser.isNull("pictures"))
                                {
                                    JSONObject vuPictures = vUser.getJSONObject("pictures");
                                    if (vuPictures.has("sizes"))
                                    {
                                        // The owner's thumbnail is the widest picture of at most
                                        // 300 pixels.
                                        item.userThumb = pickThumbUrl(vuPictures.getJSONArray("sizes"), 300);
                                    }
                                }
                            }

                            // privacy
                            if (v.has("privacy"))
                            {
                                // The privacy object is read a second time to copy all six
                                // settings. Groups that reach this point have a view of "anybody"
                                // or no view key at all.
                                JSONObject vPrivate = v.getJSONObject("privacy");

                                // privacy view
                                item.privacyView = (vPrivate.has("view") ? vPrivate.getString("view") : "");
                                // join
                                item.privacyJoin = (vPrivate.has("join") ? vPrivate.getString("join") : "");
                                // videos
                                item.privacyVideos = (vPrivate.has("videos") ? vPrivate.getString("videos") : "");
                                // comment
                                item.privacyComment = (vPrivate.has("comment") ? vPrivate.getString("comment") : "");
                                // forums
                                item.privacyForums = (vPrivate.has("forums") ? vPrivate.getString("forums") : "");
                                // invite
                                item.privacyInvite = (vPrivate.has("invite") ? vPrivate.getString("invite") : "");
                            }
                        }

                        // create instance
                        if (!skip)
                        {
                            items.add(item);
                        }
                    }

                    // move arraylist to array
                    int l = items.size();
                    apiResult.groups = new Group[l];
                    for (int j2 =0; j2 < l; j2++)
                    {
                        apiResult.groups[j2] = items.get(j2);
                    }

                    return apiResult;
                }
            }
            catch (JSONException e)
            {
                // return null
            }
        }

        return null;
    }

    // parse single Vimeo group item
    public static ApiResult
    parseSingleGroup(Resources resources, ApiRequest request)
    {
        // Reads one group object. It returns null when resources or request is null, when the
        // group is private or when a JSONException occurs. An empty resultSet makes the JSONObject
        // constructor throw, so it also returns null. The fields are filled in the same way as in
        // parseGroups.
        ApiResult apiResult = null;

        try
        {
            if (resources != null && request != null)
            {
                // create & initialize item to return
                Group item = new Group();
                // get main json object
                JSONObject json = new JSONObject(request.resultSet);

                boolean skip = false;
                // skip if private
                if (json.has("privacy"))
                {
                    JSONObject privacy = json.getJSONObject("privacy");
                    skip = privacy.has("view") && !privacy.getString("view").equals("anybody");
                }

                // apiResult is created only inside this branch, so a private group leaves it null.
                if (!skip)
                {
                    // uri
                    item.id = json.getString("uri");
                    // name
                    item.name = (json.has("name") ? json.getString("name") : "");
                    // description
                    item.description = (json.has("description") ? json.getString("description") : "");
                    // created date
                    item.timestamp = (json.has("created_time") ? formatDate(json.getString("created_time")) : "");
                    // modified date
                    item.lastModified = (json.has("modified_time") ? formatDate(json.getString("modified_time")) : "");

                    // thumbnail images
                    if (json.has("pictures"))
                    {
                        JSONObject vPictures = null;
                        if (!json.isNull("pictures"))
                        {
                            vPictures = json.getJSONObject("pictures");
                        }

                        // thumbnails
                        if (vPictures != null && vPictures.has("sizes"))
                        {
                            JSONArray pSizes = vPictures.getJSONArray("sizes");

                            if (pSizes != null)
                            {
                                item = readGroupThumbs(pSizes, item);
                            }
                        }
                    }

                    // header images
                    if (json.has("header"))
                    {
                        JSONObject vHeader = null;
                        if (!json.isNull("header"))
                        {
                            vHeader = json.getJSONObject("header");
                        }

                        // header image
                        if (vHeader != null && vHeader.has("sizes"))
                        {
                            JSONArray pSizes = vHeader.getJSONArray("sizes");

                            if (pSizes != null)
                            {
                                item = readGroupHeader(pSizes, item);
                            }
                        }
                    }

                    // metadata
                    if (json.has("metadata"))
                    {
                        JSONObject vMeta = json.getJSONObject("metadata");
                        if (vMeta.has("connections"))
                        {
                            JSONObject vConn = vMeta.getJSONObject("connections");
                            if (vConn.has("users"))
                            {
                                JSONObject vUsers = vConn.getJSONObject("users");
                                if (vUsers.has("total"))
                                {
                                    String subscribers = vUsers.getString("total");
                                    item.subscriberCount = resources.getString(R.string.count_subscribers, subscribers);
                                }
                                else if (vUsers.has("users"))
                                {
                                    String subscribers = vUsers.getString("users");
                                    item.subscriberCount = resources.getString(R.string.count_subscribers, subscribers);
                                }
                            }

                            // videos
                            if (vConn.has("videos"))
                            {
                                JSONObject vVideos = vConn.getJSONObject("videos");
                                if (vVideos.has("total"))
                                {
                                    String videos = vVideos.getString("total");
                                    item.videoCount = resources.getString(R.string.count_videos, videos);
                                }
                            }
                        }
                    }

                    if (json.has("user"))
                    {
                        JSONObject vUser = json.getJSONObject("user");

                        // uri
                        item.userId = (vUser.has("uri") ? vUser.getString("uri") : "");
                        // user name
                        item.userName = (vUser.has("name") ? vUser.getString("name") : "");
                        // location
                        item.userLocation = (vUser.has("location") ? blankIfNull(vUser.getString("location")) : "");
                        // bio
                        item.userBio = (vUser.has("bio") ? vUser.getString("bio") : "");
                        // joined date
                        item.userCreated = (vUser.has("created_time") ? formatDate(vUser.getString("created_time")) : "");

                        // portrait
                        if (vUser.has("pictures") && !vUser.isNull("pictures"))
                        {
                            JSONObject vuPictures = vUser.getJSONObject("pictures");
                            if (vuPictures.has("sizes"))
                            {
                                item.userThumb = pickThumbUrl(vuPictures.getJSONArray("sizes"), 300);
                            }
                        }
                    }

                    // privacy
                    if (json.has("privacy"))
                    {
                        JSONObject vPrivate = json.getJSONObject("privacy");

                        // privacy view
                        item.privacyView = (vPrivate.has("view") ? vPrivate.getString("view") : "");
                        // join
                        item.privacyJoin = (vPrivate.has("join") ? vPrivate.getString("join") : "");
                        // videos
                        item.privacyVideos = (vPrivate.has("videos") ? vPrivate.getString("videos") : "");
                        // comment
                        item.privacyComment = (vPrivate.has("comment") ? vPrivate.getString("comment") : "");
                        // forums
                        item.privacyForums = (vPrivate.has("forums") ? vPrivate.getString("forums") : "");
                        // invite
                        item.privacyInvite = (vPrivate.has("invite") ? vPrivate.getString("invite") : "");
                    }

                    // create new instance
                    apiResult = new ApiResult();
                    // create return items array
                    apiResult.groups = new Group[1];
                    // put item in array
                    apiResult.groups[0] = item;
                }
            }
        }
        catch (JSONException e)
        {
            // return null
            apiResult = null;
        }

        return apiResult;
    }

    // parse channel items
    public static ApiResult
    parseChannelItems(Resources resources, ApiRequest request, ApiResult previousResult, boolean showPrivate)
    {
        // result to return
        ApiResult apiResult = new ApiResult();

        // pointer to request object
        ApiRequest apiRequest = request;

        // make sure there is a result set to parse
        String resultSet = "";
        // Parses a page of channels into Channel objects. showPrivate keeps entries whose privacy
        // view is not "anybody", which the other list parsers always drop. The video count is read
        // before the privacy decision and only when resources is non-null. It returns null for an
        // empty resultSet, a missing "data" array or any JSONException.
        if (apiRequest != null && apiRequest.resultSet != null && apiRequest.resultSet.length() > 0)
        {
            resultSet = apiRequest.resultSet;

            try
            {
                JSONObject json = new JSONObject(resultSet);

                // next page url
                JSONObject paging = null;
                if (json.has("paging"))
                {
                    paging = json.getJSONObject("paging");
                    if (paging.has("next"))
                    {
                        String value = paging.getString("next");
                        if (value != null && value.length() > 0 && !value.equals("null"))
                        {
                            apiResult.nextPage = paging.getString("next");
                        }
                    }
                }

                // the data container
                JSONArray data = null;
                if (json.has("data"))
                {
                    data = json.getJSONArray("data");
                }

                if (data != null)
                {
                    // collected items
                    ArrayList<Channel> items = new ArrayList<>();

                    // keep the previous items when appending
                    if (apiRequest.appendToPrevious)
                    {
                        int currentLength = previousResult.channels.length;
                        // The list is rebuilt with room for the earlier channels before they are
                        // copied in. previousResult must have channels set.
                        items = new ArrayList<>(currentLength);
                        items.addAll(Arrays.asList(previousResult.channels).subList(0, currentLength));
                    }

                    // item holder
                    Channel item;

                    // loop through each instance of data
                    for (int i = 0, j = data.length(); i < j; i++)
                    {
                        // create item
                        item = new Channel();

                        // get data item
                        JSONObject v = data.getJSONObject(i);

                        // skip if private
                        boolean skip = false;
                        if (v.has("privacy"))
                        {
                            JSONObject privacy = v.getJSONObject("privacy");
                            // The rule is the same as elsewhere, but the result here only matters
                            // when showPrivate is false.
                            skip = privacy.has("view") && privacy.getString("view") != null && !privacy.getString("view").equals("anybody");
                        }

                        if (v.has("metadata") && resources != null)
                        {
                            JSONObject metadata = v.getJSONObject("metadata");

                            if (metadata != null && metadata.has("connections"))
                            {
                                JSONObject con = metadata.getJSONObject("connections");

                                if (con != null && con.has("videos"))
                                {
                                    JSONObject videos = con.getJSONObject("videos");
                                    if (videos != null && videos.has("total"))
                                    {
                                        // videoCount is kept as a plain int, not a resource label.
                                        // A missing total leaves 0.
                                        item.videoCount = videos.getInt("total");
                                    }
                                }
                            }
                        }

                        // A private channel is kept when showPrivate is true. A kept channel must
                        // still have a "uri" or the page fails.
                        if (!skip || showPrivate)
                        {
                            // uri
                            item.id = v.getString("uri");

                            // title
                            item.name = (v.has("name") ? v.getString("name") : "");

                            // description
                            item.description = (v.has("description") ? v.getString("description") : "");

                            // thumbnail images
                            if (v.has("pictures"))
                            {
                                JSONObject vPictures = null;
                                if (!v.isNull("pictures"))
                                {
                                    vPictures = v.getJSONObject("pictures");
                                }

                                // thumbnails
                                if (vPictures != null && vPictures.has("sizes"))
                                {
                                    JSONArray pSizes = vPictures.getJSONArray("sizes");

                                    if (pSizes != null)
                                    {
                                        // Only the 200–295 band and the 640-and-up band are
                                        // filled. The Channel's other links stay "".
                                        item = readChannelThumbs(pSizes, item);
                                    }
                                }
                            }

                            // create instance
                            items.add(item);
                        }
                    }

                    // move arraylist to array
                    int l = items.size();
                    apiResult.channels = new Channel[l];
                    for (int j2 =0; j2 < l; j2++)
                    {
                        apiResult.channels[j2] = items.get(j2);
                    }

                    return apiResult;
                }
            }
            catch (JSONException e)
            {
                // return null
            }
        }

        return null;
    }

    // parse single channel item
    public static Channel
    parseSingleChannelItem(Resources resources, String item, boolean includePrivate)
    {
        // Parses a single channel from raw JSON text. It returns null for null or empty text, for
        // a private channel when includePrivate is false, and for any JSONException.
        Channel channel = null;

        if (item != null)
        {
            try
            {
                // Empty text skips parsing entirely, so channel stays null.
                if (item.length() > 0)
                {
                    // create new item
                    channel = new Channel();

                    JSONObject json = new JSONObject(item);

                    boolean skip = false;

                    if (json.has("privacy"))
                    {
                        JSONObject privacy = json.getJSONObject("privacy");
                        skip = privacy.has("view") && !privacy.getString("view").equals("anybody");
                    }

                    if (json.has("metadata") && resources != null)
                    {
                        JSONObject metadata = json.getJSONObject("metadata");

                        if (metadata != null && metadata.has("connections"))
                        {
                            JSONObject con = metadata.getJSONObject("connections");

                            if (con != null && con.has("videos"))
                            {
                                JSONObject videos = con.getJSONObject("videos");
                                if (videos != null && videos.has("total"))
                                {
                                    // The count is stored even for a channel that the privacy
                                    // check later throws away.
                                    channel.videoCount = videos.getInt("total");
                                }
                            }
                        }
                    }

                    // The privacy rule here is the same as in parseChannelItems, using
                    // includePrivate in place of showPrivate.
                    if (!skip || includePrivate)
                    {
                        // uri
                        channel.id = json.getString("uri");

                        // title
                        channel.name = (json.has("name") ? json.getString("name") : "");

                        // description
                        channel.description = (json.has("description") ? json.getString("description") : "");

                        // thumbnail images
                        if (json.has("pictures"))
                        {
                            JSONObject vPictures = null;
                            if (!json.isNull("pictures"))
                            {
                                vPictures = json.getJSONObject("pictures");
                            }

                            // thumbnails
                            if (vPictures != null && vPictures.has("sizes"))
                            {
                                JSONArray pSizes = vPictures.getJSONArray("sizes");

                                if (pSizes != null)
                                {
                                    channel = readChannelThumbs(pSizes, channel);
                                }
                            }
                        }

                    }
                    else
                    {
                        // private items are not returned
                        channel = null;
                    }
                }
            }
            catch (JSONException e)
            {
                // return null
                channel = null;
            }
        }

        return channel;
    }

    // parse users
    public static ApiResult
    parseUsers(Resources resources, ApiRequest request, ApiResult previousResult)
    {
        // Parses a page of users and drops private ones. It returns null when the request,
        // resultSet or "data" is missing, or when any JSONException occurs. Unlike the other list
        // parsers, appending is skipped when previousResult is null, and the method then returns
        // this page alone.
        ApiResult apiResult = new ApiResult();

        try
        {
            if (request != null && request.resultSet != null)
            {
                if (request.resultSet.length() > 0)
                {
                    // item holder
                    User item;
                    // main reference to vimeo json objects
                    JSONObject json = new JSONObject(request.resultSet);

                    // next page url
                    JSONObject paging = null;
                    if (json.has("paging"))
                    {
                        paging = json.getJSONObject("paging");
                        if (paging.has("next"))
                        {
                            String value = paging.getString("next");
                            if (value != null && value.length() > 0 && !value.equals("null"))
                            {
                                apiResult.nextPage = paging.getString("next");
                            }
                        }
                    }

                    // the data container
                    JSONArray data = null;
                    if (json.has("data"))
                    {
                        data = json.getJSONArray("data");
                    }

                    if (data != null)
                    {
                        // collected items
                        ArrayList<User> items = new ArrayList<>();

                        // keep the previous items when appending
                        if (request.appendToPrevious && previousResult != null)
                        {
                            int currentLength = previousResult.users.length;
                            items = new ArrayList<>(currentLength);
                            // previousResult.users must be set once previousResult is non-null.
                            items.addAll(Arrays.asList(previousResult.users).subList(0, currentLength));
                        }

                        // loop through each instance of data
                        for (int i = 0, j = data.length(); i < j; i++)
                        {
                            // create item
                            item = new User();

                            // get data item
                            JSONObject v = data.getJSONObject(i);

                            // skip if private
                            boolean skip = false;
                            if (v.has("privacy"))
                            {
                                JSONObject privacy = v.getJSONObject("privacy");
                                skip = privacy.has("view") && !privacy.getString("view").equals("anybody");
                            }

                            // A user without "uri" makes getString throw, and the whole page
                            // returns null.
                            if (!skip)
                            {
                                // uri
                                item.id = v.getString("uri");

                                // name
                                item.name = (v.has("name") ? v.getString("name") : "");

                                // bio
                                item.bio = (v.has("bio") ? v.getString("bio") : "");

                                // location
                                item.location = (v.has("location") ? blankIfNull(v.getString("location")) : "");

                                // created date
                                item.created = (v.has("created_time") ? formatDate(v.getString("created_time")) : "");

                                // user account type
                                item.accountType = (v.has("account") ? v.getString("account") : "");

                                // thumbnail images
                                if (v.has("pictures"))
                                {
                                    JSONObject vPictures = null;
                                    if (!v.isNull("pictures"))
                                    {
                                        vPictures = v.getJSONObject("pictures");
                                    }

                                    // user thumb
                                    if (vPictures != null && vPictures.has("sizes"))
                                    {
                                        JSONArray pSizes = vPictures.getJSONArray("sizes");

                                        if (pSizes != null)
                                        {
                                            // portrait is the widest picture up to 100 pixels, and
                                            // portraitLarge is the last picture that is 300 or
                                            // more wide.
                                            item = readUserThumbs(pSizes, item);
                                        }
                                    }
                                }

                                // user website link
                                if (v.has("websites"))
                                {
                                    // Only the first entry in websites is used. An empty array
                                    // leaves website null.
                                    JSONArray vWebsites = v.getJSONArray("websites");
                                    if (vWebsites.length() > 0)
                                    {
                                        // first website
                                        JSONObject vWebsite = vWebsites.getJSONObject(0);
                                        if (vWebsite.has("link"))
                                        {
                                            item.website = vWebsite.getString("link");
                                        }
                                    }
                                }

                                // metadata; user reference
                                if (v.has("metadata"))
                                {
                                    // Only channels, likes, albums and videos are read here. The
                                    // other meta fields stay null, unlike parseSingleUser.
                                    JSONObject vMeta = v.getJSONObject("metadata");
                                    if (vMeta.has("connections"))
                                    {
                                        JSONObject vConn = vMeta.getJSONObject("connections");

                                        // channels
                                        item.metaChannels = (vConn.optJSONObject("channels") != null ? vConn.getJSONObject("channels").optString("uri", "") : "");
                                        // The connection's uri is kept, and a JSON null uri
                                        // gives "null", which is cleared. Each meta field is ""
                                        // when its key is absent and stays null only when metadata
                                        // or connections is missing.
                                        if (item.metaChannels.equals("null"))
                                        {
                                            item.metaChannels = "";
                                        }

                                        // likes
                                        item.metaLikes = (vConn.optJSONObject("likes") != null ? vConn.getJSONObject("likes").optString("uri", "") : "");
                                        if (item.metaLikes.equals("null"))
                                        {
                                            item.metaLikes = "";
                                        }

                                        // albums
                                        item.metaAlbums = (vConn.optJSONObject("albums") != null ? vConn.getJSONObject("albums").optString("uri", "") : "");
                                        if (item.metaAlbums.equals("null"))
                                        {
                                            item.metaAlbums = "";
                                        }

                                        // videos
                                        item.metaVideos = (vConn.optJSONObject("videos") != null ? vConn.getJSONObject("videos").optString("total", "") : "");
                                        // metaVideos takes the connection's total, not its uri. A
                                        // total of 12 turns into the count_videos label built from
                                        // "12", while "" stays "".
                                        if (item.metaVideos.equals("null"))
                                        {
                                            item.metaVideos = "";
                                        }
                                        else if (item.metaVideos.length() > 0)
                                        {
                                            // add total videos msg
                                            item.metaVideos = resources.getString(R.string.count_videos, item.metaVideos);
                                        }
                                    }
                                }
                            }

                            // create instance
                            if (!skip)
                            {
                                items.add(item);
                            }
                        }

                        // move arraylist to array
                        int l = items.size();
                        // The users array keeps the earlier users first, then this page's public
                        // users.
                        apiResult.users = new User[l];
                        for (int j2 =0; j2 < l; j2++)
                        {
                            apiResult.users[j2] = items.get(j2);
                        }

                        return apiResult;
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // return null
        }

        return null;
    }

    // parse single user
    public static ApiResult
    parseSingleUser(ApiRequest request)
    {
        ApiResult apiResult = null;

        try
        {
            // Reads one user object with no privacy check and no test for empty text. An empty
            // resultSet makes the constructor throw, and then it returns null. A user without
            // "uri" also returns null. Every known connection is read. A meta field gets the
            // connection's uri only when its total is above 0 and a uri key exists, and otherwise
            // stays null.
            if (request != null)
            {
                // main reference to vimeo json objects
                JSONObject json = new JSONObject(request.resultSet);

                // create & initialize item to return
                User item = new User();

                // uri
                item.id = json.getString("uri");

                // user name
                item.name = (json.has("name") ? json.getString("name") : "");

                // bio
                item.bio = (json.has("bio") ? json.getString("bio") : "");

                // location
                item.location = (json.has("location") ? blankIfNull(json.getString("location")) : "");

                // joined date
                item.created = (json.has("created_time") ? formatDate(json.getString("created_time")) : "");

                // user account type
                item.accountType = (json.has("account") ? json.getString("account") : "");

                // thumbnail images
                if (json.has("pictures"))
                {
                    JSONObject vPictures = null;
                    if (!json.isNull("pictures"))
                    {
                        vPictures = json.getJSONObject("pictures");
                    }

                    // user thumb
                    if (vPictures != null && vPictures.has("sizes"))
                    {
                        JSONArray pSizes = vPictures.getJSONArray("sizes");

                        if (pSizes != null)
                        {
                            item = readUserThumbs(pSizes, item);
                        }
                    }
                }

                // user website link
                if (json.has("websites"))
                {
                    JSONArray vWebsites = json.getJSONArray("websites");
                    if (vWebsites.length() > 0)
                    {
                        // first website
                        JSONObject vWebsite = vWebsites.getJSONObject(0);
                        if (vWebsite.has("link"))
                        {
                            item.website = vWebsite.getString("link");
                        }
                    }
                }

                // metadata; user reference
                if (json.has("metadata"))
                {
                    JSONObject vMeta = json.getJSONObject("metadata");
                    if (vMeta.has("connections"))
                    {
                        JSONObject vConn = vMeta.getJSONObject("connections");

                        // user channels
                        if (vConn.has("channels"))
                        {
                            JSONObject vChannels = vConn.getJSONObject("channels");
                            // A total of 0 leaves metaChannels null even when a uri is present, so
                            // a null meta field means there is nothing to open.
                            if (vChannels.has("total") && vChannels.getInt("total") > 0)
                            {
                                if (vChannels.has("uri"))
                                {
                                    // nullIfLiteral turns a JSON null uri, which reads back as
                                    // "null", into a real null.
                                    item.metaChannels = nullIfLiteral(vChannels.getString("uri"));
                                }
                            }
                        }

                        // user likes
                        if (vConn.has("likes"))
                        {
                            JSONObject vLikes = vConn.getJSONObject("likes");
                            if (vLikes.has("total") && vLikes.getInt("total") > 0)
                            {
                                if (vLikes.has("uri"))
                                {
                                    item.metaLikes = nullIfLiteral(vLikes.getString("uri"));
                                }

                            }
                        }

                        // user albums
                        if (vConn.has("albums"))
                        {
                            JSONObject vAlbums = vConn.getJSONObject("albums");
                            if (vAlbums.has("total") && vAlbums.getInt("total") > 0)
                            {
                                if (vAlbums.has("uri"))
                                {
                                    item.metaAlbums = nullIfLiteral(vAlbums.getString("uri"));
                                }
                            }
                        }

                        // user videos
                        if (vConn.has("videos"))
                        {
                            JSONObject vVideos = vConn.getJSONObject("videos");
                            if (vVideos.has("total") && vVideos.getInt("total") > 0)
                            {
                                if (vVideos.has("uri"))
                                {
                                    item.metaVideos = nullIfLiteral(vVideos.getString("uri"));
                                }
                            }
                        }

                        // user followers
                        if (vConn.has("followers"))
                        {
                            JSONObject vFollowers = vConn.getJSONObject("followers");
                            if (vFollowers.has("total") && vFollowers.getInt("total") > 0)
                            {
                                // followerCount is the only count this parser stores. It is set
                                // only when the total is above 0, so it stays 0 otherwise.
                                item.followerCount = vFollowers.getInt("total");
                                // uri
                                if (vFollowers.has("uri"))
                                {
                                    item.metaFollowers = nullIfLiteral(vFollowers.getString("uri"));
                                }
                            }
                        }

                        // user following
                        if (vConn.has("following"))
                        {
                            JSONObject vFollowing = vConn.getJSONObject("following");
                            if (vFollowing.has("total") && vFollowing.getInt("total") > 0)
                            {
                                if (vFollowing.has("uri"))
                                {
                                    item.metaFollowing = nullIfLiteral(vFollowing.getString("uri"));
                                }
                            }
                        }

                        // user groups
                        if (vConn.has("groups"))
                        {
                            JSONObject vGroups = vConn.getJSONObject("groups");
                            if (vGroups.has("total") && vGroups.getInt("total") > 0)
                            {
                                if (vGroups.has("uri"))
                                {
                                    item.metaGroups = nullIfLiteral(vGroups.getString("uri"));
                                }
                            }
                        }

                        // user portfolios
                        if (vConn.has("portfolios"))
                        {
                            JSONObject vPortfolios = vConn.getJSONObject("portfolios");
                            if (vPortfolios.has("total") && vPortfolios.getInt("total") > 0)
                            {
                                if (vPortfolios.has("uri"))
                                {
                                    item.metaPortfolios = nullIfLiteral(vPortfolios.getString("uri"));
                                }
                            }
                        }

                        // user shared
                        if (vConn.has("shared"))
                        {
                            JSONObject vShared = vConn.getJSONObject("shared");
                            if (vShared.has("total") && vShared.getInt("total") > 0)
                            {
                                if (vShared.has("uri"))
                                {
                                    item.metaShared = nullIfLiteral(vShared.getString("uri"));
                                }
                            }
                        }

                        // user pictures
                        if (vConn.has("pictures"))
                        {
                            JSONObject vPictures = vConn.getJSONObject("pictures");
                            if (vPictures.has("total") && vPictures.getInt("total") > 0)
                            {
                                if (vPictures.has("uri"))
                                {
                                    item.metaPictures = nullIfLiteral(vPictures.getString("uri"));
                                }
                            }
                        }

                        // user watch later
                        if (vConn.has("watchlater"))
                        {
                            JSONObject watchlater = vConn.getJSONObject("watchlater");
                            if (watchlater.has("total") && watchlater.getInt("total") > 0)
                            {
                                if (watchlater.has("uri"))
                                {
                                    // The watch-later connection is read from the key
                                    // "watchlater", written without separators.
                                    item.metaWatchLater = nullIfLiteral(watchlater.getString("uri"));
                                }
                            }
                        }
                    }
                }

                // create new instance
                apiResult = new ApiResult();

                // create return items array
                apiResult.users = new User[1];

                // put item in array
                apiResult.users[0] = item;
            }
        }
        catch (JSONException e)
        {
            // return null
            apiResult = null;
        }

        return apiResult;
    }

    // parse showcases
    public static ApiResult
    parseShowcases(Resources resources, ApiRequest request, ApiResult previousResult)
    {
        // result to return
        ApiResult apiResult = new ApiResult();

        // pointer to request object
        ApiRequest apiRequest = request;

        // make sure there is a result set to parse
        String resultSet = "";
        // Parses a page of showcases into Showcase items with their uri, name and a localized
        // video count. It returns null for an empty resultSet, a missing "data" array or any
        // JSONException, including an entry without "uri". resources must be non-null whenever an
        // entry has a video total.
        if (apiRequest != null && apiRequest.resultSet != null && apiRequest.resultSet.length() > 0)
        {
            resultSet = apiRequest.resultSet;

            try
            {
                JSONObject json = new JSONObject(resultSet);

                // next page url
                JSONObject paging = null;
                if (json.has("paging"))
                {
                    paging = json.getJSONObject("paging");
                    if (paging.has("next"))
                    {
                        String value = paging.getString("next");
                        if (value != null && value.length() > 0 && !value.equals("null"))
                        {
                            apiResult.nextPage = paging.getString("next");
                        }
                    }
                }

                // the data container
                JSONArray data = null;
                if (json.has("data"))
                {
                    data = json.getJSONArray("data");
                }

                if (data != null)
                {
                    // collected items
                    ArrayList<Showcase> items = new ArrayList<>();

                    // keep the previous items when appending
                    if (apiRequest.appendToPrevious)
                    {
                        int currentLength = previousResult.showcases.length;
                        items = new ArrayList<>(currentLength);
                        // previousResult.showcases must be set when appending, and it is copied in
                        // ahead of the new page.
                        items.addAll(Arrays.asList(previousResult.showcases).subList(0, currentLength));
                    }

                    // item holder
                    Showcase item;

                    // loop through each instance of data
                    for (int i = 0, j = data.length(); i < j; i++)
                    {
                        // create new instance
                        item = new Showcase();

                        // get data item
                        JSONObject v = data.getJSONObject(i);

                        // skip if private
                        boolean skip = false;
                        if (v.has("privacy"))
                        {
                            JSONObject privacy = v.getJSONObject("privacy");
                            skip = privacy.has("view") && !privacy.getString("view").equals("anybody");
                        }

                        if (!skip)
                        {
                            // uri
                            item.id = v.getString("uri");

                            // title
                            item.name = (v.has("name") ? v.getString("name") : "");

                            // metadata
                            if (v.has("metadata"))
                            {
                                JSONObject vMeta = v.getJSONObject("metadata");
                                if (vMeta != null && vMeta.has("connections"))
                                {
                                    JSONObject vConn = vMeta.getJSONObject("connections");
                                    if (vConn != null && vConn.has("videos"))
                                    {
                                        JSONObject vVideosObj = vConn.getJSONObject("videos");
                                        if (vVideosObj != null && vVideosObj.has("total"))
                                        {
                                            // The total is formatted into the count_videos label.
                                            // Without a total, videoCount stays "".
                                            item.videoCount = resources.getString(R.string.count_videos, vVideosObj.getString("total"));
                                        }
                                    }
                                }
                            }

                            items.add(item);
                        }
                    }

                    // move arraylist to array
                    int l = items.size();
                    apiResult.showcases = new Showcase[l];
                    for (int j2 =0; j2 < l; j2++)
                    {
                        apiResult.showcases[j2] = items.get(j2);
                    }

                    return apiResult;
                }
            }
            catch (JSONException e)
            {
                // return null
            }
        }

        return null;
    }

    // parse clips; data items wrap the video in a "clip" object
    public static ApiResult
    parseClips(ApiRequest request, ApiResult previousResult, String[] favoritesIds)
    {
        // result to return
        ApiResult apiResult = new ApiResult();

        // pointer to request object
        ApiRequest apiRequest = request;

        // make sure there is a result set to parse
        String resultSet = "";
        // Same rules as parseVideos, except that each data entry holds its video under "clip".
        // Entries without "clip" are skipped, and the privacy test applies to the inner object.
        if (apiRequest != null && apiRequest.resultSet != null && apiRequest.resultSet.length() > 0)
        {
            resultSet = apiRequest.resultSet;

            try
            {
                JSONObject json = new JSONObject(resultSet);

                // next page url
                JSONObject paging = null;
                if (json.has("paging"))
                {
                    paging = json.getJSONObject("paging");
                    if (paging.has("next"))
                    {
                        String value = paging.getString("next");
                        if (value != null && value.length() > 0 && !value.equals("null"))
                        {
                            apiResult.nextPage = paging.getString("next");
                        }
                    }
                }

                // the data container
                JSONArray data = null;
                if (json.has("data"))
                {
                    data = json.getJSONArray("data");
                }

                if (data != null)
                {
                    // collected items
                    ArrayList<JsonMapper.VideoItem> items = new ArrayList<>();

                    // keep the previous items when appending
                    if (apiRequest.appendToPrevious)
                    {
                        int currentLength = previousResult.videos.length;
                        items.addAll(Arrays.asList(previousResult.videos).subList(0, currentLength));
                    }

                    // item holder
                    JsonMapper.VideoItem item;

                    // loop through each instance of data
                    for (int i = 0, j = data.length(); i < j; i++)
                    {
                        // create item
                        item = new JsonMapper.VideoItem();

                        // get data item
                        JSONObject v = data.getJSONObject(i);

                        // skip if private or not a clip
                        boolean skip = false;
                        if (v.has("clip"))
                        {
                            // From here on v is the inner video object, so every field below is
                            // read from the clip and not from the wrapper.
                            v = v.getJSONObject("clip");

                            if (v.has("privacy"))
                            {
                                JSONObject privacy = v.getJSONObject("privacy");
                                skip = privacy.has("view") && !privacy.getString("view").equals("anybody");
                            }
                        }
                        else
                        {
                            // An entry without a clip object adds nothing to the page.
                            skip = true;
                        }

                        if (!skip)
                        {
                            // type: video
                            item.type = 3;

                            // uri
                            item.videoId = (v.has("uri") ? v.getString("uri") : "");

                            // title
                            item.title = (v.has("name") ? v.getString("name") : "");

                            // description
                            item.description = (v.has("description") ? v.getString("description") : "");

                            // created date
                            item.date = (v.has("created_time") ? formatDate(v.getString("created_time")) : "");

                            // duration
                            item.duration = (v.has("duration") ? TimeUtils.formatSecondsString(v.getString("duration")) : "");

                            // favorite flag
                            item.isFavourite = RecordStore.containsString(favoritesIds, item.videoId);

                            // thumbnail images
                            if (v.has("pictures"))
                            {
                                JSONObject vPictures = null;
                                if (!v.isNull("pictures"))
                                {
                                    vPictures = v.getJSONObject("pictures");
                                }

                                // thumbnails
                                if (vPictures != null && vPictures.has("sizes"))
                                {
                                    JSONArray pSizes = vPictures.getJSONArray("sizes");

                                    if (pSizes != null)
                                    {
                                        // Same width bands as in parseVideos.
                                        item = readVideoThumbs(pSizes, item);
                                    }
                                }
                            }

                            // stats
                            if (v.has("stats"))
                            {
                                // read "stats" object
                                JSONObject vStats = v.getJSONObject("stats");

                                item.viewCount = (vStats.has("plays") ? vStats.getString("plays") : "");
                                item.likeCount = (vStats.has("likes") ? vStats.getString("likes") : "");
                            }

                            // store user details in item
                            if (v.has("user"))
                            {
                                item = readUserFields(v.getJSONObject("user"), item);
                            }
                        }

                        // create instance
                        if (!skip)
                        {
                            // The appended list keeps earlier videos first, then this page's
                            // public clips.
                            items.add(item);
                        }
                    }

                    // move arraylist to array
                    int l = items.size();
                    apiResult.videos = new JsonMapper.VideoItem[l];
                    for (int j2 =0; j2 < l; j2++)
                    {
                        apiResult.videos[j2] = items.get(j2);
                    }

                    return apiResult;
                }
            }
            catch (JSONException e)
            {
                // return null
            }
        }

        return null;
    }

    // null for the literal "null" value
    private static String
    nullIfLiteral(String item)
    {
        // Turns the text "null" into a real null and returns any other value unchanged, including
        // "". This differs from blankIfNull, which maps to "" instead.
        return (item != null && item.equals("null") ? null : item);
    }

    // BrandedCategory to json
    public static JSONObject
    brandedCategoryToJson(BrandedCategory object)
    {
        // Returns null for a null wrapper or a JSONException. When category is null,
        // categoryToJson returns null and the put leaves no "category" key, so
        // brandedCategoryFromJson gives a null category.
        JSONObject json = null;

        if (object != null)
        {
            try
            {
                json = new JSONObject();

                json.put("branding", JsonMapper.channelInfoToJson(object.branding));

                JSONObject category = categoryToJson(object.category);
                json.put("category", category);
            }
            catch (JSONException e)
            {
                json = null;
            }
        }

        return json;
    }

    // json to BrandedCategory
    public static BrandedCategory
    brandedCategoryFromJson(JSONObject json)
    {
        // A missing key gives a null part. A JSONException while reading either part makes the
        // whole wrapper null.
        BrandedCategory object = null;

        if (json != null)
        {
            try
            {
                // instantiate new object
                object = new BrandedCategory();

                object.branding = (json.has("branding") ? JsonMapper.jsonToChannelInfo(json.getJSONObject("branding")) : null);
                // json object to Category object
                object.category = (json.has("category") ? categoryFromJson(json.getJSONObject("category")) : null);
            }
            catch (JSONException e)
            {
                object = null;
            }
        }

        return object;
    }

    // BrandedChannel to json
    public static JSONObject
    brandedChannelToJson(BrandedChannel object)
    {
        // The channel is written with JsonMapper.videoToJson, the same form used for other
        // VideoItems. A null JSON part leaves its key out.
        JSONObject json = null;

        if (object != null)
        {
            try
            {
                json = new JSONObject();

                json.put("branding", JsonMapper.channelInfoToJson(object.branding));

                JSONObject channel = JsonMapper.videoToJson(object.channel);
                json.put("channel", channel);
            }
            catch (JSONException e)
            {
                json = null;
            }
        }

        return json;
    }

    // json to BrandedChannel
    public static BrandedChannel
    brandedChannelFromJson(JSONObject json)
    {
        // The channel is read back with JsonMapper.jsonToVideo. A missing key gives null, and a
        // JSONException gives a null wrapper.
        BrandedChannel object = null;

        if (json != null)
        {
            try
            {
                // instantiate new object
                object = new BrandedChannel();

                object.branding = (json.has("branding") ? JsonMapper.jsonToChannelInfo(json.getJSONObject("branding")) : null);
                // json object to video item
                object.channel = (json.has("channel") ? JsonMapper.jsonToVideo(json.getJSONObject("channel")) : null);
            }
            catch (JSONException e)
            {
                object = null;
            }
        }

        return object;
    }

    // BrandedGroup to json
    public static JSONObject
    brandedGroupToJson(BrandedGroup object)
    {
        // The group goes through groupToJson, so its JSON keys are those defined there, including
        // "userID".
        JSONObject json = null;

        if (object != null)
        {
            try
            {
                json = new JSONObject();

                json.put("branding", JsonMapper.channelInfoToJson(object.branding));

                JSONObject group = groupToJson(object.group);
                json.put("group", group);
            }
            catch (JSONException e)
            {
                json = null;
            }
        }

        return json;
    }

    // json to BrandedGroup
    public static BrandedGroup
    brandedGroupFromJson(JSONObject json)
    {
        // The group comes back through groupFromJson. A missing "group" key gives a null group
        // rather than an empty one.
        BrandedGroup object = null;

        if (json != null)
        {
            try
            {
                // instantiate new object
                object = new BrandedGroup();

                object.branding = (json.has("branding") ? JsonMapper.jsonToChannelInfo(json.getJSONObject("branding")) : null);
                // json object to Group object
                object.group = (json.has("group") ? groupFromJson(json.getJSONObject("group")) : null);
            }
            catch (JSONException e)
            {
                object = null;
            }
        }

        return object;
    }

    // BrandedUser to json
    public static JSONObject
    brandedUserToJson(BrandedUser object)
    {
        // The user goes through userToJson, which leaves out selected and followerCount.
        JSONObject json = null;

        if (object != null)
        {
            try
            {
                json = new JSONObject();

                json.put("branding", JsonMapper.channelInfoToJson(object.branding));

                JSONObject user = userToJson(object.user);
                json.put("user", user);
            }
            catch (JSONException e)
            {
                json = null;
            }
        }

        return json;
    }

    // json to BrandedUser
    public static BrandedUser
    brandedUserFromJson(JSONObject json)
    {
        // The user comes back through userFromJson. A missing "user" key gives a null user.
        BrandedUser object = null;

        if (json != null)
        {
            try
            {
                // instantiate new object
                object = new BrandedUser();

                object.branding = (json.has("branding") ? JsonMapper.jsonToChannelInfo(json.getJSONObject("branding")) : null);
                // json object to User object
                object.user = (json.has("user") ? userFromJson(json.getJSONObject("user")) : null);
            }
            catch (JSONException e)
            {
                object = null;
            }
        }

        return object;
    }

    // Category[] to json array
    public static JSONArray
    categoriesToJson(Category[] items)
    {
        // Null or empty input gives null, not an empty JSONArray. Each category is converted by
        // categoryToJson.
        JSONArray array = null;

        if (items != null && items.length > 0)
        {
            try
            {
                array = new JSONArray();

                for (Category item : items)
                {
                    array.put(categoryToJson(item));
                }
            }
            catch (Exception e)
            {
                array = null;
            }
        }

        return array;
    }

    // json array of Category[]
    public static Category[]
    categoriesFromJson(JSONArray array)
    {
        // An empty JSONArray gives a zero-length array. Any failure, such as an element that is
        // not an object, makes the whole result null.
        Category[] items = null;

        if (array != null)
        {
            try
            {
                int length = array.length();
                items = new Category[length];

                for (int i = 0; i < length; i++)
                {
                    items[i] = categoryFromJson(array.getJSONObject(i));
                }
            }
            catch (Exception e)
            {
                items = null;
            }
        }

        return items;
    }

    // Category object to json
    private static JSONObject
    categoryToJson(Category object)
    {
        // Writes every Category field. A JSON null thumb link is left out as a key and comes back
        // as null through categoryFromJson.
        JSONObject json = null;

        if (object != null)
        {
            try
            {
                json = new JSONObject();

                json.put("id", object.id);
                json.put("name", object.name);
                json.put("largeWidth", object.largeWidth);
                json.put("largeThumb", object.largeThumb);
                json.put("mediumWidth", object.mediumWidth);
                json.put("mediumThumb", object.mediumThumb);
                json.put("defaultWidth", object.defaultWidth);
                json.put("defaultThumb", object.defaultThumb);
                json.put("channelCount", object.channelCount);
                json.put("groupCount", object.groupCount);
                json.put("userCount", object.userCount);
                json.put("videoCount", object.videoCount);

                // sub category array
                JSONArray subs = subcategoriesToJson(object.subcategories);
                // The key is "subCategories" with a capital C. categoryFromJson reads that exact
                // spelling, which differs from the "subcategories" key in the API answer. A null
                // array leaves the key out.
                json.put("subCategories", subs);
            }
            catch (JSONException e)
            {
                json = null;
            }
        }

        return json;
    }

    // json to Category object
    private static Category
    categoryFromJson(JSONObject json)
    {
        // Missing keys give null strings and 0 counts. A JSONException from a wrongly typed value
        // makes the whole Category null.
        Category object = null;

        if (json != null)
        {
            try
            {
                // instantiate new object
                object = new Category();

                object.id = (json.has("id") ? json.getString("id") : null);
                object.name = (json.has("name") ? json.getString("name") : null);
                object.largeWidth = (json.has("largeWidth") ? json.getInt("largeWidth") : 0);
                object.largeThumb = (json.has("largeThumb") ? json.getString("largeThumb") : null);
                object.mediumWidth = (json.has("mediumWidth") ? json.getInt("mediumWidth") : 0);
                object.mediumThumb = (json.has("mediumThumb") ? json.getString("mediumThumb") : null);
                object.defaultWidth =  (json.has("defaultWidth") ? json.getInt("defaultWidth") : 0);
                object.defaultThumb = (json.has("defaultThumb") ? json.getString("defaultThumb") : null);
                object.channelCount = (json.has("channelCount") ? json.getInt("channelCount") : 0);
                object.groupCount = (json.has("groupCount") ? json.getInt("groupCount") : 0);
                object.userCount = (json.has("userCount") ? json.getInt("userCount") : 0);
                object.videoCount = (json.has("videoCount") ? json.getInt("videoCount") : 0);
                // sub category array
                object.subcategories = (json.has("subCategories") ? subcategoriesFromJson(json.getJSONArray("subCategories")) : null);
            }
            catch (JSONException e)
            {
                object = null;
            }
        }

        return object;
    }


    // subcategories to json array
    private static JSONArray
    subcategoriesToJson(JsonMapper.TextPair[] items)
    {
        // Null input gives null, and an empty array gives an empty JSONArray, unlike
        // categoriesToJson.
        JSONArray array = null;

        if (items != null)
        {
            try
            {
                array = new JSONArray();

                for (JsonMapper.TextPair item : items)
                {
                    array.put(subcategoryToJson(item));
                }
            }
            catch (Exception e)
            {
                array = null;
            }
        }

        return array;
    }

    // json array to subcategories
    private static JsonMapper.TextPair[]
    subcategoriesFromJson(JSONArray array)
    {
        // The result is sized to the JSON array. Any failure discards it and returns null.
        JsonMapper.TextPair[] items = null;

        if (array != null)
        {
            try
            {
                int length = array.length();
                items = new JsonMapper.TextPair[length];

                for (int i = 0; i < length; i++)
                {
                    items[i] = subcategoryFromJson(array.getJSONObject(i));
                }
            }
            catch (JSONException e)
            {
                items = null;
            }
        }

        return items;
    }

    // subcategory object to json
    private static JSONObject
    subcategoryToJson(JsonMapper.TextPair object)
    {
        // first is written as "id" and second as "title". A null part leaves its key out.
        JSONObject json = null;

        if (object != null)
        {
            try
            {
                json = new JSONObject();

                json.put("id", object.first);
                json.put("title", object.second);
            }
            catch (JSONException e)
            {
                json = null;
            }
        }

        return json;
    }

    // json to subcategory object
    private static JsonMapper.TextPair
    subcategoryFromJson(JSONObject json)
    {
        // Missing "id" or "title" gives null in the matching part.
        JsonMapper.TextPair object = null;

        if (json != null)
        {
            try
            {
                // instantiate new object
                object = new JsonMapper.TextPair();

                object.first = json.has("id") ? json.getString("id") : null;
                object.second = json.has("title") ? json.getString("title") : null;
            }
            catch (JSONException e)
            {
                object = null;
            }
        }

        return object;
    }

    // Group object to json
    private static JSONObject
    groupToJson(Group object)
    {
        // Writes every Group field except selected. The owner's uri goes under "userID", spelled
        // with both letters in capitals.
        JSONObject json = null;

        if (object != null)
        {
            try
            {
                json = new JSONObject();

                json.put("id", object.id);
                json.put("name", object.name);
                json.put("description", object.description);
                json.put("timestamp", object.timestamp);
                json.put("lastModified", object.lastModified);
                json.put("privacyView", object.privacyView);
                json.put("privacyJoin", object.privacyJoin);
                json.put("privacyVideos", object.privacyVideos);
                json.put("privacyComment", object.privacyComment);
                json.put("privacyForums", object.privacyForums);
                json.put("privacyInvite", object.privacyInvite);
                json.put("defaultThumb", object.defaultThumb);
                json.put("defaultWidth", object.defaultWidth);
                json.put("largeThumb", object.largeThumb);
                json.put("largeWidth", object.largeWidth);
                json.put("headerImage", object.headerImage);
                json.put("userID", object.userId);
                json.put("userName", object.userName);
                json.put("userLocation", object.userLocation);
                json.put("userBio", object.userBio);
                json.put("userCreated", object.userCreated);
                json.put("userThumb", object.userThumb);
                json.put("videoCount", object.videoCount);
                json.put("subscriberCount", object.subscriberCount);
                json.put("countMods", object.countMods);
                json.put("countTopics", object.countTopics);
                json.put("countAlbums", object.countAlbums);
            }
            catch (JSONException e)
            {
                json = null;
            }
        }

        return json;
    }

    // json to Group object
    private static Group
    groupFromJson(JSONObject json)
    {
        // Missing keys give null strings and 0 widths. The owner's uri is read from "userID" to
        // match groupToJson.
        Group object = null;

        if (json != null)
        {
            try
            {
                // instantiate new object
                object = new Group();

                object.id = (json.has("id") ? json.getString("id") : null);
                object.name = (json.has("name") ? json.getString("name") : null);
                object.description = (json.has("description") ? json.getString("description") : null);
                object.timestamp = (json.has("timestamp") ? json.getString("timestamp") : null);
                object.lastModified = (json.has("lastModified") ? json.getString("lastModified") : null);
                object.privacyView = (json.has("privacyView") ? json.getString("privacyView") : null);
                object.privacyJoin = (json.has("privacyJoin") ? json.getString("privacyJoin") : null);
                object.privacyVideos = (json.has("privacyVideos") ? json.getString("privacyVideos") : null);
                object.privacyComment = (json.has("privacyComment") ? json.getString("privacyComment") : null);
                object.privacyForums = (json.has("privacyForums") ? json.getString("privacyForums") : null);
                object.privacyInvite = (json.has("privacyInvite") ? json.getString("privacyInvite") : null);
                object.defaultThumb = (json.has("defaultThumb") ? json.getString("defaultThumb") : null);
                object.defaultWidth = (json.has("defaultWidth") ? json.getInt("defaultWidth") : 0);
                object.largeThumb = (json.has("largeThumb") ? json.getString("largeThumb") : null);
                object.largeWidth = (json.has("largeWidth") ? json.getInt("largeWidth") : 0);
                object.headerImage = (json.has("headerImage") ? json.getString("headerImage") : null);
                object.userId = (json.has("userID") ? json.getString("userID") : null);
                object.userName = (json.has("userName") ? json.getString("userName") : null);
                object.userLocation = (json.has("userLocation") ? json.getString("userLocation") : null);
                object.userBio = (json.has("userBio") ? json.getString("userBio") : null);
                object.userCreated = (json.has("userCreated") ? json.getString("userCreated") : null);
                object.userThumb = (json.has("userThumb") ? json.getString("userThumb") : null);
                object.videoCount = (json.has("videoCount") ? json.getString("videoCount") : null);
                object.subscriberCount = (json.has("subscriberCount") ? json.getString("subscriberCount") : null);
                object.countMods = (json.has("countMods") ? json.getString("countMods") : null);
                object.countTopics = (json.has("countTopics") ? json.getString("countTopics") : null);
                object.countAlbums = (json.has("countAlbums") ? json.getString("countAlbums") : null);
            }
            catch (JSONException e)
            {
                object = null;
            }
        }

        return object;
    }

    // User object to json
    private static JSONObject
    userToJson(User object)
    {
        // selected and followerCount are not written, so they come back as false and 0 after a
        // round trip.
        JSONObject json = null;

        if (object != null)
        {
            try
            {
                json = new JSONObject();

                json.put("id", object.id);
                json.put("name", object.name);
                json.put("location", object.location);
                json.put("bio", object.bio);
                json.put("created", object.created);
                json.put("accountType", object.accountType);
                json.put("portrait", object.portrait);
                json.put("portraitLarge", object.portraitLarge);
                json.put("website", object.website);
                json.put("metaVideos", object.metaVideos);
                json.put("metaChannels", object.metaChannels);
                json.put("metaAlbums", object.metaAlbums);
                json.put("metaLikes", object.metaLikes);
                json.put("metaFollowers", object.metaFollowers);
                json.put("metaFollowing", object.metaFollowing);
                json.put("metaGroups", object.metaGroups);
                json.put("metaPortfolios", object.metaPortfolios);
                json.put("metaShared", object.metaShared);
                json.put("metaPictures", object.metaPictures);
                json.put("metaWatchLater", object.metaWatchLater);
            }
            catch (JSONException e)
            {
                json = null;
            }
        }

        return json;
    }

    // json to User object
    private static User
    userFromJson(JSONObject json)
    {
        // Missing keys give null fields, matching the nulls parseSingleUser leaves for connections
        // with no entries.
        User object = null;

        if (json != null)
        {
            try
            {
                // instantiate new object
                object = new User();

                object.id = (json.has("id") ? json.getString("id") : null);
                object.name = (json.has("name") ? json.getString("name") : null);
                object.location = (json.has("location") ? json.getString("location") : null);
                object.bio = (json.has("bio") ? json.getString("bio") : null);
                object.created = (json.has("created") ? json.getString("created") : null);
                object.accountType = (json.has("accountType") ? json.getString("accountType") : null);
                object.portrait = (json.has("portrait") ? json.getString("portrait") : null);
                object.portraitLarge = (json.has("portraitLarge") ? json.getString("portraitLarge") : null);
                object.website = (json.has("website") ? json.getString("website") : null);
                object.metaVideos = (json.has("metaVideos") ? json.getString("metaVideos") : null);
                object.metaChannels = (json.has("metaChannels") ? json.getString("metaChannels") : null);
                object.metaAlbums = (json.has("metaAlbums") ? json.getString("metaAlbums") : null);
                object.metaLikes = (json.has("metaLikes") ? json.getString("metaLikes") : null);
                object.metaFollowers = (json.has("metaFollowers") ? json.getString("metaFollowers") : null);
                object.metaFollowing = (json.has("metaFollowing") ? json.getString("metaFollowing") : null);
                object.metaGroups = (json.has("metaGroups") ? json.getString("metaGroups") : null);
                object.metaPortfolios = (json.has("metaPortfolios") ? json.getString("metaPortfolios") : null);
                object.metaShared = (json.has("metaShared") ? json.getString("metaShared") : null);
                object.metaPictures = (json.has("metaPictures") ? json.getString("metaPictures") : null);
                object.metaWatchLater = (json.has("metaWatchLater") ? json.getString("metaWatchLater") : null);
            }
            catch (JSONException e)
            {
                object = null;
            }
        }

        return object;
    }
}
