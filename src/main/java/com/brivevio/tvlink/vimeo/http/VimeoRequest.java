/*
 * Turns a numeric request type, up to two string arguments and a VideoItem into an HTTP method
 * code, a URL under the configured API base and, for some types, a JSON body. A caller constructs
 * the object with a Context, which supplies the access token and base address, then calls prepare,
 * then createTask. createTask returns null unless the most recent prepare succeeded. The task
 * copies the prepared values, so a later prepare does not change a task already created. When run,
 * the task calls the static send, which dispatches on the method code to HttpRequests, and posts
 * the Callback onto the given Handler.
 */
package com.brivevio.tvlink.vimeo.http;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.base.AppSectionsState;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem;
import com.brivevio.tvlink.vimeo.api.VimeoJson;

import org.json.JSONObject;

/**
 * this request object builds a single vimeo web service request (method, url and body) and
 * creates a runnable that executes it and reports the result through a callback.
 */
public class VimeoRequest {

    /**
     * activity callback handler used for notifying the listening activity of a result.
     */
    public static interface Callback {
        /**
         * Called whenever send returned a Result, without first looking at the Result's success
         * field, so an HTTP error that still produced a Result arrives here.
         */
        void onSuccess(Result result);
        void onFailure(Result result);
    }

    /**
     * result class for wrapping the result of the web call.
     */
    public static final class Result {
        /**
         * Instances are produced by the HttpRequests send methods that send calls.
         */
        public byte kind;
        public int statusCode;
        public String value;
        public boolean success;
    }

    // private loader member variables
    private boolean ready = false;
    /**
     * Stays null when the constructor got a null Context; RequestTask then skips the network call
     * and reports onFailure(null).
     */
    private String token;
    /**
     * The API's base address (the setting read in the constructor).
     */
    private String base;
    /**
     * Stored by prepare and handed unchanged to the HttpRequests send methods together with the
     * URL.
     */
    private byte type;
    // request method: 0 get, 1 put, 2 delete, 3 post, 4 patch
    private byte method;
    private String url;
    private String body;

    /**
     * default constructor
     */
    public VimeoRequest(final Context context) {
        // A null Context leaves token and base null. prepare can still succeed, but the URL then
        // starts with the text null, and the task, seeing a null token, sends nothing.
        if(context != null) {
            this.token = ((ExtendedApp) context.getApplicationContext()).getVimeoToken();
            this.base = AppSectionsState.getVimeoApiBase(context);
        }
    }

    /**
     * readiness check.
     * @return
     */
    public boolean isReady() {
        // True only when the most recent prepare finished without error; createTask depends on
        // this to decide between a task and null.
        return this.ready;
    }

    /**
     * type getter.
     * @return
     */
    public byte getType() {
        return this.type;
    }

    /**
     * method getter
     * @return
     */
    public byte getMethod() {
        return this.method;
    }

    /**
     * resulting url getter
     * @return
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * the resulting body portion of the request
     * @return
     */
    public String getBody() {
        return this.body;
    }

