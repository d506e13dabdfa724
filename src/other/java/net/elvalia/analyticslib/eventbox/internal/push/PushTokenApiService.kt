/*
 * Declares a Retrofit suspend endpoint that sends a push token request as a PUT, with the API key
 * passed in a header.
 */
package net.elvalia.analyticslib.eventbox.internal.push

import net.elvalia.analyticslib.eventbox.internal.push.model.PushTokenRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.PUT

interface PushTokenApiService {
    /**
     * The leading slash resolves this path from the host root, dropping any path in the base URL;
     * Response wraps non-2xx replies instead of throwing.
     */
    @PUT("/acme/user-devices")
    suspend fun sendPushToken(
        @Header("x-api-key") apiKey: String,
        @Body requestModel: PushTokenRequest
    ): Response<Any>
}
