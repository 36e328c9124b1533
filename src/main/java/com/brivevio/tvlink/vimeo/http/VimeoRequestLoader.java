package com.brivevio.tvlink.vimeo.http;

import android.content.Context;
import android.os.Environment;

import com.brivevio.tvlink.base.AppSectionsState;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks.VimeoCallback;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiRequest;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiResult;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Pair2;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * This class is responsible for preparing and carrying out the actual loading tasks of
 * information. Using a {@link VimeoJson.ApiRequest} object built by
 * {@link #prepare}, a {@link Runnable} task is created by {@link #createTask} or
 * {@link #createNetworkTask}.
 * This class is responsible for the following functionality:
 * <ul>
 * <li>
 * {@link CacheLoadTask} will attempt to load data from cache. Failure clears the
 * cached vimeo files and notifies the listener.
 * </li>
 * <li>
 * {@link NetworkTask} will attempt to connect to the internet and load new data,
 * whether it be the first time pulling data, fetching a new page, or refreshing
 * already loaded data.
 * </li>
 * </ul>
 */
public class VimeoRequestLoader
{

  private final Context context;
  /**
   * perPage defaults to "20" until setPerPage is called.
   */
  private String token, perPage = "20";
  private ApiRequest request;
  private ApiResult previousResponse;
  /**
   * Set at the end of prepare() and never cleared. Later prepare() calls replace the request in
   * place.
   */
  private boolean prepared = false;

  /**
   * This method MUST be invoked prior to making an Vimeo call.
   * @param context The application context.
   */
  public VimeoRequestLoader(final Context context)
  {
    this.context = context;

    final Context temp = this.context.getApplicationContext();

    if (temp instanceof ExtendedApp)
    {
      // If the application is not an ExtendedApp, token stays null and requests are built with
      // it.
      this.token = ((ExtendedApp)temp).getVimeoToken();
    }// if- extended app
  }// end of: VimeoRequestLoader()

  /**
   * This is the per page limit for our request.
   * @param perPage The per page limit.
   */
  public void setPerPage(int perPage)
  {

    // Values outside 1 to 50 fall back to "20". For example, 0 or 51 both give "20". The value is
    // kept as text because it is joined straight into the per_page query.
    this.perPage = (perPage > 0 && perPage <= 50) ? Integer.toString(perPage) : "20";

  }// end of: setPerPage()

  /**
   * @return The api request details.
   */
  public ApiRequest getRequest()
  {
    return this.request;
  }// end of: getRequest()

  /**
   * @return true ready to execute, false not ready.
   */
  public boolean isPrepared()
  {
    return this.prepared;
  }// end of: isPrepared()

  /**
   * Builds a selection of values that are used to determine whether we search cache,
   * how to fetch data from the web, and what data to fetch.
   * @param cache The cache that is searched for previously saved data.
   * @param type The type of data we fetch.
   * @param filter An filter (album or portfolio uri if applicable).
   * @param nextPage The next page path from the previous API response.
   * @param previousResponse The previous request information including results.
   * @param isCacheAllowed Whether cached data may be used.
   */
  public void prepare(final CacheStore cache, final byte type,
      final String filter, final String nextPage,
      final ApiResult previousResponse, final boolean isCacheAllowed)
  {
    boolean simple = false;
    String cacheKey = null;

    // build the new request
    this.request = new ApiRequest(this.token);

    this.previousResponse = null;

    // is this a next page request
    if (nextPage != null && nextPage.length() > 0 && previousResponse != null)
    {
      // The previous response is kept only for next-page requests. It is handed to the parsers
      // together with the new page.
      this.previousResponse = previousResponse;
      this.request.pageToken = nextPage;
      this.request.appendToPrevious = true;
    }// if- next page

    // small page sizes are cached under their own keys
    try
    {
      // Pages of 3 or fewer items get a "sum_" prefix. A 3-item list and a 20-item list of the
      // same type then keep separate cache entries. If parsing fails, simple stays false and the
      // plain key is used.
      simple = (Integer.parseInt(this.perPage) <= 3);
    }// end of try
    catch (Exception ignore){}

    // which type of request will be built
    if (type == 0)
    {
      // Type bytes 0 to 12 map to request types 101 to 113. loadResponse and loadCachedResponse
      // switch on these 101 to 113 values, so all three lists must stay aligned. Any other byte
      // leaves cacheKey null, so no cache lookup is made.
      this.request.operation = 101;
      cacheKey = "auth_user_details";
    }// if- user details
    else if (type == 1)
    {
      this.request.operation = 102;
      cacheKey = "auth_user_feed";
    }// else- feed
    else if (type == 2)
    {
      this.request.operation = 103;
      cacheKey = "auth_user_channels";
    }// else- channels
    else if (type == 3)
    {
      this.request.operation = 104;
      cacheKey = "auth_user_followers";
    }// else- followers
    else if (type == 4)
    {
      this.request.operation = 105;
      cacheKey = "auth_user_following";
    }// else- following
    else if (type == 5)
    {
      this.request.operation = 106;
      cacheKey = "auth_user_groups";
    }// else- groups
    else if (type == 6)
    {
      this.request.operation = 107;
      cacheKey = "auth_user_likes";
    }// else- likes
    else if (type == 7)
    {
      this.request.operation = 108;
      cacheKey = "auth_user_videos";
    }// else- videos
    else if (type == 8)
    {
      this.request.operation = 109;
      cacheKey = "auth_user_albums";
    }// else- albums
    else if (type == 9)
    {
      this.request.operation = 110;
      cacheKey = "auth_user_portfolios";
    }// else- portfolios
    else if (type == 10)
    {
      this.request.operation = 111;
      this.request.albumId = filter;
      // The filter is part of the key, so each album is cached separately. For example,
      // "/albums/5" gives "auth_user_album_videos_/albums/5".
      cacheKey = "auth_user_album_videos_" + filter;
    }// else- album videos
    else if (type == 11)
    {
      this.request.operation = 112;
      this.request.portfolioId = filter;
      cacheKey = "auth_user_portfolio_videos_" + filter;
    }// else- portfolio videos
    else if (type == 12)
    {
      this.request.operation = 113;
      cacheKey = "auth_user_watch_later";
    }// else- watch later

    // create the key if required
    if (simple && cacheKey != null) cacheKey = "sum_" + cacheKey;

    // should a lookup in cache be made
    if (isCacheAllowed && !this.request.appendToPrevious && cacheKey != null &&
        cache.getString(cacheKey, (!isCacheAllowed) ||
            !isCacheAllowed) != null)
    {
      // lets load something from the cache
      this.request.fromCache = true;
      // Only first pages are ever read from cache, because loadResponse saves nothing for
      // next-page requests.
      this.request.cacheKey = cacheKey;
    }// if- cache

    // perform local adjustments to content
    this.request.country = this.context.getResources().getConfiguration().locale.getCountry();
    // An empty country, or one longer than two letters, falls back to "US".
    if (this.request.country.equals("") || this.request.country.length() > 2) this.request.country = "US";

    // ready for action
    this.prepared = true;
  }// end of: prepare()

  /**
   * This method is responsible for loading actual data from the internet.
   * @param context An {@link android.app.Application} context.
   * @param cache The {@link CacheStore} that will be our storage for application
   *              data.
   * @param request The information we are sending to the server.
   * @param previousResponse The information we received from the server.
   * @param perPage Number per page.
   * @param options Options passed on to the response parsers.
   *
   * @return The vimeo result information if successful, otherwise a result marked
   * as done.
   */
  public static ApiResult loadResponse(final Context context,
      final CacheStore cache, final ApiRequest request,
      ApiResult previousResponse,
      final String perPage, final Pair2 options)
  {
    // the public resources have their own table
    if (request.operation < 101)
    {
      return com.brivevio.tvlink.vimeo.api2.VimeoRequest.fetchPage(context, cache, request,
          previousResponse, perPage, options);
    }// if- public resource

    final boolean isNext = request.appendToPrevious;
    final int type = request.operation;
    final String filter = request.albumId;
    final String filter2 = request.portfolioId;
    final String base = AppSectionsState.getVimeoApiBase(context);
    ApiResult results = null;
    ApiRequest temp2 = null;
    String cacheKey = null, url = "";

    // manage request levels
    if (isNext)
    {
      // extract the next page api
      url = base + request.pageToken;
    }// if- next url
    else
    {
      if (type == 101)
      {
        cacheKey = "auth_user_details";
        // The user details endpoint takes no per_page or fields parameters.
        url = base + "/me";
      }// if- user
      else if (type == 102)
      {
        cacheKey = "auth_user_feed";
        url = base + "/me/feed?per_page=" + perPage
            + "&fields=clip.privacy.view,clip.uri,clip.name,clip.description,clip.duration,clip.created_time,clip.pictures,clip.user.uri,clip.user.name,clip.user.location,clip.user.bio,clip.user.pictures";
      }// else- feed
      else if (type == 103)
      {
        cacheKey = "auth_user_channels";
        url = base + "/me/channels?per_page=" + perPage
            + "&fields=privacy.view,uri,name,description,pictures.sizes,header.sizes,metadata.connections";
      }// else- channels
      else if (type == 104)
      {
        cacheKey = "auth_user_followers";
        url = base + "/me/followers?per_page=" + perPage
            + "&fields=uri,name,bio,location,created_time,account,pictures.sizes,websites.link,metadata.connections";
      }// else- followers
      else if (type == 105)
      {
        cacheKey = "auth_user_following";
        url = base + "/me/following?per_page=" + perPage
            + "&fields=uri,name,bio,location,created_time,account,pictures.sizes,websites.link,metadata.connections";
      }// else- following
      else if (type == 106)
      {
        cacheKey = "auth_user_groups";
        url = base + "/me/groups?per_page=" + perPage
            + "&fields=uri,name,description,created_time,modified_time,privacy,pictures.sizes,header.sizes,metadata,user.uri,user.name,user.location,user.bio,user.created_time,user.pictures.sizes";
      }// else- groups
      else if (type == 107)
      {
        cacheKey = "auth_user_likes";
        url = base + "/me/likes?per_page=" + perPage
            + "&fields=privacy.view,uri,name,description,duration,created_time,pictures,user.uri,user.name,user.location,user.bio,user.pictures";
      }// else- likes
      else if (type == 108)
      {
        cacheKey = "auth_user_videos";
        url = base + "/me/videos?per_page=" + perPage
            + "&fields=privacy.view,uri,name,description,duration,created_time,pictures,user.uri,user.name,user.location,user.bio,user.pictures";
      }// else- videos
      else if (type == 109)
      {
        cacheKey = "auth_user_albums";
        url = base + "/me/albums?per_page=" + perPage;
      }// else- albums
      else if (type == 110)
      {
        cacheKey = "auth_user_portfolios";
        url = base + "/me/portfolios?per_page=" + perPage;
      }// else- portfolios
      else if (type == 111)
      {
        cacheKey = "auth_user_album_videos_" + filter;
        url = base + filter + "/videos"
            + "?per_page=" + perPage
            + "&fields=privacy.view,uri,name,description,duration,created_time,pictures,user.uri,user.name,user.location,user.bio,user.pictures";
      }// else- album videos
      else if (type == 112)
      {
        cacheKey = "auth_user_portfolio_videos_" + filter2;
        url = base + filter2 + "/videos"
            + "?per_page=" + perPage
            + "&fields=privacy.view,uri,name,description,duration,created_time,pictures,user.uri,user.name,user.location,user.bio,user.pictures";
      }// else- portfolio videos
      else if (type == 113)
      {
        cacheKey = "auth_user_watch_later";
        url = base + "/me/watchlater?per_page=" + perPage
            + "&fields=privacy.view,uri,name,description,duration,created_time,pictures,user.uri,user.name,user.location,user.bio,user.pictures";
      }// else- watch later
    }// else

    // fetch new data
    temp2 = VimeoJson.fetch(request, url, request.accessToken);

    // create the data model
    if (type == 101)
    {
      results = VimeoJson.parseSingleUser(temp2);
    }// if- users
    else if (type == 102)
    {
      results = VimeoJson.parseClips(temp2, previousResponse,
          (options != null) ? options.first :
              null);
    }// else- feed
    else if (type == 103)
    {
      results = VimeoJson.parseChannels(context.getResources(), temp2, previousResponse,
          (options != null) ? options.second :
              null);
    }// else- channels
    else if (type == 104)
    {
      results = VimeoJson.parseUsers(context.getResources(), temp2, previousResponse);
    }// else- followers
    else if (type == 105)
    {
      results = VimeoJson.parseUsers(context.getResources(), temp2, previousResponse);
    }// else- following
    else if (type == 106)
    {
      results = VimeoJson.parseGroups(context.getResources(), temp2, previousResponse);
    }// else- groups
    else if (type == 107)
    {
      results = VimeoJson.parseVideos(temp2, previousResponse,
          (options != null) ? options.first :
              null);
    }// else- likes
    else if (type == 108)
    {
      results = VimeoJson.parseVideos(temp2, previousResponse,
          (options != null) ? options.first :
              null);
    }// else- videos
    else if (type == 109)
    {
      results = VimeoJson.parseChannelItems(context.getResources(), temp2, previousResponse, true);
    }// else- albums
    else if (type == 110)
    {
      results = VimeoJson.parseShowcases(context.getResources(), temp2, previousResponse);
    }// else- portfolios
    else if (type == 111)
    {
      results = VimeoJson.parseVideos(temp2, previousResponse,
          (options != null) ? options.first :
              null);
    }// else- album videos
    else if (type == 112)
    {
      results = VimeoJson.parseVideos(temp2, previousResponse,
          (options != null) ? options.first :
              null);
    }// else- portfolio videos
    else if (type == 113)
    {
      results = VimeoJson.parseVideos(temp2, previousResponse,
          (options != null) ? options.first :
              null);
    }// else- watch later

    // save the response if required
    if (results != null)
    {
      // Only first pages are saved. The stored value is the fetched request serialized by toJson.
      // CacheLoadTask later rebuilds it with fromJson and parses it again.
      if ((!isNext) && cacheKey != null)
      {
        // small page sizes are cached under their own keys
        boolean simple = false;

        try
        {
          // This rule must match the one in prepare(). Otherwise a page is saved under one key and
          // looked up under another. For example, perPage "3" with type 102 saves as
          // "sum_auth_user_feed".
          simple = (Integer.parseInt(perPage) <= 3);
        }// end of try
        catch (Exception ignore){}

        if (simple) cacheKey = "sum_" + cacheKey;

        // save it to cache
        cache.putString(cacheKey, VimeoJson.toJson(temp2), -1L);
      }// if- cache save

    }// if- save for later
    else
    {
      // something went wrong
      results = new ApiResult();
      // A failed parse becomes a result marked done, so this method never returns null.
      // NetworkTask treats done as nothing loaded and calls onLoadFailed.
      results.done = true;
    }// else

    return results;
  }// end of: loadResponse()

  /**
   * This method loads actual cached data from the cache
   * @param context An {@link android.app.Application} context.
   * @param request The request rebuilt from the cached data.
   * @param options Options passed on to the response parsers.
   * @return The standard {@link ApiResult} class object with specific
   * values based on the request type, or null. Look into {@link ApiRequest#operation}
   * for values.
   */
  private static ApiResult loadCachedResponse(final Context context,
      final ApiRequest request, final VimeoJson.Pair2 options)
  {
    ApiResult result = null;

    if (context != null && request != null && request.operation < 101)
    {
      // the public resources have their own table
      result = com.brivevio.tvlink.vimeo.api2.VimeoRequest.parse(context, request, null, options);
    }// if- public resource
    else if (context != null && request != null)
    {
      if (request.operation == 101)
      {
        // Cached data always holds a first page, so no previous response is passed to the parsers.
        result = VimeoJson.parseSingleUser(request);
      }// if- user details
      else if (request.operation == 102)
      {
        result = VimeoJson.parseClips(request, null,
            (options != null) ? options.first :
                null);
      }// else- user feed
      else if (request.operation == 103)
      {
        result = VimeoJson.parseChannels(context.getResources(), request, null,
            (options != null) ? options.second :
                null);
      }// else- channels
      else if (request.operation == 104)
      {
        result = VimeoJson.parseUsers(context.getResources(), request, null);
      }// else- followers
      else if (request.operation == 105)
      {
        result = VimeoJson.parseUsers(context.getResources(), request, null);
      }// else- following
      else if (request.operation == 106)
      {
        result = VimeoJson.parseGroups(context.getResources(), request, null);
      }// else- groups
      else if (request.operation == 107)
      {
        result = VimeoJson.parseVideos(request, null,
            (options != null) ? options.first :
                null);
      }// else- likes
      else if (request.operation == 108)
      {
        result = VimeoJson.parseVideos(request, null,
            (options != null) ? options.first :
                null);
      }// else- videos
      else if (request.operation == 109)
      {
        result = VimeoJson.parseChannelItems(context.getResources(), request, null, true);
      }// else- albums
      else if (request.operation == 110)
      {
        result = VimeoJson.parseShowcases(context.getResources(), request, null);
      }// else- portfolios
      else if (request.operation == 111)
      {
        result = VimeoJson.parseVideos(request, null,
            (options != null) ? options.first :
                null);
      }// else- album videos
      else if (request.operation == 112)
      {
        result = VimeoJson.parseVideos(request, null,
            (options != null) ? options.first :
                null);
      }// else- portfolio videos
      else if (request.operation == 113)
      {
        result = VimeoJson.parseVideos(request, null,
            (options != null) ? options.first :
                null);
      }// else- watch later

    }// if- context and request not null

    return result;
  }// end of: loadCachedResponse()

  /**
   * A {@link Runnable} that loads new data from the network, stores it in the
   * cache and reports the result to a weakly held listener.
   */
  public static final class NetworkTask implements Runnable
  {

    private final CacheStore cache;
    private final ApiRequest request;
    private final ApiResult previousResponse;
    private final WeakReference<Context> wc;
    private final WeakReference<VimeoCallback> wl;
    private final String perPage;
    private final Pair2 options;

    /**
     * Instantiate our network task object.
     * @param context The application context.
     * @param cache The cache that will store any data successfully loaded from the
     * internet.
     * @param request The {@link ApiRequest} object carrying information related
     * to the task we are performing.
     * @param previousResponse The {@link ApiResult} object that represents the
     * previous request from the server, which is typically data itself.
     * @param l Listener that receives an event when our loading task is complete.
     * @param perPage The per page limit.
     * @param options Options passed on to the response parsers.
     */
    public NetworkTask(final Context context,
        final CacheStore cache, final ApiRequest request,
        ApiResult previousResponse,
        final VimeoCallback l, final String perPage,
        final Pair2 options)
    {

      // Context and listener are held weakly, so a queued task does not keep them alive. If either
      // is collected, the result is dropped.
      this.wc = new WeakReference<Context>(context);
      this.cache = cache;
      this.request = request;
      this.previousResponse = previousResponse;
      this.wl = new WeakReference<VimeoCallback>(l);
      this.perPage = perPage;
      this.options = options;

    }// end of: NetworkTask()

    @Override
    public void run()
    {
      final Context c = wc.get();
      final VimeoCallback l = wl.get();

      // Without a context nothing is fetched and the listener is not told.
      if (c == null) return;

      // load from http
      final ApiResult api = VimeoRequestLoader.loadResponse(c, this.cache, this.request,
          this.previousResponse, this.perPage, this.options);

      // The response is already fetched and cached before this check. A collected listener only
      // loses the notification, not the cache entry.
      if (l != null && api != null)
      {
        // done means nothing could be parsed. The listener gets onLoadFailed, the same call used
        // when no task can be built.
        if (api.done)
        {
          // nothing could be loaded
          l.onLoadFailed();
        }// end of done
        else
        {
          l.onVimeoLoaded(api);
        }// end of assume pass
      }// if- valid listener and data

    }// end of: run()

  }// end of: NetworkTask

  /**
   * A {@link Runnable} that loads previously saved data from the cache and reports
   * the result to a weakly held listener.
   */
  public static final class CacheLoadTask implements Runnable
  {

    private final CacheStore cache;
    private final RequestParams params;
    private final WeakReference<Context> wc;
    private final WeakReference<VimeoCallback> wl;
    private final Pair2 options;

    /**
     * Instantiate our cache task object.
     * @param context The application context.
     * @param params Container holding the cache key, the cache and the parser
     * options.
     * @param l Listener that receives an event when our loading task is complete.
     */
    public CacheLoadTask(final Context context,
        final RequestParams params, final VimeoCallback l)
    {

      this.wc = new WeakReference<Context>(context);
      this.params = params;
      this.wl = new WeakReference<VimeoCallback>(l);
      // The cache and options are copied out of params once, so run() reads them from this task.
      this.cache = this.params.cache;
      this.options = this.params.options;

    }// end of: CacheLoadTask()

    @Override
    public void run()
    {
      // The cache is read before the weak references are checked, so the read happens even when
      // the result will be dropped.
      String raw = this.cache.getString(params.key, true);
      final Context context = this.wc.get();
      final VimeoCallback l = this.wl.get();
      ApiResult result = null;

      // A missing cache entry, context or listener all count as failure. Failure clears the
      // external cache files and reports through onLoadFailed.
      if (raw == null || context == null || l == null)
      {
        onFailure();

      }// if- failure

      else
      {
        // create the request type object
        final ApiRequest request = VimeoJson.fromJson(raw);

        if (request != null)
        {
          // attempt to build a the complete data model
          result = VimeoRequestLoader.loadCachedResponse(context, request, this.options);

          if (result != null)
          {
            l.onVimeoLoaded(result);
          }// if- loaded
          else
          {
            onFailure();
          }// else- failure
        }// if- request not null
        else
        {
          onFailure();
        }// else- request not rebuilt
      }// else
    }// end of: run()

    /**
     * Triggers a failure process
     */
    private void onFailure()
    {
      // The references are read again because either may have been collected since run() began.
      final Context context = this.wc.get();
      final VimeoCallback l = this.wl.get();

      // remove all vimeo data in cache dir
      if (context != null) clearCache(context);

      // notify listener
      if (l != null) l.onLoadFailed();

    }// end of: onFailure()

  }// end of: CacheLoadTask

  /**
   * This container holds data related to a loading task.
   */
  public static final class RequestParams
  {
    public String key;
    public CacheStore cache;
    public Pair2 options;
  }// end of RequestParams



  /**
   * Creates a task that loads data from the internet, ignoring the cache.
   * @param cache The {@link CacheStore} that will be our storage for application
   *              data.
   * @param listener The fallback listener.
   * @param options Options passed on to the response parsers.
   * @return The runnable class that will attempt to load a new request.
   */
  public Runnable createNetworkTask(final CacheStore cache,
      final VimeoCallback listener, final Pair2 options)
  {
    Runnable taskPending = null;

    //region Ready for http call
    if (!this.prepared || this.request == null)
    {

      // Nothing is built until prepare() has run.
      return null;

    }// if- no request
    //endregion

    // with a token it is an http task
    if (request.accessToken != null && request.accessToken.length() > 0)
    {
      // fromCache is ignored here, so with a token this always goes to the network.
      taskPending = new VimeoRequestLoader.NetworkTask(this.context, cache, this.request,
          this.previousResponse, listener, this.perPage, options);

    }// end of build new http call
    else if (listener != null)
    {

      // notify listener that nothing will be loaded
      listener.onLoadFailed();

    }// else- listener

    // Without a token the listener was already told on the caller's thread and null is returned.
    // Callers must handle null.
    return taskPending;

  }// end of: createNetworkTask()

  /**
   * Creates a task that loads the prepared request from the cache when possible,
   * otherwise from the internet.
   * @param cache The {@link CacheStore} that will be our storage for application
   *              data.
   * @param listener The load listener.
   * @param options Options passed on to the response parsers.
   *
   * @return The runnable that loads the data, or null.
   */
  public Runnable createTask(final CacheStore cache,
      final VimeoCallback listener, final Pair2 options)
  {
    Runnable taskPending = null;

    //region Failure
    if (!this.prepared || this.request == null)
    {

      // create*Task returns null until prepare() has run.
      return null;

    }// if- not okay
    //endregion

    //region Cached Data
    // if we have cached data
    if (!request.appendToPrevious && this.request.fromCache &&
        this.request.cacheKey != null && this.request.cacheKey.length() > 0)
    {
      // load from cache
      final RequestParams params = new RequestParams();
      params.key = request.cacheKey;
      params.cache = cache;
      params.options = options;

      // create and return a new task seed for caching
      taskPending = new CacheLoadTask(this.context, params, listener);
    }// if- saved data
    //endregion

    //region Nothing in the cache so lets load
    // with a token it is an http task
    else if (request.accessToken != null && request.accessToken.length() > 0)
    {
      // Reached only when the cache branch was not taken. Next-page requests always land here or
      // in the branch below.
      taskPending = new VimeoRequestLoader.NetworkTask(this.context, cache, this.request,
          this.previousResponse, listener, this.perPage, options);

    }// end of build new http call
    else if (listener != null)
    {

      // notify listener that nothing will be loaded
      listener.onLoadFailed();

    }// else- listener
    //endregion

    return taskPending;

  }// end of: createTask()

  /**
   * Clears our cache storage of vimeo related data.
   * @param context An {@link android.app.Application} context.
   */
  private static void clearCache(final Context context)
  {
    try
    {

      //region Navigate The Cache Directory And Remove vimeo_ Files
      File fd = null;
      // Files are removed only from the external cache directory, and only when external storage
      // is mounted. Otherwise nothing is deleted.
      final String state = Environment.getExternalStorageState();

      if (state.equals(Environment.MEDIA_MOUNTED))
      {
        fd = context.getExternalCacheDir();
      }// if- has external storage

      if (fd != null && fd.exists())
      {
        // If listFiles() returns null, the loop throws and the outer catch ends the clear.
        for (final File f : fd.listFiles())
        {
          try
          {
            // Any file whose name contains "vimeo_" anywhere is removed. The per-file catch keeps
            // one failed delete from stopping the rest.
            if (f.getName().contains("vimeo_")) f.delete();
          }// end of try
          catch (Exception ignore){}
        }// end of for each file
      }// if- external storage exists
      //endregion

    }// end of try
    catch (Exception ignore){}

  }// end of: clearCache()

}// end of class: VimeoRequestLoader
