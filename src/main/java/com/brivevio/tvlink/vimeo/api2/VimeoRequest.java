package com.brivevio.tvlink.vimeo.api2;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.brivevio.tvlink.base.AppSectionsState;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks.VimeoCallback;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiRequest;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiResult;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Pair2;
import com.brivevio.tvlink.vimeo.http.VimeoRequestLoader;

/**
 * Loads public Vimeo resources, as {@link VimeoRequestLoader} loads the signed-in user's: a request
 * built by {@link #configure} is run by the task from {@link #createTask} (VimeoRequestLoader's
 * cache and network tasks), or at once by {@link #fetchPage}. It is sent with the signed-in
 * user's token, or else with the app-level token the category list was loaded with.
 * <p/>
 * Request types and the id they take: 1 featured videos (none); 2 channels, 3 videos, 4 groups of
 * a category (the category uri); 5 a channel, 6 its videos, 7 its subscribers (the channel uri);
 * 8 a group, 9 its videos, 10 its members (the group uri); 11 videos, 12 channels, 13 groups of a
 * category (the category uri); 14 a user, 15 the user's channels, 16 followers, 17 following,
 * 18 groups, 19 likes, 20 videos, 21 albums, 22 portfolios (the user uri); 23 an album's videos,
 * 24 a portfolio's videos (its uri); 25 videos, 26 channels, 27 users, 28 groups found by a search
 * term (the term); 29 videos related to a video, 30 its comments (the video uri); 31 the replies to
 * a comment (the comment uri); 32 a video (its uri).
 */
public class VimeoRequest
{
  // the path after the id of each request type; search types take the term after it
  private static final String[] PATHS = {null, "/channels/staffpicks/videos",
      "/channels", "/videos", "/groups", "", "/videos", "/users", "", "/videos", "/users",
      "/videos", "/channels", "/groups", "", "/channels", "/followers", "/following", "/groups",
      "/likes", "/videos", "/albums", "/portfolios", "/videos", "/videos",
      "/videos?query=", "/channels?query=", "/users?query=", "/groups?query=",
      "/videos?filter=related", "/comments", "/replies", ""};

  private final Context context;
  private String token, perPage = "20";
  private ApiRequest request;
  private ApiResult previousResponse;
  private boolean ready = false;

  public VimeoRequest(final Context context)
  {
    this.context = context;

    final Context temp = context.getApplicationContext();
    if (temp instanceof ExtendedApp)
    {
      final ExtendedApp app = (ExtendedApp) temp;
      final VimeoJson.CategoryList categories = app.getVimeoCategoryList();
      this.token = app.isVimeoActive() ? app.getVimeoToken() : categories != null ? categories.appToken : null;
    }
  }

  /**
   * @param perPage The per page limit; values outside 1 to 50 give 20.
   */
  public void setPerPage(int perPage)
  {
    this.perPage = (perPage > 0 && perPage <= 50) ? Integer.toString(perPage) : "20";
  }

  public ApiRequest getQuery()
  {
    return this.request;
  }

  public boolean isReady()
  {
    return this.ready;
  }

  /**
   * Builds the request.
   * @param cache The cache that is searched for a saved first page.
   * @param type The request type (see the class comment); others build nothing.
   * @param id The resource's uri, or the search term.
   * @param nextPage The next page path from the previous API response.
   * @param previousResponse The previous page's result, which the next page is added to.
   * @param isCacheAllowed Whether cached data may be used, as in VimeoRequestLoader.prepare.
   */
  public void configure(final CacheStore cache, final byte type, final String id,
      final String nextPage, final ApiResult previousResponse, final boolean isCacheAllowed)
  {
    if (type < 1 || type >= PATHS.length) return;

    this.request = new ApiRequest(this.token);
    this.request.operation = type;
    this.request.keyword = id;
    this.request.cacheKey = "vimeo_" + type + "_" + id + "_" + this.perPage;
    this.previousResponse = null;

    if (nextPage != null && nextPage.length() > 0 && previousResponse != null)
    {
      this.previousResponse = previousResponse;
      this.request.pageToken = nextPage;
      this.request.appendToPrevious = true;
    }// if- next page
    else if (cache != null && cache.getString(this.request.cacheKey, !isCacheAllowed) != null)
    {
      this.request.fromCache = true;
    }// else- saved first page

    this.ready = true;
  }