    /**
     * this method is used to prepare the request object for use with the runnable request method.
     * @param request
     * @param first
     * @param second
     * @param data
     */
    public void prepare(final byte request, final String first, final String second, final VideoItem data) {

        // variables
        JSONObject object;
        String relevant;
        String[] parts;
        // Every case sets error instead of returning early, so the single assignment to ready
        // after the switch covers every path.
        boolean error = false;

        // type is stored even for an invalid request. Only body is reset, so a body from an
        // earlier POST or PATCH cannot leak into a GET, PUT or DELETE. url and method are not
        // reset, so after a failed prepare the getters may still return an earlier call's values.
        this.type = request;
        this.body = null;

        // switch for request set up
        switch (request) {
            // Cases 0 to 3, 6, 7 and 9 append first directly after /me, so first must carry its
            // own leading slash. Types 0 and 2 use PUT (1), types 1 and 3 use DELETE (2), and
            // types 6, 7 and 9 use GET (0).
            case 0:
                if(first != null) {
                    this.method = 1;
                    this.url = base + "/me"+first;
                } else {
                    error = true;
                }
                break;
            case 1:
                if(first != null) {
                    this.method = 2;
                    this.url = base + "/me"+first;
                } else {
                    error = true;
                }
                break;
            case 2:
                if(first != null) {
                    this.method = 1;
                    this.url = base + "/me"+first;
                } else {
                    error = true;
                }
                break;
            case 3:
                if(first != null) {
                    this.method = 2;
                    this.url = base + "/me"+first;
                } else {
                    error = true;
                }
                break;
            case 4:
                if(first != null) {
                    this.method = 1;
                    // VimeoJson.lastPathSegment reduces first to its final segment, and a null
                    // return marks the request as failed. Case 5 repeats this with DELETE instead
                    // of PUT.
                    relevant = VimeoJson.lastPathSegment(first);
                    if(relevant == null) {
                        error = true;
                    }
                    if(!error) {
                        this.url = base + "/me/following/" + relevant;
                    }
                } else {
                    error = true;
                }
                break;
            case 5:
                if(first != null) {
                    this.method = 2;
                    relevant = VimeoJson.lastPathSegment(first);
                    if(relevant == null) {
                        error = true;
                    }
                    if(!error) {
                        this.url = base + "/me/following/" + relevant;
                    }
                } else {
                    error = true;
                }
                break;
            case 6:
                if(first != null) {
                    this.method = 0;
                    this.url = base + "/me"+first;
                } else {
                    error = true;
                }
                break;
            case 7:
                if(first != null) {
                    this.method = 0;
                    this.url = base + "/me"+first;
                } else {
                    error = true;
                }
                break;
            case 8:
                if(first != null) {
                    this.method = 0;
                    // use the last path segment if a path was passed
                    parts = (first.contains("/") ? first.split("/") : null);
                    // Same reduction done inline. For first "/users/42", split gives ["", "users",
                    // "42"] and relevant is "42". A first without a slash is used as is. A first
                    // of "/" splits to an empty array, which gives null and an error.
                    relevant = (parts == null ? first : (parts.length > 0 ? parts[parts.length - 1] : null));
                    if(relevant == null) {
                        error = true;
                    }
                    if(!error) {
                        this.url = base + "/me/following/" + relevant;
                    }
                } else {
                    error = true;
                }
                break;
            case 9:
                if(first != null) {
                    this.method = 0;
                    this.url = base + "/me"+first;
                } else {
                    error = true;
                }
                break;
            case 10:
                // Album creation never reads first or second and fails only when data is null. A
                // missing title or description is sent as an empty string, so the POST body always
                // has both keys.
                this.method = 3;
                this.url = base + "/me/albums";

                // create object
                if(data != null) {
                    try {
                        object = new JSONObject();
                        object.put("name", (data.title != null ? data.title : ""));
                        object.put("description", (data.description != null ? data.description : ""));
                        this.body = object.toString();
                    } catch (Exception e) {
                        error = true;
                    }
                } else {
                   error = true;
                }
                break;
            case 11:
                if(first != null) {
                    this.method = 4;
                    relevant = VimeoJson.lastPathSegment(first);

                    if(relevant != null) {
                        this.url = base + "/me/albums/" + relevant;

                        // create object
                        if (data != null) {
                            try {
                                object = new JSONObject();
                                object.put("name", (data.title != null ? data.title : ""));
                                // Unlike case 10, a null or empty description is left out of the
                                // PATCH body, so only name is sent then; name is always present,
                                // possibly empty.
                                if (data.description != null && data.description.length() > 0) {
                                    object.put("description", data.description);
                                }
                                this.body = object.toString();
                            } catch (Exception e) {
                                error = true;
                            }
                        } else {
                            error = true;
                        }
                    } else {
                        error = true;
                    }
                } else {
                    error = true;
                }
                break;
            case 12:
                if(first != null) {
                    this.method = 2;
                    relevant = VimeoJson.lastPathSegment(first);
                    if(relevant != null) {
                        this.url = base + "/me/albums/" + relevant;
                    } else {
                        error = true;
                    }
                } else {
                    error = true;
                }
                break;
            case 13:
                if(first != null && second != null) {
                    this.method = 1;
                    parts = second.split("/");
                    if(parts.length > 1) {
                        // Keeps the last two segments of second. For "/users/7/albums/55", split
                        // gives ["", "users", "7", "albums", "55"], relevant becomes "/albums/55",
                        // and the URL is base + "/me/albums/55" followed by first. A second
                        // without a slash is used unchanged.
                        relevant = "/"+parts[parts.length - 2]+"/"+parts[parts.length - 1];
                    } else {
                        relevant = second;
                    }
                    this.url = base + "/me"+relevant+first;
                } else {
                    error = true;
                }
                break;
            case 14:
                if(first != null && second != null) {
                    this.method = 2;
                    parts = second.split("/");
                    if(parts.length > 1) {
                        relevant = "/"+parts[parts.length - 2]+"/"+parts[parts.length - 1];
                    } else {
                        relevant = second;
                    }
                    this.url = base + "/me"+relevant+first;
                } else {
                    error = true;
                }
                break;
            case 15:
                if(first != null) {
                    // Cases 15 to 18 use the same last-segment rule as case 8: likes with 15 PUT
                    // and 16 DELETE, watch later with 17 PUT and 18 DELETE. Here method is
                    // assigned only once relevant is known.
                    parts = (first.contains("/") ? first.split("/") : null);
                    relevant = (parts == null ? first : (parts.length > 0 ? parts[parts.length - 1] : null));
                    if(relevant == null) {
                        error = true;
                    }
                    if(!error) {
                        this.method = 1;
                        this.url = base + "/me/likes/" + relevant;
                    }
                } else {
                    error = true;
                }
                break;
            case 16:
                if(first != null) {
                    parts = (first.contains("/") ? first.split("/") : null);
                    relevant = (parts == null ? first : (parts.length > 0 ? parts[parts.length - 1] : null));
                    if(relevant == null) {
                        error = true;
                    }
                    if(!error) {
                        this.method = 2;
                        this.url = base + "/me/likes/" + relevant;
                    }
                } else {
                    error = true;
                }
                break;
            case 17:
                if(first != null) {
                    parts = (first.contains("/") ? first.split("/") : null);
                    relevant = (parts == null ? first : (parts.length > 0 ? parts[parts.length - 1] : null));
                    if(relevant == null) {
                        error = true;
                    }
                    if(!error) {
                        this.method = 1;
                        this.url = base + "/me/watchlater/" + relevant;
                    }
                } else {
                    error = true;
                }
                break;
            case 18:
                if(first != null) {
                    parts = (first.contains("/") ? first.split("/") : null);
                    relevant = (parts == null ? first : (parts.length > 0 ? parts[parts.length - 1] : null));
                    if(relevant == null) {
                        error = true;
                    }
                    if(!error) {
                        this.method = 2;
                        this.url = base + "/me/watchlater/" + relevant;
                    }
                } else {
                    error = true;
                }
                break;
            case 19:
                if(first != null && second != null) {
                    object = null;
                    try {
                        object = new JSONObject();
                        object.put("text", first);
                    } catch (Exception e) {
                        object = null;
                    }

                    if(object != null) {
                        this.method = 3;
                        // second is placed directly after base with no separator, so it must start
                        // with a slash; first becomes the text field of the POST body.
                        this.url = base + second + "/comments";
                        this.body = object.toString();
                    } else {
                        error = true;
                    }
                } else {
                    error = true;
                }
                break;
            case 20:
                if(first != null && second != null && data != null && data.videoId != null) {
                    object = null;
                    try {
                        object = new JSONObject();
                        object.put("text", first);
                    } catch (Exception e) {
                        object = null;
                    }

                    if(object != null) {
                        this.method = 3;
                        // The video id and the comment (second) are both reduced to their last
                        // segment, so either may be a full path. The reply is POSTed under
                        // /videos/<video>/comments/<comment>/replies with first as its text.
                        relevant = VimeoJson.lastPathSegment(data.videoId);
                        final String commentId = VimeoJson.lastPathSegment(second);
                        if(relevant != null && commentId != null) {
                            this.url = base + "/videos/" + relevant + "/comments/" + commentId + "/replies";
                            this.body = object.toString();
                        } else {
                            error = true;
                        }
                    } else {
                        error = true;
                    }
                } else {
                    error = true;
                }
                break;
            case 21:
                if(first != null && second != null && data != null && data.videoId != null) {
                    object = null;
                    try {
                        object = new JSONObject();
                        object.put("text", first);
                    } catch (Exception e) {
                        object = null;
                    }

                    if(object != null) {
                        this.method = 4;
                        relevant = VimeoJson.lastPathSegment(data.videoId);
                        final String commentId = VimeoJson.lastPathSegment(second);
                        if(relevant != null && commentId != null) {
                            // Edits an existing comment by PATCHing the comment itself, with the
                            // same id reduction as case 20 and first as the new text.
                            this.url = base + "/videos/" + relevant + "/comments/" + commentId;
                            this.body = object.toString();
                        } else {
                            error = true;
                        }
                    } else {
                        error = true;
                    }
                } else {
                    error = true;
                }
                break;
            default:
                // Any type outside 0 to 21 only clears ready; method and url keep their earlier
                // values.
                error = true;
                break;
        }

        // set ready flag, it is cleared again when a later prepare fails
        this.ready = !error;
    }

