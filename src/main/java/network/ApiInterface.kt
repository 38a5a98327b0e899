/*
 * Declares calls that Retrofit turns into form-encoded POSTs to the path "api" under the base URL
 * that SessionManager sets. Each parameter becomes a form field named as in its @Field. The first
 * two calls return a Call whose body Gson maps into ApiResponse. The third returns an RxJava
 * Observable of ApiResult holding a list of GeofenceDataBean.
 */
package network

import com.taltator.flitrack.vts.models.GeofenceDataBean
import io.reactivex.Observable
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import java.util.ArrayList

/**
 * The tracking server's API: one endpoint, the action names what it does.
 */
interface ApiInterface {
    @FormUrlEncoded
    @POST("api")
    fun changePasswordRequest(
        @Field("action") action: String,
        @Field("userId") userId: String?,
        @Field("userName") userName: String?,
        @Field("oldPassword") oldPassword: String,
        @Field("newPassword") newPassword: String,
        @Field("event") event: String,
        @Field("vehicleId") vehicleId: String,
        @Field("view") view: String,
        @Field("updatedBy") updatedBy: String?,
        @Field("token") token: String?
    ): Call<ApiResponse>

    @FormUrlEncoded
    @POST("api")
    fun sendRequest(
        @Field("action") action: String,
        @Field("accountId") accountId: String?,
        @Field("product") product: String,
        @Field("sessionId") sessionId: String?,
        @Field("event") event: String,
        @Field("vehicleId") vehicleId: String,
        @Field("view") view: String,
        @Field("offset") offset: Int,
        @Field("token") token: String?
    ): Call<ApiResponse>

    /**
     * Nothing is sent until the Observable is subscribed, for example with an ApiCallback.
     */
    @FormUrlEncoded
    @POST("api")
    fun requestObservable(
        @Field("action") action: String,
        @Field("userId") userId: String?,
        @Field("vehicleId") vehicleId: String,
        @Field("fromDate") fromDate: String,
        @Field("toDate") toDate: String,
        @Field("offset") offset: Int,
        @Field("search") search: String
    ): Observable<ApiResult<ArrayList<GeofenceDataBean>>>
}
