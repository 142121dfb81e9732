/*
 * Shows one product fetched by id, plus the store's contact settings, and lets the user pick
 * specification values with quantities, play an inline video or open it fullscreen, call or
 * message the store, share the product, and add it to the cart. onCreate resolves the id from an
 * extra or from the data URI, wires the buttons, then starts two independent async requests. The
 * product reply fills shared fields (name, price, video URL, spec list) that the share, messaging,
 * video and cart actions read later. Spec rows register their quantity fields in a map keyed by
 * group and value id, and edits recompute a total that addToCart sends. One field carries the
 * video position across pause, resume, fullscreen and completion.
 */
package com.cyrazo.alibaba.ui.products;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.data.local.SessionManager;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.data.remote.ApiConstants;
import com.cyrazo.alibaba.data.remote.ApiErrorParser;
import com.cyrazo.alibaba.image.AppImageLoader;
import com.cyrazo.alibaba.model.CartResponse;
import com.cyrazo.alibaba.model.ProductDetailsResponse;
import com.cyrazo.alibaba.model.StoreSettingsResponse;
import com.cyrazo.alibaba.request.CartAddItemRequest;
import com.cyrazo.alibaba.ui.auth.LoginActivity;
import com.cyrazo.alibaba.ui.base.BaseActivity;
import com.google.android.material.button.MaterialButton;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductDetailsActivity extends BaseActivity {

    /**
     * Intent extra holding the product id as a long. resolveProductIdFromIntent checks it before
     * looking at any data URI.
     */
    public static final String EXTRA_PRODUCT_ID = "extra_product_id";

    /**
     * Positive when valid. onCreate closes the screen for zero or a negative value, so the
     * requests and the web URL only ever see a positive id.
     */
    private long productId;

    private ImageView mainImage;
    private TextView nameText;
    private TextView shortDescriptionText;
    private TextView priceText;
    private TextView unitBadge;
    private TextView longDescriptionText;
    private TextView galleryTitle;
    private HorizontalScrollView galleryScroll;
    private LinearLayout galleryContainer;
    private View videoLayout;
    private AspectRatioVideoView productVideoView;
    private ImageButton fullscreenVideoButton;
    private MaterialButton openVideoButton;
    private MaterialButton addToCartButton;
    private ImageButton callButton;
    private ImageButton whatsappButton;
    private ImageButton shareButton;
    private LinearLayout specificationsContainer;

    /**
     * Filled by loadStoreContacts and left empty if that call fails or returns nothing usable. The
     * call and messaging buttons then show a toast instead of launching anything.
     */
    private String storePhone = "";
    private String storeWhatsapp = "";
    /**
     * Defaults until bindDetails replaces them with trimmed values, or "-" for blank ones. Share
     * and messaging read these fields, so a tap before the details arrive sends the defaults.
     */
    private String productName = "";
    private String productPrice = "0";
    private String productCategory = "";
    private String productUnit = "";
    private String productShortDescription = "";
    private String productLongDescription = "";
    private String productVideoUrl = "";
    /**
     * Playback position in milliseconds. 0 means start from the beginning, which is why every seek
     * below is guarded by a positive check.
     */
    private int lastVideoPositionMs = 0;

    /**
     * The list exactly as received, kept so addToCart can walk groups and values in order and
     * rebuild each map key.
     */
    private List<ProductDetailsResponse.SpecificationItem> specificationItems;
    // key = "groupId_valueId", value = quantity EditText for that value
    private Map<String, EditText> specQuantityInputs = new HashMap<>();

    // Total quantity row
    private TextView totalQuantityText;
    private LinearLayout totalQuantityLayout;

    private Map<Long, List<Long>> selectedSpecValues = new HashMap<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageContent(R.layout.activity_product_details);
        setPageTitle(getString(R.string.product_details_title));

        // The id is resolved before any view work, but it is only validated after the listeners
        // are attached.
        productId = resolveProductIdFromIntent(getIntent());

        mainImage = findViewById(R.id.iv_product_main_image);
        nameText = findViewById(R.id.tv_product_details_name);
        shortDescriptionText = findViewById(R.id.tv_product_details_short_desc);
        priceText = findViewById(R.id.tv_product_details_price);
        unitBadge = findViewById(R.id.tv_product_details_unit_badge);
        longDescriptionText = findViewById(R.id.tv_product_details_long_desc);
        galleryTitle = findViewById(R.id.tv_product_details_gallery_title);
        galleryScroll = findViewById(R.id.hsv_product_gallery);
        galleryContainer = findViewById(R.id.ll_product_gallery);
        videoLayout = findViewById(R.id.layout_product_video);
        productVideoView = findViewById(R.id.vv_product_video);
        fullscreenVideoButton = findViewById(R.id.btn_product_video_fullscreen);
        openVideoButton = findViewById(R.id.btn_open_product_video);
        addToCartButton = findViewById(R.id.btn_product_details_add_cart);
        callButton = findViewById(R.id.btn_product_details_call);
        whatsappButton = findViewById(R.id.btn_product_details_whatsapp);
        shareButton = findViewById(R.id.btn_product_details_share);
        specificationsContainer = findViewById(R.id.ll_product_specifications);

        callButton.setOnClickListener(view -> openCall());
        whatsappButton.setOnClickListener(view -> openWhatsapp());
        shareButton.setOnClickListener(view -> shareProduct());
        addToCartButton.setOnClickListener(view -> addToCart());
        openVideoButton.setOnClickListener(view -> openProductVideo());
        fullscreenVideoButton.setOnClickListener(view -> openProductVideoFullscreen());

        // An invalid id skips both requests, so the screen closes with a toast and loads nothing.
        if (productId <= 0) {
            Toast.makeText(this, R.string.product_details_invalid, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The two requests do not depend on each other. Contacts may arrive before or after the
        // details, and each reply fills only its own fields.
        loadStoreContacts();
        loadProductDetails();
    }

    /**
     * Returns -1 for every failure case. A positive extra wins; an extra of 0 or below falls
     * through to the URI. Example: a data URI whose last segment is "42" gives 42, while "abc", a
     * blank segment or no URI at all gives -1.
     */
    private long resolveProductIdFromIntent(Intent intent) {
        if (intent == null) {
            return -1L;
        }

        long fromExtra = intent.getLongExtra(EXTRA_PRODUCT_ID, -1L);
        if (fromExtra > 0) {
            return fromExtra;
        }

        Uri data = intent.getData();
        if (data == null) {
            return -1L;
        }

        String lastSegment = data.getLastPathSegment();
        if (lastSegment == null || lastSegment.trim().isEmpty()) {
            return -1L;
        }

        try {
            return Long.parseLong(lastSegment.trim());
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Any HTTP error, missing body or false status leaves the contacts as they were. The currency
     * symbol goes to the inherited persistCurrencySymbol, so later price formatting through
     * getCurrencySymbol can use it.
     */
    private void loadStoreContacts() {
        ApiClient.getInstance().getApiService().storeSettings().enqueue(new Callback<StoreSettingsResponse>() {
            @Override
            public void onResponse(Call<StoreSettingsResponse> call, Response<StoreSettingsResponse> response) {
                if (!response.isSuccessful()) {
                    return;
                }

                StoreSettingsResponse body = response.body();
                if (body == null || !body.isStatus() || body.getData() == null) {
                    return;
                }

                StoreSettingsResponse.StoreSettingsData data = body.getData();
                persistCurrencySymbol(data.getCurrencySymbol());
                // Phone falls back through the two footer numbers. The messaging target falls back
                // to the footer URL and finally to the plain phone number. Example: a blank phone
                // and a footer phone of " 0123 " give "0123".
                storePhone = firstNotBlank(data.getPhone(), data.getFooterPhone1(), data.getFooterPhone2());
                storeWhatsapp = firstNotBlank(data.getWhatsapp(), data.getFooterWhatsappUrl(), data.getPhone());
            }

            @Override
            public void onFailure(Call<StoreSettingsResponse> call, Throwable t) {
                // Silent fail for non-critical settings
            }
        });
    }

    /**
     * Unlike the contacts call, every failure path here closes the screen, because nothing can be
     * shown without the product. For an HTTP error, ApiErrorParser supplies the server's message
     * when it finds one, otherwise the generic text.
     */
    private void loadProductDetails() {
        ApiClient.getInstance().getApiService().productDetails(productId).enqueue(new Callback<ProductDetailsResponse>() {
            @Override
            public void onResponse(Call<ProductDetailsResponse> call, Response<ProductDetailsResponse> response) {
                if (!response.isSuccessful()) {
                    String message = ApiErrorParser.extractMessage(response, getString(R.string.product_details_load_failed));
                    Toast.makeText(ProductDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                ProductDetailsResponse body = response.body();
                if (body == null || !body.isStatus() || body.getData() == null) {
                    Toast.makeText(ProductDetailsActivity.this, R.string.product_details_load_failed, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                bindDetails(body.getData());
            }

            @Override
            public void onFailure(Call<ProductDetailsResponse> call, Throwable t) {
                // Transport failures show the exception's message, or the generic text when it has
                // none.
                String message = t.getMessage() == null
                        ? getString(R.string.product_details_load_failed)
                        : t.getMessage();
                Toast.makeText(ProductDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void bindDetails(ProductDetailsResponse.ProductDetails details) {
        // A reply that arrives after the screen was destroyed, as after a rotation during a slow
        // load, is dropped: Glide refuses to load into a destroyed activity.
        if (isDestroyed()) return;
        // safe turns null or blank into "-", which the description checks below treat the same as
        // empty.
        productName = safe(details.getName());
        productPrice = safe(details.getPrice());
        productCategory = safe(details.getCategoryName());
        productUnit = safe(details.getUnitName());
        productShortDescription = safe(details.getShortDescription());
        productLongDescription = safe(details.getLongDescription());
        // With a single argument, firstNotBlank yields the trimmed URL or "". A blank URL
        // therefore hides the video instead of becoming "-".
        productVideoUrl = firstNotBlank(details.getVideoFileUrl());

        setPageTitle(productName);
        nameText.setText(productName);
        // The format string takes the formatted value first and the currency symbol second.
        priceText.setText(getString(R.string.product_price_format, formatCurrencyValue(productPrice), getCurrencySymbol()));
        unitBadge.setText(productUnit);

        if (!TextUtils.isEmpty(productShortDescription) && !"-".equals(productShortDescription)) {
            shortDescriptionText.setText(productShortDescription);
            shortDescriptionText.setVisibility(View.VISIBLE);
        } else {
            shortDescriptionText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(productLongDescription) && !"-".equals(productLongDescription)) {
            longDescriptionText.setText(productLongDescription);
        } else {
            longDescriptionText.setText(getString(R.string.product_details_description_empty));
        }

        AppImageLoader.load(mainImage, details.getImageUrl(), R.drawable.icons, R.drawable.icons);
        mainImage.setTag(details.getImageUrl());

        // setupInlineVideo reads productVideoUrl, so it must run after that field is assigned
        // above.
        bindGallery(details.getImages());
        setupInlineVideo();
        bindSpecifications(details.getSpecifications());
    }

    /**
     * Rebuilds from scratch. Old views, map entries and selections are cleared so that a second
     * bind leaves no stale inputs behind. Groups with no values are skipped and build no fields.
     * The total row is appended after the groups whenever the list is non-empty, even if every
     * group was skipped.
     */
    private void bindSpecifications(List<ProductDetailsResponse.SpecificationItem> specifications) {
        specificationsContainer.removeAllViews();
        this.specificationItems = specifications;
        selectedSpecValues.clear();
        specQuantityInputs.clear();

        if (specifications == null || specifications.isEmpty()) {
            specificationsContainer.setVisibility(View.GONE);
            return;
        }

        specificationsContainer.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(this);

        for (ProductDetailsResponse.SpecificationItem spec : specifications) {
            if (spec.getValues() == null || spec.getValues().isEmpty()) continue;

            View groupView = inflater.inflate(R.layout.item_spec_group, specificationsContainer, false);
            TextView groupName = groupView.findViewById(R.id.tv_spec_group_title);
            LinearLayout valuesContainer = groupView.findViewById(R.id.ll_spec_values_container);

            groupName.setText(spec.getName());

            for (ProductDetailsResponse.SpecificationValueItem val : spec.getValues()) {
                View valueView = inflater.inflate(R.layout.item_spec_value, valuesContainer, false);
                LinearLayout card = valueView.findViewById(R.id.ll_spec_value_card);
                CheckBox check = valueView.findViewById(R.id.cb_spec_value);
                EditText qtyInput = valueView.findViewById(R.id.et_spec_qty);
                ImageButton btnMinus = valueView.findViewById(R.id.btn_spec_minus);
                ImageButton btnPlus = valueView.findViewById(R.id.btn_spec_plus);

                check.setText(val.getValue());
                check.setId((int) val.getId());

                // Generate unique key
                String qtyKey = spec.getId() + "_" + val.getId();
                // Example: group 3, value 17 gives "3_17". addToCart builds the same string to
                // find this field. If two groups share an id and a value id, the later row
                // overwrites the earlier entry, and only its field is tracked.
                specQuantityInputs.put(qtyKey, qtyInput);

                // +/- logic
                btnPlus.setOnClickListener(v -> {
                    // Every path that changes a quantity or a checked state recomputes the total
                    // right after.
                    incrementQty(qtyInput);
                    updateTotalQuantity();
                });
                btnMinus.setOnClickListener(v -> {
                    decrementQty(qtyInput);
                    updateTotalQuantity();
                });

                // Checkbox logic
                check.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    toggleSpecRow(isChecked, qtyInput, btnMinus, btnPlus);
                    updateTotalQuantity();
                });

                // Losing focus also recomputes, on top of the text watcher below.
                qtyInput.setOnFocusChangeListener((v, hasFocus) -> {
                    if (!hasFocus) updateTotalQuantity();
                });
                
                // afterTextChanged also fires for programmatic setText, so incrementQty,
                // decrementQty and toggleSpecRow each cause a further recompute through this
                // watcher.
                qtyInput.addTextChangedListener(new TextWatcher() {
                     @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                     @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                     @Override public void afterTextChanged(Editable s) {
                          updateTotalQuantity();
                     }
                });

                // Row click toggles checkbox
                card.setOnClickListener(v -> check.setChecked(!check.isChecked()));

                valuesContainer.addView(valueView);
            }

            specificationsContainer.addView(groupView);
        }

        // Add Total Qty Row
        View totalRow = inflater.inflate(R.layout.item_spec_total_row, specificationsContainer, false);
        // totalQuantityText keeps the layout's own text until the first recompute.
        // updateTotalQuantity does nothing while this field is still null.
        totalQuantityText = totalRow.findViewById(R.id.tv_spec_total_qty_value);
        specificationsContainer.addView(totalRow);
    }

    /**
     * Adds one to the parsed value. Text that does not parse, including an empty field, becomes
     * "1". Example: "4" gives "5", and "" gives "1".
     */
    private void incrementQty(EditText input) {
        try {
            int current = Integer.parseInt(input.getText().toString());
            input.setText(String.valueOf(current + 1));
        } catch (Exception e) {
            input.setText("1");
        }
    }

    /**
     * Never goes below 1: "2" gives "1", and "1" stays "1". Only unchecking the value sets it to
     * "0". Text that does not parse becomes "1".
     */
    private void decrementQty(EditText input) {
        try {
            int current = Integer.parseInt(input.getText().toString());
            if (current > 1) {
                input.setText(String.valueOf(current - 1));
            }
        } catch (Exception e) {
            input.setText("1");
        }
    }

    /**
     * The enabled flag of the quantity field is what marks a value as selected, both for
     * updateTotalQuantity and for addToCart. Unchecking always writes "0" and the disabled field
     * cannot be edited, so re-checking a value restarts it at 1.
     */
    private void toggleSpecRow(boolean isChecked, EditText input, ImageButton minus, ImageButton plus) {
        input.setEnabled(isChecked);
        minus.setEnabled(isChecked);
        plus.setEnabled(isChecked);
        
        if (!isChecked) {
            input.setText("0");
            // The minus button's tint follows the checked state: the unselected nav color when
            // off, the brand color when on.
            minus.setColorFilter(getResources().getColor(R.color.nav_item_unselected));
        } else {
            if ("0".equals(input.getText().toString())) {
                input.setText("1");
            }
            minus.setColorFilter(getResources().getColor(R.color.brand_primary));
        }
    }

    /**
     * Sums the positive quantities of enabled fields. Example: two checked values holding "2" and
     * "٣" give 5. A checked field that is empty or does not parse adds nothing but still counts as
     * a selection, so the total can read 0.
     */
    private void updateTotalQuantity() {
        int total = 0;
        boolean hasSelection = false;
        for (Map.Entry<String, EditText> entry : specQuantityInputs.entrySet()) {
             EditText input = entry.getValue();
             if (input != null && input.isEnabled()) {
                  hasSelection = true;
                  String val = input.getText().toString().trim();
                  if (!val.isEmpty()) {
                       // Convert Arabic-Indic digits to ASCII digits before parsing
                       val = val.replace("٠", "0").replace("١", "1").replace("٢", "2")
                                .replace("٣", "3").replace("٤", "4").replace("٥", "5")
                                .replace("٦", "6").replace("٧", "7").replace("٨", "8").replace("٩", "9");
                       try {
                            int qty = Integer.parseInt(val);
                            if (qty > 0) {
                                 total += qty;
                            }
                       } catch (NumberFormatException ignored) {}
                  }
             }
        }

        if (totalQuantityText != null) {
             if (!hasSelection) {
                  totalQuantityText.setText("1"); // Default 1 if nothing selected
             } else {
                  totalQuantityText.setText(String.valueOf(total));
             }
        }
    }

    private void setupInlineVideo() {
        // With no URL, the whole video block is hidden. The play and fullscreen handlers return
        // early in that case too.
        if (TextUtils.isEmpty(productVideoUrl)) {
            videoLayout.setVisibility(View.GONE);
            return;
        }

        videoLayout.setVisibility(View.VISIBLE);
        // Only the URI is set here. Playback starts in the prepared listener below, so the video
        // plays by itself once it is ready.
        productVideoView.setVideoURI(Uri.parse(productVideoUrl));
        
        // VideoView keeps this listener, so each later setVideoURI, such as the one in onResume,
        // runs it again and resumes from the saved position.
        productVideoView.setOnPreparedListener(mp -> {
            // Passes the decoded width and height to the view.
            productVideoView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            // The label is set to pause again once frames actually render.
            mp.setOnInfoListener((mp1, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    openVideoButton.setText(R.string.product_video_pause);
                }
                // Returning false marks the info event as unhandled, leaving other handling of it
                // in place.
                return false;
            });
            if (lastVideoPositionMs > 0) {
                productVideoView.seekTo(lastVideoPositionMs);
            }
            productVideoView.start();
            openVideoButton.setText(R.string.product_video_pause);
        });
        
        productVideoView.setOnCompletionListener(mp -> {
            // Resetting the position makes the next play start from the beginning instead of from
            // the end.
            lastVideoPositionMs = 0;
            openVideoButton.setText(R.string.product_video_play);
        });
    }

    /**
     * Builds one thumbnail per image. Tapping a thumbnail opens its URL in an external viewer, and
     * a missing handler or bad URL shows a toast instead. A null or empty list hides both the
     * title and the scroll strip.
     */
    private void bindGallery(List<ProductDetailsResponse.GalleryImage> images) {
        galleryContainer.removeAllViews();
        if (images == null || images.isEmpty()) {
            galleryTitle.setVisibility(View.GONE);
            galleryScroll.setVisibility(View.GONE);
            return;
        }

        galleryTitle.setVisibility(View.VISIBLE);
        galleryScroll.setVisibility(View.VISIBLE);

        for (ProductDetailsResponse.GalleryImage image : images) {
            ImageView thumbnailView = new ImageView(this);
            // Example: at density 2.0 a thumbnail is 208 px square with a 16 px gap.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(104), dpToPx(104));
            params.setMarginEnd(dpToPx(8));
            thumbnailView.setLayoutParams(params);
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnailView.setBackgroundResource(R.drawable.bg_slider_rounded);
            thumbnailView.setPadding(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));

            AppImageLoader.load(thumbnailView, image.getImageUrl(), R.drawable.icons, R.drawable.icons);

            thumbnailView.setOnClickListener(view -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(image.getImageUrl())));
                } catch (Exception e) {
                    Toast.makeText(this, R.string.product_action_open_failed, Toast.LENGTH_SHORT).show();
                }
            });

            galleryContainer.addView(thumbnailView);
        }
    }

    /**
     * Toggles playback. While playing, it saves the position and pauses. Otherwise it seeks to the
     * saved position when that is positive and starts. The button label is flipped to match. Any
     * exception from the view shows a toast.
     */
    private void openProductVideo() {
        if (TextUtils.isEmpty(productVideoUrl)) {
            return;
        }

        try {
            if (productVideoView.isPlaying()) {
                lastVideoPositionMs = productVideoView.getCurrentPosition();
                productVideoView.pause();
                openVideoButton.setText(R.string.product_video_play);
            } else {
                if (lastVideoPositionMs > 0) {
                    productVideoView.seekTo(lastVideoPositionMs);
                }
                productVideoView.start();
                openVideoButton.setText(R.string.product_video_pause);
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.product_action_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void openProductVideoFullscreen() {
        if (TextUtils.isEmpty(productVideoUrl)) {
            return;
        }

        if (productVideoView != null) {
            // A paused video saved its position when it was paused; one still loading reads 0.
            if (productVideoView.isPlaying()) {
                lastVideoPositionMs = productVideoView.getCurrentPosition();
                productVideoView.pause();
            }
            openVideoButton.setText(R.string.product_video_play);
        }

        // Hands the URL and the saved position to the fullscreen player. No result is read back
        // here, so on return onResume restarts the inline video from lastVideoPositionMs.
        Intent intent = new Intent(this, ProductVideoPlayerActivity.class);
        intent.putExtra(ProductVideoPlayerActivity.EXTRA_VIDEO_URL, productVideoUrl);
        intent.putExtra(ProductVideoPlayerActivity.EXTRA_VIDEO_POSITION_MS, lastVideoPositionMs);
        startActivity(intent);
    }

    private void addToCart() {
        // Users without a stored token are sent to login, and no request is built.
        if (!isAuthenticated()) {
            Toast.makeText(this, R.string.cart_checkout_requires_login, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        // Collect spec selections from inflated views
        List<CartAddItemRequest.SpecificationRequest> specRequests = new ArrayList<>();
        boolean hasSelection = false;

        if (specificationItems != null && !specificationItems.isEmpty()) {
            // Skip duplicate specification groups
            List<ProductDetailsResponse.SpecificationItem> uniqueSpecs = new ArrayList<>();
            // seenIds.add returns false for an id already seen, so only the first group with each
            // id is kept. Its values are found by key, which may point at a later duplicate row's
            // field.
            HashSet<Long> seenIds = new HashSet<>();
            for (ProductDetailsResponse.SpecificationItem spec : specificationItems) {
                if (seenIds.add(spec.getId())) {
                    uniqueSpecs.add(spec);
                }
            }

            for (ProductDetailsResponse.SpecificationItem spec : uniqueSpecs) {
                if (spec.getValues() == null || spec.getValues().isEmpty()) continue;
                for (ProductDetailsResponse.SpecificationValueItem val : spec.getValues()) {
                    String qtyKey = spec.getId() + "_" + val.getId();
                    EditText input = specQuantityInputs.get(qtyKey);
                    if (input != null && input.isEnabled()) {
                        // An empty or non-numeric field counts as 1 here, because parseInt throws
                        // and the default stays.
                        int qty = 1;
                        try {
                            qty = Integer.parseInt(input.getText().toString());
                        } catch (NumberFormatException ignored) {}
                        // A checked value whose text is "0" or negative adds no entry.
                        if (qty > 0) {
                            specRequests.add(new CartAddItemRequest.SpecificationRequest(
                                    spec.getId(), val.getId(), qty));
                            hasSelection = true;
                        }
                    }
                }
            }
        }

        // Once the product has values to pick, at least one value with a positive quantity is
        // required before anything is sent. Groups without values built no fields, so they ask
        // for nothing.
        if (!hasSelection && !specQuantityInputs.isEmpty()) {
            Toast.makeText(this, R.string.product_spec_select_at_least_one, Toast.LENGTH_SHORT).show();
            return;
        }

        
        // The quantity sent is the displayed total, not a fresh sum. It falls back to 1 when there
        // is no total row or its text is not a plain integer. Example: checked values 2 and 3 show
        // "5", so 5 is sent along with two spec entries.
        int finalQty = 1;
        if (totalQuantityText != null) {
            try {
                finalQty = Integer.parseInt(totalQuantityText.getText().toString());
            } catch (NumberFormatException ignored) {}
        }

        CartAddItemRequest request;
        // With no spec entries, the two-argument constructor is used, which also covers products
        // without specifications.
        if (specRequests.isEmpty()) {
            request = new CartAddItemRequest(productId, finalQty);
        } else {
            request = new CartAddItemRequest(productId, finalQty, specRequests);
        }

        // The cart reply only shows a toast. The screen stays open whatever the outcome.
        ApiClient.getInstance().getApiService().addCartItem(request).enqueue(new Callback<CartResponse>() {
            @Override
            public void onResponse(Call<CartResponse> call, Response<CartResponse> response) {
                if (!response.isSuccessful()) {
                    String message = ApiErrorParser.extractMessage(response, getString(R.string.product_action_add_cart_failed));
                    Toast.makeText(ProductDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
                    return;
                }

                CartResponse body = response.body();
                if (body != null && body.isStatus()) {
                    Toast.makeText(ProductDetailsActivity.this, R.string.product_action_add_cart_success, Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(ProductDetailsActivity.this, R.string.product_action_add_cart_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<CartResponse> call, Throwable t) {
                String message = t.getMessage() == null ? getString(R.string.product_action_add_cart_failed) : t.getMessage();
                Toast.makeText(ProductDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private boolean isAuthenticated() {
        // Only the presence of a stored token is tested, using a fresh SessionManager on each
        // call.
        return new SessionManager(this).hasToken();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; it does not place the call. A
     * missing dialer shows a toast.
     */
    private void openCall() {
        if (TextUtils.isEmpty(storePhone)) {
            Toast.makeText(this, R.string.product_action_missing_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + storePhone)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.product_action_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * storeWhatsapp may be a full URL or a bare number. A number is reduced to its digits behind
     * wa.me. Example: "+1 555-0100" gives wa.me/15550100. The product details are then attached as
     * a text query parameter.
     */
    private void openWhatsapp() {
        if (TextUtils.isEmpty(storeWhatsapp)) {
            Toast.makeText(this, R.string.product_action_missing_whatsapp, Toast.LENGTH_SHORT).show();
            return;
        }

        String finalProductUrl = buildProductWebUrl();

        String whatsappTarget = storeWhatsapp.trim();
        if (!whatsappTarget.startsWith("http://") && !whatsappTarget.startsWith("https://")) {
            whatsappTarget = "https://wa.me/" + whatsappTarget.replaceAll("[^0-9]", "");
        }

        // The template takes eight arguments in this order. shareProduct passes the same order to
        // its own template.
        String message = getString(
                R.string.product_whatsapp_message_format,
                productName,
                formatCurrencyValue(productPrice),
                productUnit,
                productCategory,
                productShortDescription,
                productLongDescription,
                getCurrencySymbol(),
                finalProductUrl
        );

        try {
            Uri whatsappUri;
            if (whatsappTarget.startsWith("http://") || whatsappTarget.startsWith("https://")) {
                // The message is URL-encoded as UTF-8, which turns spaces into '+'. If the target
                // already has a query string, the text is joined with '&' instead of '?'.
                String encodedMessage = URLEncoder.encode(message, StandardCharsets.UTF_8.toString());
                String separator = whatsappTarget.contains("?") ? "&" : "?";
                whatsappUri = Uri.parse(whatsappTarget + separator + "text=" + encodedMessage);
            } else {
                whatsappUri = Uri.parse(whatsappTarget);
            }

            startActivity(new Intent(Intent.ACTION_VIEW, whatsappUri));
        } catch (Exception e) {
            Toast.makeText(this, R.string.product_action_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the same fields as the messaging action as plain text through a system chooser. No
     * store contact is needed.
     */
    private void shareProduct() {
        String finalProductUrl = buildProductWebUrl();

        String text = getString(
                R.string.product_share_message_format,
                productName,
                formatCurrencyValue(productPrice),
                productUnit,
                productCategory,
                productShortDescription,
                productLongDescription,
                getCurrencySymbol(),
                finalProductUrl
        );

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, getString(R.string.product_share)));
    }

    /**
     * Strips one trailing slash and then a trailing "/api" from the API base before adding the
     * product path. Example: a base ending in "/api/" loses both, and "/products/42" is appended
     * to what remains.
     */
    private String buildProductWebUrl() {
        String baseUrl = ApiConstants.BASE_URL;
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        if (baseUrl.endsWith("/api")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 4);
        }

        return baseUrl + "/products/" + productId;
    }

    /**
     * Null or blank becomes "-", otherwise the trimmed text. bindDetails treats "-" as an empty
     * description, and share texts show it for missing fields.
     */
    private String safe(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "-";
        }
        return value.trim();
    }

    /**
     * Returns the first non-null, non-blank argument trimmed, or "" when there is none, unlike
     * safe, which returns "-".
     */
    private String firstNotBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Scales by display density and rounds. Example: 8 dp at density 2.75 is 22 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * The position of a playing video is saved before pausing, so onResume can reload the URI and
     * seek back to the same point. A video still loading reads 0, so its saved position is kept.
     */
    @Override
    protected void onPause() {
        if (productVideoView != null) {
            if (productVideoView.isPlaying()) {
                lastVideoPositionMs = productVideoView.getCurrentPosition();
                productVideoView.pause();
                openVideoButton.setText(R.string.product_video_play);
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // On the first launch this runs before the details arrive, while the URL is still empty,
        // so nothing happens. On later resumes the URI is reloaded, and the prepared listener
        // starts playback again from the saved position.
        super.onResume();
        if (!TextUtils.isEmpty(productVideoUrl) && productVideoView != null) {
            productVideoView.setVideoURI(Uri.parse(productVideoUrl));
            if (lastVideoPositionMs > 0) {
                productVideoView.seekTo(lastVideoPositionMs);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (productVideoView != null) {
            // Stops playback when the screen is destroyed, before the base class teardown.
            productVideoView.stopPlayback();
        }
        super.onDestroy();
    }
}