    /**
     * create request task method.
     * @param callback
     * @return
     */
    public Runnable createTask(final Handler handler, final VimeoRequest.Callback callback) {
        // The task receives the current field values, so calling prepare again later does not
        // alter it. Callers must check for null before executing, because a failed prepare yields
        // no task.
        return (this.ready? new RequestTask(handler, this.token, this.type, this.method, this.url, this.body,
                callback): null);
    }

    /**
     * complex send request method.
     *
     * @param method
     * @param type
     * @param url
     * @param token
     * @return
     */
    public static VimeoRequest.Result send(final byte method, final byte type, final String url, final String data,
                                             final String token) {
        final VimeoRequest.Result result;

        // A null url or token returns null without touching the network, which the task then
        // reports as onFailure(null).
        if(url != null && token != null) {
            // Codes match those set by prepare. Only PATCH (4) and POST (3) pass the data body on
            // to HttpRequests. Codes outside 0 to 4 return null.
            if(method == 2) {
                result = HttpRequests.sendDelete(type, url, token);
            } else if(method == 1) {
                result = HttpRequests.sendPut(type, url, token);
            } else if(method == 4) {
                result = HttpRequests.sendPatch(type, url, data, token);
            } else if(method == 0) {
                result = HttpRequests.sendGet(type, url, token);
            } else if(method == 3) {
                result = HttpRequests.sendPost(type, url, data, token);
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * request task used as runnable for creating requests.
     */
    private static final class RequestTask implements Runnable {

        private final Handler handler;
        private final VimeoRequest.Callback callback;
        private final byte type;
        private final byte method;
        private final String url;
        private final String token;
        private final String body;

        public RequestTask(final Handler handler, final String token, final byte type, final byte method,
                           final String url, final String body, final VimeoRequest.Callback callback) {
            this.handler = handler;
            this.type = type;
            this.callback = callback;
            this.token = token;
            this.method = method;
            this.body = body;
            this.url = url;
        }

        @Override
        public void run() {

            final VimeoRequest.Result result;

            // send runs on the thread executing this task, so it belongs on a worker thread;
            // only the callback is posted. With a null handler the outcome is dropped.
            if(this.token != null && this.url != null) {
                // send runs synchronously on the executing thread. The result is held in a final
                // local so the posted runnable can read it on the handler's thread.
                result = send(this.method, this.type, this.url, this.body, this.token);
                if(this.handler != null) {
                    // Only the callback is posted. A null callback makes the posted runnable do
                    // nothing.
                    this.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // A null result from send is reported as onFailure(null). No Result
                            // is ever passed to onFailure.
                            if (RequestTask.this.callback != null && result != null) {
                                RequestTask.this.callback.onSuccess(result);
                            } else if (RequestTask.this.callback != null) {
                                RequestTask.this.callback.onFailure(null);
                            }
                        }
                    });
                }
            } else if(this.handler != null) {
                // A missing token or url skips send entirely and goes straight to onFailure(null)
                // through the handler.
                this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (RequestTask.this.callback != null) {
                            RequestTask.this.callback.onFailure(null);
                        }
                    }
                });
            }
        }
    }
}
