/*
 * Declares the Retrofit HTTP endpoints the client calls for accounts, generic data objects, feeds,
 * posts, comments, connections and notifications. Each method only builds a Call, and nothing is
 * sent until the caller executes or enqueues it. Every path is resolved against the base URL of
 * the Retrofit instance that creates this interface. Request and response bodies are Gson
 * JsonObject values, with two exceptions: listing endpoints parse into LorvirixResponse, and the
 * file download yields raw bytes. Query options arrive in three ways: as a QueryMap, as a single
 * @Query, or as a caller-built string joined onto the end of a path.
 */
package com.lorvirix.cortex.api

import com.google.gson.JsonObject
import com.lorvirix.cortex.LorvirixResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit API interface
 */
interface LorvirixApi {
    // ACCOUNT API
    @POST("accounts/register")
    fun registerAccount(@Body body: JsonObject): Call<JsonObject>

    @POST("accounts/login")
    fun login(@Body jsonBody: JsonObject): Call<JsonObject>

    @POST("accounts/me/logout")
    fun logout(@Body jsonBody: JsonObject): Call<JsonObject>

    @GET("accounts/me")
    fun currentAccount(): Call<JsonObject>

    /**
     * The token becomes the segment after accounts/, so token abc123 gives POST accounts/abc123,
     * and Retrofit percent-encodes the token because encoded is not set.
     */
    @POST("accounts/{token}")
    fun activateAccount(@Path("token") token: String, @Body body: JsonObject): Call<JsonObject>

    @POST("accounts/request-password-reset")
    fun requestPasswordReset(@Body body: JsonObject): Call<JsonObject>

    @POST("accounts/me/resend-verification")
    fun resendAccountVerification(): Call<JsonObject>

    @POST("accounts/reset-password")
    fun resetPassword(@Body body: JsonObject): Call<JsonObject>

    @POST("accounts/me/update-password")
    fun updatePassword(@Body body: JsonObject): Call<JsonObject>

    // DATA API
    @GET("{object}")
    fun listObjects(@Path(
            value = "object", encoded = true) objectType: String,
                    @retrofit2.http.QueryMap(encoded = true) queryParams: Map<String, String>): Call<JsonObject>

    /**
     * Setting encoded = true leaves objectType unescaped, so a value such as groups/42/members
     * keeps its slashes and addresses a nested collection.
     */
    @POST("{object}")
    fun createObject(@Path(
            value = "object", encoded = true) objectType: String,
                     @Body body: JsonObject): Call<JsonObject>

    /**
     * Only objectType is passed unescaped, while objectId is percent-encoded as a single segment.
     * The QueryMap entries are appended with no further encoding, so callers must escape those
     * values themselves.
     */
    @GET("{object}/{objectId}")
    fun getObject(
            @Path(value = "object", encoded = true) objectType: String,
            @Path("objectId") objectId: String, @retrofit2.http.QueryMap(encoded = true) queryParams: Map<String, String>): Call<JsonObject>

    /**
     * Here objectType is escaped, unlike in createObject and getObject, so a value containing a
     * slash is sent as one segment with the slash as %2F rather than as a nested path.
     */
    @PUT("{object}/{objectId}")
    fun editObject(
            @Path("object") objectType: String,
            @Path("objectId") objectId: String,
            @Body body: JsonObject
    ): Call<JsonObject>

    /**
     * Because reason is a non-null String, a reason query parameter is always added, even when it
     * is empty.
     */
    @DELETE("{object}/{objectId}")
    fun deleteObject(
            @Path("object") objectType: String,
            @Path("objectId") objectId: String,
            @Query("reason") reason: String
    ): Call<JsonObject>

    /**
     * Returns the undecoded ResponseBody so the caller can read the bytes. Since filePath is
     * unescaped, multi-segment paths such as files/a/b.pdf reach the server intact.
     */
    @GET("{filePath}")
    fun downloadFileAtPath(@Path(value = "filePath", encoded = true) filePath: String): Call<ResponseBody>

    @GET("schemas")
    fun getOrgSchemasWillCallback(): Call<JsonObject>

    @GET
    fun getPublicOrgInfoWithCallback(@Url ignored: String): Call<JsonObject>

    // FEED API

    @GET("{object}/{objectId}/posts{queryParams}")
    fun listFeed(
            @Path("object") objectType: String,
            @Path("objectId") objectId: String,
            @Path("queryParams") queryParams: String
    ): Call<LorvirixResponse>

    // POST API

    @GET("posts{queryParams}")
    fun listAllPosts(
            @Path("queryParams") queryParams: String
    ): Call<LorvirixResponse>

    /**
     * The post type is the last path segment, so objectType users, objectId 7 and postType status
     * produce POST users/7/posts/status.
     */
    @POST("{object}/{objectId}/posts/{postType}")
    fun postToObject(
            @Path("object") objectType: String,
            @Path("objectId") objectId: String,
            @Path("postType") postType: String,
            @Body jsonBody: JsonObject
    ): Call<JsonObject>