  /**
   * Creates the task that loads the configured request from the cache or the network, or null
   * when nothing can be loaded (the listener is then told at once when there is no token).
   */
  public Runnable createTask(final CacheStore cache, final VimeoCallback listener, final Pair2 options)
  {
    if (!this.ready) return null;

    if (this.request.fromCache)
    {
      final VimeoRequestLoader.RequestParams params = new VimeoRequestLoader.RequestParams();
      params.key = this.request.cacheKey;
      params.cache = cache;
      params.options = options;
      return new VimeoRequestLoader.CacheLoadTask(this.context, params, listener);
    }// if- saved data
    if (this.token != null && this.token.length() > 0)
    {
      return new VimeoRequestLoader.NetworkTask(this.context, cache, this.request,
          this.previousResponse, listener, this.perPage, options);
    }// if- http task
    if (listener != null) listener.onLoadFailed();
    return null;
  }

  /**
   * Loads a request from the network and saves a first page in the cache.
   * @return The result, or one marked done when nothing could be loaded.
   */
  public static ApiResult fetchPage(final Context context, final CacheStore cache,
      final ApiRequest request, final ApiResult previousResponse, final String perPage,
      final Pair2 options)
  {
    final int type = request.operation;
    String path = request.appendToPrevious ? request.pageToken
        : type == 1 ? PATHS[1]
        : type >= 25 && type <= 28 ? PATHS[type] + Uri.encode(request.keyword)
        : request.keyword + PATHS[type];
    // single resources take no page size
    if (!request.appendToPrevious && PATHS[type].length() > 0 && perPage != null && perPage.length() > 0)
    {
      path += (path.contains("?") ? "&" : "?") + "per_page=" + perPage;
    }

    final ApiRequest fetched = VimeoJson.fetch(request, AppSectionsState.getVimeoApiBase(context) + path,
        request.accessToken);
    ApiResult results = fetched != null ? parse(context, fetched, previousResponse, options) : null;

    if (results == null)
    {
      results = new ApiResult();
      results.done = true;
    }// if- failure
    else if (!request.appendToPrevious && cache != null && request.cacheKey != null)
    {
      cache.putString(request.cacheKey, VimeoJson.toJson(fetched), -1L);
    }// else- save the first page

    return results;
  }

  /**
   * Reads a fetched (or cached) answer with the parser of its request type.
   */
  public static ApiResult parse(final Context context, final ApiRequest fetched,
      final ApiResult previousResponse, final Pair2 options)
  {
    final Resources r = context.getResources();
    final String[] videoIds = options != null ? options.first : null;
    final String[] channelIds = options != null ? options.second : null;

    switch (fetched.operation)
    {
      case 2: case 12: case 15: case 26:
        return VimeoJson.parseChannels(r, fetched, previousResponse, channelIds);
      case 4: case 13: case 18: case 28:
        return VimeoJson.parseGroups(r, fetched, previousResponse);
      case 7: case 10: case 16: case 17: case 27:
        return VimeoJson.parseUsers(r, fetched, previousResponse);
      case 5:
        return VimeoJson.parseSingleChannel(r, fetched, channelIds);
      case 8:
        return VimeoJson.parseSingleGroup(r, fetched);
      case 14:
        return VimeoJson.parseSingleUser(fetched);
      case 21:
        return VimeoJson.parseChannelItems(r, fetched, previousResponse, false);
      case 22:
        return VimeoJson.parseShowcases(r, fetched, previousResponse);
      case 30: case 31:
        return VimeoJson.parseComments(fetched, previousResponse);
      case 32:
        return VimeoJson.parseSingleVideo(fetched, previousResponse, videoIds);
      default:
        return VimeoJson.parseVideos(fetched, previousResponse, videoIds);
    }
  }
}
