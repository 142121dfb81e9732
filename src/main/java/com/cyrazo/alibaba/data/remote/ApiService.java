/*
 * Declares the customer-facing HTTP API as a Retrofit interface: sign-in and registration,
 * notification device tokens, catalogue and product lookups, store settings and content pages,
 * contact messages, cart edits, profile and orders. Every path is relative, so it resolves against
 * whatever base URL the Retrofit instance is built with. Each method returns an unstarted Call,
 * which sends nothing until it is executed or enqueued, and a Call can run only once.
 */
package com.cyrazo.alibaba.data.remote;

import androidx.annotation.Nullable;

import com.cyrazo.alibaba.model.ApiMessageResponse;
import com.cyrazo.alibaba.model.CartResponse;
import com.cyrazo.alibaba.model.CategoryResponse;
import com.cyrazo.alibaba.model.LoginResponse;
import com.cyrazo.alibaba.model.OrderDetailsResponse;
import com.cyrazo.alibaba.model.OrderListResponse;
import com.cyrazo.alibaba.model.ProductDetailsResponse;
import com.cyrazo.alibaba.model.ProductResponse;
import com.cyrazo.alibaba.model.ProfileResponse;
import com.cyrazo.alibaba.model.SitePageResponse;
import com.cyrazo.alibaba.model.SliderResponse;
import com.cyrazo.alibaba.model.StoreSettingsResponse;
import com.cyrazo.alibaba.request.CartAddItemRequest;
import com.cyrazo.alibaba.request.CartUpdateQuantityRequest;
import com.cyrazo.alibaba.request.ChangePasswordRequest;
import com.cyrazo.alibaba.request.ContactMessageRequest;
import com.cyrazo.alibaba.request.CreateOrderRequest;
import com.cyrazo.alibaba.request.LoginRequest;
import com.cyrazo.alibaba.request.NotificationDeviceTokenRequest;
import com.cyrazo.alibaba.request.ProfileUpdateRequest;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    @POST("customer/login")
    Call<LoginResponse> login(@Body LoginRequest request);

    /**
     * Sent as multipart form data: each text field becomes a part named by its annotation, while
     * the image part carries its own name and file data; a null address or image is left out of
     * the body.
     */
    @Multipart
    @POST("customer/register")
    Call<LoginResponse> register(
            @Part("name") RequestBody name,
            @Part("phone") RequestBody phone,
            @Nullable @Part("address") RequestBody address,
            @Part("password") RequestBody password,
            @Part("password_confirmation") RequestBody passwordConfirmation,
            @Nullable @Part MultipartBody.Part image
    );

    @POST("customer/logout")
    Call<ApiMessageResponse> logout();

    @POST("customer/notifications/device-token")
    Call<ApiMessageResponse> registerDeviceToken(@Body NotificationDeviceTokenRequest request);

    @HTTP(method = "DELETE", path = "customer/notifications/device-token", hasBody = true)
    Call<ApiMessageResponse> unregisterDeviceToken(@Body NotificationDeviceTokenRequest request);

    @GET("customer/sliders")
    Call<SliderResponse> sliders();

    @GET("customer/categories")
    Call<CategoryResponse> categories();

    @GET("customer/products")
    Call<ProductResponse> products();

    /**
     * Same endpoint as products(), narrowed by a category_id query parameter, e.g. 7 gives
     * customer/products?category_id=7.
     */
    @GET("customer/products")
    Call<ProductResponse> productsByCategory(@Query("category_id") long categoryId);

    @GET("customer/products/{product}")
    Call<ProductDetailsResponse> productDetails(@Path("product") long productId);

    @GET("customer/store-settings")
    Call<StoreSettingsResponse> storeSettings();

    /**
     * Retrofit URL-encodes the slug into the path segment.
     */
    @GET("customer/pages/{slug}")
    Call<SitePageResponse> sitePage(@Path("slug") String slug);

    @POST("customer/contact-messages")
    Call<ApiMessageResponse> submitContactMessage(@Body ContactMessageRequest request);

    @GET("customer/cart")
    Call<CartResponse> cart();

    @POST("customer/cart/items")
    Call<CartResponse> addCartItem(@Body CartAddItemRequest request);

    /**
     * The product id in the path picks the cart line to change, and, like the other cart edits,
     * the reply is a full CartResponse.
     */
    @PATCH("customer/cart/items/{product}")
    Call<CartResponse> updateCartItemQuantity(
            @Path("product") long productId,
            @Body CartUpdateQuantityRequest request
    );

    /**
     * Passing null for specKey leaves spec_key out of the URL entirely.
     */
    @DELETE("customer/cart/items/{product}")
    Call<CartResponse> removeCartItem(
            @Path("product") long productId,
            @Nullable @Query("spec_key") String specKey
    );

    /**
     * Issues DELETE on the item collection path itself, with no product id.
     */
    @DELETE("customer/cart/items")
    Call<CartResponse> clearCart();

    @GET("customer/profile")
    Call<ProfileResponse> profile();

    @PUT("customer/profile")
    Call<ProfileResponse> updateProfile(@Body ProfileUpdateRequest request);

    /**
     * A null part leaves the multipart body with no parts, which OkHttp refuses to build, so the
     * call fails in onFailure without being sent.
     */
    @Multipart
    @POST("customer/profile/image")
    Call<ProfileResponse> updateProfileImage(@Nullable @Part MultipartBody.Part image);

    @PATCH("customer/profile/password")
    Call<ApiMessageResponse> changePassword(@Body ChangePasswordRequest request);

    @GET("customer/orders")
    Call<OrderListResponse> orders();

    @GET("customer/orders/{order}")
    Call<OrderDetailsResponse> orderDetails(@Path("order") long orderId);

    /**
     * Uses a separate invoice path but is parsed into the same OrderDetailsResponse type as
     * orderDetails.
     */
    @GET("customer/orders/{order}/invoice")
    Call<OrderDetailsResponse> orderInvoice(@Path("order") long orderId);

    /**
     * Creating an order answers with an OrderDetailsResponse, the same type the details lookup
     * uses.
     */
    @POST("customer/orders")
    Call<OrderDetailsResponse> createOrder(@Body CreateOrderRequest request);
}