    /**
     * The queryParams string is joined directly after the postId segment with no separator added,
     * so the caller supplies any leading character the query needs. The feed, post and comment
     * lookups below follow the same pattern.
     */
    @GET("posts/{postId}{queryParams}")
    fun getPost(@Path("postId") postId: String, @Path("queryParams") queryParams: String): Call<JsonObject>

    @PUT("posts/{postId}")
    fun editPost(@Path("postId") postId: String, @Body jsonBody: JsonObject): Call<JsonObject>

    @DELETE("posts/{postId}{queryParams}")
    fun deletePost(@Path("postId") postId: String, @Path("queryParams") queryParams: String): Call<JsonObject>

    // COMMENT API
    @POST("posts/{postId}/comments")
    fun postCommentToPost(@Path("postId") postId: String, @Body jsonBody: JsonObject): Call<JsonObject>

    /**
     * Comment lists parse into LorvirixResponse rather than JsonObject, as the feed and post list
     * calls do.
     */
    @GET("posts/{postId}/comments{queryParams}")
    fun getPostComments(@Path("postId") postId: String, @Path("queryParams") queryParams: String): Call<LorvirixResponse>

    @GET("comments/{commentId}{queryParams}")
    fun getPostComment(@Path("commentId") commentId: String, @Path("queryParams") queryParams: String): Call<JsonObject>

    @PUT("comments/{commentId}")
    fun editPostComment(@Path("commentId") commentId: String, @Body jsonBody: JsonObject): Call<JsonObject>

    @DELETE("comments/{commentId}{queryParams}")
    fun deletePostComment(@Path("commentId") commentId: String, @Path("queryParams") queryParams: String): Call<JsonObject>

    // CONNECTION API
    @POST("{object}/{objectId}/connections")
    fun createConnection(
            @Path("object") objectType: String,
            @Path("objectId") objectId: String,
            @Body body: JsonObject
    ): Call<JsonObject>

    /**
     * Accepting and rejecting use the same connections/{token} path and differ only in method:
     * POST with a body accepts, and DELETE without a body rejects.
     */
    @POST("connections/{token}")
    fun acceptConnection(@Path("token") token: String, @Body body: JsonObject): Call<JsonObject>

    @DELETE("connections/{token}")
    fun rejectConnection(@Path("token") token: String): Call<JsonObject>

    @GET("connections")
    fun listConnections(@retrofit2.http.QueryMap(encoded = true) queryParams: Map<String, String>): Call<JsonObject>

    /**
     * The Kotlin parameter objectId fills the connectionIdOrToken placeholder, so the caller can
     * pass either a connection id or a token.
     */
    @GET("connections/{connectionIdOrToken}")
    fun getConnection(
            @Path("connectionIdOrToken") objectId: String,
            @retrofit2.http.QueryMap(encoded = true) queryParams: Map<String, String>
    ): Call<JsonObject>

    /**
     * Overloads the top-level listConnections by parameter count, and this form limits the listing
     * to one object's connections path.
     */
    @GET("{object}/{objectId}/connections")
    fun listConnections(
            @Path("object") objectType: String,
            @Path("objectId") objectId: String,
            @retrofit2.http.QueryMap(encoded = true) queryParams: Map<String, String>
    ): Call<JsonObject>

    /**
     * Builds the same DELETE connections/{x} request as rejectConnection, and only the placeholder
     * name differs.
     */
    @DELETE("connections/{connectionId}")
    fun deleteConnection(@Path("connectionId") connectionId: String): Call<JsonObject>


    // NOTIFICATIONS API

    /**
     * Get all notifications
     */
    @GET("notifications")
    fun getNotifications(
        @retrofit2.http.QueryMap(encoded = true) queryParams: Map<String, String>
    ): Call<JsonObject>

    /**
     * Clear all notifications for the object
     */
    @DELETE("notifications/{context}/{objectId}")
    fun clearNotifications(
        @Path("context") context: String,
        @Path("objectId") objectId: String,
        @Query("reason") reason: String?
    ): Call<JsonObject>

    /**
     * Clear one notification by Id
     */
    @DELETE("notifications/{notificationId}")
    fun clearNotification(
        @Path("notificationId") notificationId: String
    ): Call<JsonObject>

    /**
     * Clear all comments notifications
     */
    @DELETE("notifications/comments{queryParams}")
    fun clearCommentNotifications(
        @Path("queryParams") queryParams: String
    ):Call<JsonObject>

    /**
     * Clear all posts notifications
     */
    @DELETE("notifications/posts{queryParams}")
    fun clearPostNotifications(
        @Path("queryParams") queryParams: String
    ):Call<JsonObject>

    // END OF NOTIFICATIONS API

}
