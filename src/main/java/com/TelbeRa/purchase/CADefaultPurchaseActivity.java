/*
 * Shows a purchase screen for one item whose title, price, MRP, product name, currency and payment
 * package arrive as intent extras. It lists payment choices and lets the user apply or remove a
 * discount coupon before paying. Picking a choice starts a background task that registers a
 * transaction through the server's initiateTransaction action and stores the returned id under
 * PAYMENT_UNIQUE_ID; on the card path, a Razorpay checkout then opens through CACheckoutFragment,
 * and its result comes back through this activity's onSuccess or onError. Coupon tasks rewrite the
 * shared price field, so any payment started afterwards sends the discounted amount. A 100% coupon
 * skips payment and finishes through onSuccess directly.
 */
package com.TelbeRa.purchase;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.app.CAActivity;
import com.TelbeRa.common.CAApplication;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.common.server.CAServerParameter;
import com.TelbeRa.defaults.Defaults;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telbera.test.R;
import com.razorpay.Checkout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CADefaultPurchaseActivity extends CAActivity implements CACheckoutFragment.PaymentResultReceiver {

    ListView paymentList;
    private PaymentOptionsAdapter paymentAdapter;
    private RelativeLayout loadingLayout;
    private SwipeRefreshLayout refreshLayout;
    /**
     * At most one wallet task exists at a time: a new tap cancels the previous one before
     * replacing it, and onDestroy cancels whatever is left.
     */
    private WalletPaymentTask walletPaymentTask;
    private CardPaymentTask cardPaymentTask;
    /**
     * Payment package from the intent; copied into basePaymentPackage at startup and used again to
     * restore it when a coupon is removed.
     */
    private String paymentPackage;
    private String productName;
    /**
     * Amount as a decimal string, e.g. "500.0" once read from the float extra. Coupon apply and
     * remove rewrite it, and the payment tasks read it, so a payment started after a coupon sends
     * the discounted value.
     */
    private String price = "500";
    /**
     * Price saved just before a coupon is applied. It stays "0" until a coupon succeeds, and
     * coupon removal copies it back into price.
     */
    private String originalPrice = "0";
    private float mrp = 0.0f;
    private String currency;
    /**
     * Checkout key from CAPurchases; passed to the Razorpay checkout and also searched for the
     * substring "test" to set the test-payment flag.
     */
    private String publicKey;
    /**
     * Parallel lists indexed by row position: the string resource id of each payment label and the
     * drawable id drawn beside it. getCount uses the label list, so the icon list needs at least
     * as many entries.
     */
    private ArrayList<Integer> paymentLabels = new ArrayList<>();
    private ArrayList<Integer> paymentIcons = new ArrayList<>();
    private TextView titleText;
    private String itemTitle = "Adfree";
    private FirebaseAnalytics analytics;
    private boolean isOnetimePayment = true;
    private RelativeLayout couponLayout;
    private RelativeLayout couponAppliedLayout;
    private TextView couponAppliedText;
    private ImageView removeCouponView;
    private EditText couponInput;
    private Button applyButton;
    /**
     * Discount percentage taken from the server's success value, e.g. 20 for 20% off. It is
     * written on the coupon task's background thread and read in onPostExecute to compute the new
     * price.
     */
    private int discountPercent = 50;
    private CouponApplyTask applyCouponTask;
    private CouponRemoveTask removeCouponTask;
    /**
     * Payment package currently in effect. It starts as paymentPackage, may be replaced by the
     * server's paymentPackage when a coupon applies, and is reset to paymentPackage when the
     * coupon is removed.
     */
    private String basePaymentPackage = null;
    /**
     * Shows the apply button only while the coupon field has text, so the button cannot submit an
     * empty code. INVISIBLE rather than GONE keeps the button's space, so the row does not reflow
     * while typing.
     */
    private TextWatcher couponTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                applyButton.setVisibility(View.VISIBLE);
            } else {
                applyButton.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Error text from the server for a rejected coupon, written on the background thread. It is
     * not reset between attempts, so once set it is reused for later invalid-coupon toasts.
     */
    private String errorMessage;

    /**
     * Binds the views, reads the purchase details from the intent extras and keeps the field
     * defaults for any missing key. It then builds the payment choices by region, wires the coupon
     * field, and shows a short loading state before the list is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_course_options);
        paymentList = findViewById(R.id.list_payment);
        loadingLayout = findViewById(R.id.loading_layout);
        refreshLayout = findViewById(R.id.pullToRefreshInLoading);
        titleText = findViewById(R.id.title);
        couponLayout = findViewById(R.id.couponLayout);
        couponAppliedLayout = findViewById(R.id.couponAppliedLayout);
        couponAppliedText = findViewById(R.id.couponAppliedText);
        removeCouponView = findViewById(R.id.removeCoupon);
        couponInput = findViewById(R.id.couponCode);
        applyButton = findViewById(R.id.applyButton);
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        publicKey = CAPurchases.getPublicKey(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("title")) {
                // Colons are stripped from the title, e.g. "Course: Level 1" becomes "Course Level
                // 1". The result is shown in the header and sent as the checkout description.
                itemTitle = bundle.getString("title").replaceAll(":", "");
            }
            if (bundle.containsKey("price")) {
                // The price extra is read as a float, so the stored string always has a decimal
                // part, e.g. 500 becomes "500.0".
                price = String.valueOf(bundle.getFloat("price"));
            }
            if (bundle.containsKey("mrp")) {
                mrp = bundle.getFloat("mrp");
            }
            if (bundle.containsKey("productName")) {
                productName = bundle.getString("productName");
            }
            if (bundle.containsKey("currency")) {
                currency = bundle.getString("currency");
            }
            if (bundle.containsKey("paymentPackage")) {
                paymentPackage = bundle.getString("paymentPackage");
            }
            if (bundle.containsKey("isOnetimePayment")) {
                isOnetimePayment = bundle.getBoolean("isOnetimePayment");
            }
        }

        Log.i("PurchaseActivity", "title : " + itemTitle + " , price : " + price + " ,mrp : " + mrp + " ,currency : " + currency + " ,package : " + paymentPackage);

        // The region comes from the country that CAUtility maps from the default time zone. In
        // India the bank, card, optional wallet and other choices are listed; elsewhere the coupon
        // box is shown with a single wallet choice.
        if ("India".equalsIgnoreCase(CAUtility.getCountry(TimeZone.getDefault()))) {
            addPaymentOptions(true);
        } else {
            couponLayout.setVisibility(View.VISIBLE);
            paymentLabels.add(R.string.google_payment);
            paymentIcons.add(R.drawable.wallet);
        }

        if (CAUtility.isTablet(CADefaultPurchaseActivity.this)) {
            ((TextView) findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        couponInput.addTextChangedListener(couponTextWatcher);
        couponInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(couponInput.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        // Posted to the view's message queue, so the spinner starts after the current layout pass
        // rather than inside onCreate.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        // The loading overlay covers the list for 500 ms after start and is then hidden.
        loadingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
            }
        }, 500);

        // The header reads like "Adfree for INR 500.0". If the currency extra was absent, the
        // field is null, and string concatenation prints it as "null".
        titleText.setText(itemTitle + " for " + currency + " " + price);
        // Snapshot of the intent package, so coupon removal has a value to restore.
        basePaymentPackage = paymentPackage;
        // The adapter reads paymentLabels and paymentIcons directly, so both lists are filled
        // above before the adapter is attached. The same object also serves as the row click
        // listener.
        paymentAdapter = new PaymentOptionsAdapter();
        paymentList.setAdapter(paymentAdapter);
        paymentList.setOnItemClickListener(paymentAdapter);

        setupClickListeners();
    }

    /**
     * Fills the label and icon lists for the India layout in display order: net banking, card,
     * then wallet (when wanted), then other. price is parsed into price_temp, which falls back to
     * 0.0 for an empty or unparsable value.
     */
    private void addPaymentOptions(boolean isWalletRequired) {
        float price_temp = 0.0f;
        if (CAUtility.isValidString(price)) {
            try {
                price_temp = Float.valueOf(price);
            } catch (NumberFormatException e) {
                price_temp = 0.0f;
            }
        }
        // The preference defaults to "true", so the wallet stays listed unless the stored value is
        // exactly "false" in any letter case.
        if ("false".equalsIgnoreCase(Preferences.get(getApplicationContext(), "IS_GOOGLE_WALLET_ENABLE", "true"))) {
            isWalletRequired = false;
        }
        couponLayout.setVisibility(View.VISIBLE);
        paymentLabels.add(R.string.netbanking_payment);
        paymentLabels.add(R.string.debit_credit_payment);
        if (isWalletRequired) {
            paymentLabels.add(R.string.google_payment);
        }
        paymentLabels.add(R.string.other_payment);
        paymentIcons.add(R.drawable.banking);
        paymentIcons.add(R.drawable.card);
        if (isWalletRequired) {
            paymentIcons.add(R.drawable.wallet);
        }
        paymentIcons.add(R.drawable.wallet);
    }

    /**
     * Wires four things: back navigation, an overlay that swallows taps while it is visible, and
     * the coupon apply and remove controls. The coupon controls need a network connection and show
     * a toast otherwise.
     */
    private void setupClickListeners() {
        findViewById(R.id.backIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop touch event from reaching below layers
            }
        });
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CAUtility.isConnectedToInternet(getApplicationContext())) {
                    // Disabled until CouponApplyTask's onPostExecute re-enables it, so repeated
                    // taps cannot start overlapping requests.
                    applyButton.setEnabled(false);
                    couponInput.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(couponInput.getWindowToken(), 0);
                    // The overlay is shown after a 500 ms delay. onPostExecute posts its hide with
                    // the same delay later on, so the hide always runs after this show and the
                    // overlay ends hidden.
                    loadingLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingLayout.setVisibility(View.VISIBLE);
                        }
                    }, 500);
                    // Any earlier coupon task is cancelled before the new one replaces it in the
                    // field.
                    if (applyCouponTask != null) {
                        applyCouponTask.cancel(true);
                    }
                    applyCouponTask = new CouponApplyTask();
                    // On Honeycomb and later the task runs on the thread pool, so it does not wait
                    // behind other AsyncTasks on the serial executor. Older versions use plain
                    // execute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        applyCouponTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, couponInput.getText().toString());
                    } else {
                        applyCouponTask.execute(couponInput.getText().toString());
                    }
                } else {
                    String message = getString(R.string.network_error_1);
                    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                    Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
                    if (typeface != null) {
                        CAUtility.setFontToAllTextView(CADefaultPurchaseActivity.this, toast.getView(), typeface);
                    }
                    toast.show();
                }
            }
        });
        removeCouponView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CAUtility.isConnectedToInternet(getApplicationContext())) {
                    // Stays disabled until CouponRemoveTask's onPostExecute re-enables it.
                    removeCouponView.setEnabled(false);
                    loadingLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingLayout.setVisibility(View.VISIBLE);
                        }
                    }, 500);
                    if (removeCouponTask != null) {
                        removeCouponTask.cancel(true);
                    }
                    removeCouponTask = new CouponRemoveTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // The code sent for removal is whatever is currently in the input field.
                        removeCouponTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, couponInput.getText().toString());
                    } else {
                        removeCouponTask.execute(couponInput.getText().toString());
                    }
                } else {
                    String message = getString(R.string.network_error_1);
                    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                    Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
                    if (typeface != null) {
                        CAUtility.setFontToAllTextView(CADefaultPurchaseActivity.this, toast.getView(), typeface);
                    }
                    toast.show();
                }
            }
        });
    }

    /**
     * Renders one row per entry in paymentLabels with its matching icon. It also handles row taps
     * by starting the payment task that fits the region and the tapped label.
     */
    class PaymentOptionsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        @Override
        public int getCount() {
            return paymentLabels.size();
        }

        @Override
        public Object getItem(int position) {
            return paymentLabels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; rows are identified only by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PaymentItemHolder paymentItemHolder;
            // New rows are inflated once and keep their child views in a PaymentItemHolder stored
            // as the tag. Recycled rows reuse that holder, so the font and tablet sizing below run
            // only when a row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.buylistitem_layout, parent, false);
                paymentItemHolder = new PaymentItemHolder();
                paymentItemHolder.icon = convertView.findViewById(R.id.itemImage);
                paymentItemHolder.label = convertView.findViewById(R.id.itemText);
                paymentItemHolder.rootView = convertView.findViewById(R.id.paymentRootView);

                Typeface typeface = Defaults.getSpecialLanguageTypeface(CADefaultPurchaseActivity.this);
                if (typeface != null) {
                    CAUtility.setFontToAllTextView(CADefaultPurchaseActivity.this, convertView, typeface);
                }
                if (CAUtility.isTablet(CADefaultPurchaseActivity.this)) {
                    CAUtility.setFontSizeToAllTextView(CADefaultPurchaseActivity.this, convertView);
                }

                convertView.setTag(paymentItemHolder);
            } else {
                paymentItemHolder = (PaymentItemHolder) convertView.getTag();
            }

            // Each icon is tinted with the same fixed colour using SRC_ATOP, which keeps the
            // drawable's shape and replaces its colours.
            Drawable d = ContextCompat.getDrawable(getApplicationContext(), paymentIcons.get(position));
            d.setColorFilter(Color.parseColor("#FF49C9AF"), PorterDuff.Mode.SRC_ATOP);
            paymentItemHolder.icon.setImageDrawable(d);
            paymentItemHolder.label.setText(getResources().getString(paymentLabels.get(position)));

            return convertView;
        }

        /**
         * In India, only the wallet label starts WalletPaymentTask and every other label starts
         * CardPaymentTask; outside India every row starts WalletPaymentTask. Each path needs a
         * connection, shows the overlay, and cancels a previous task of the same kind first.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if ("India".equalsIgnoreCase(CAUtility.getCountry(TimeZone.getDefault()))) {
                // First check if the selected method is only wallet
                if (R.string.google_payment == paymentLabels.get(position)) {
                    if (CAUtility.isConnectedToInternet(CADefaultPurchaseActivity.this)) {
                        // The overlay blocks further taps while the transaction is being
                        // registered.
                        loadingLayout.setVisibility(View.VISIBLE);
                        if (walletPaymentTask != null) {
                            walletPaymentTask.cancel(true);
                        }
                        walletPaymentTask = new WalletPaymentTask();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            walletPaymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            walletPaymentTask.execute();
                        }
                    } else {
                        loadingLayout.setVisibility(View.GONE);
                        String message = getString(R.string.network_error_1);
                        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                        Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
                        if (typeface != null) {
                            CAUtility.setFontToAllTextView(CADefaultPurchaseActivity.this, toast.getView(), typeface);
                        }
                        toast.show();
                    }
                } else {
                    if (CAUtility.isConnectedToInternet(CADefaultPurchaseActivity.this)) {
                        loadingLayout.setVisibility(View.VISIBLE);
                        if (cardPaymentTask != null) {
                            cardPaymentTask.cancel(true);
                        }
                        cardPaymentTask = new CardPaymentTask();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            cardPaymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            cardPaymentTask.execute();
                        }
                    } else {
                        loadingLayout.setVisibility(View.GONE);
                        String message = getString(R.string.network_error_1);
                        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                        Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
                        if (typeface != null) {
                            CAUtility.setFontToAllTextView(CADefaultPurchaseActivity.this, toast.getView(), typeface);
                        }
                        toast.show();
                    }
                }
            } else {
                if (CAUtility.isConnectedToInternet(CADefaultPurchaseActivity.this)) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    if (walletPaymentTask != null) {
                        walletPaymentTask.cancel(true);
                    }
                    walletPaymentTask = new WalletPaymentTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        walletPaymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        walletPaymentTask.execute();
                    }
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    String message = getString(R.string.network_error_1);
                    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                    Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
                    if (typeface != null) {
                        CAUtility.setFontToAllTextView(CADefaultPurchaseActivity.this, toast.getView(), typeface);
                    }
                    toast.show();
                }
            }
        }
    }

    class PaymentItemHolder {
        TextView label;
        ImageView icon;
        RelativeLayout rootView;
    }

    /**
     * Registers a wallet transaction with the server for the current price and product and stores
     * the returned id under PAYMENT_UNIQUE_ID. It returns false when the reply has no success key,
     * and on an I/O or JSON failure.
     */
    class WalletPaymentTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... params) {
            if (isCancelled()) {
                return false;
            }
            try {
                ArrayList<CAServerParameter> serverParams = new ArrayList<>();
                serverParams.add(new CAServerParameter("payments", "true"));
                // The email comes from the DEFAULT_EMAIL preference and is sent as an empty string
                // when none is stored.
                serverParams.add(new CAServerParameter("email", Preferences.get(CAApplication.getApplication(), "DEFAULT_EMAIL", "")));
                serverParams.add(new CAServerParameter("amount", price));
                serverParams.add(new CAServerParameter("product", productName));
                serverParams.add(new CAServerParameter("currency", currency));
                serverParams.add(new CAServerParameter("paymentChannel", "GoogleWallet"));
                // Blocking server call; it is safe to block here because doInBackground runs off
                // the UI thread.
                String response = CAServerInterface.callPHPActionSync(CADefaultPurchaseActivity.this, "initiateTransaction", serverParams);
                JSONObject json = new JSONObject(response);
                // Only a success key counts as registered, and its value is stored as the unique
                // payment id. Any other reply, including one carrying an error key, returns false.
                if (json.has("success")) {
                    String success = json.getString("success");
                    Preferences.put(CADefaultPurchaseActivity.this, "PAYMENT_UNIQUE_ID", success);
                } else {
                    return false;
                }

            } catch (IOException e) {
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * On success it hands off to onWalletPaymentReady. Otherwise it hides the overlay and
         * shows a connection error toast.
         */
        protected void onPostExecute(Boolean resultCode) {
            if (resultCode) {
                onWalletPaymentReady();
            } else {
                loadingLayout.setVisibility(View.GONE);
                Toast toast = Toast.makeText(getApplicationContext(), "Unable to connect to Hello-English server.", Toast.LENGTH_SHORT);
                Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
                if (typeface != null) {
                    CAUtility.setFontToAllTextView(CADefaultPurchaseActivity.this, toast.getView(), typeface);
                }
                toast.show();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void onWalletPaymentReady() {
        // No further step once the wallet transaction is registered
    }

    /**
     * Same registration as the wallet task, but on the RazorPay channel and with an isTestPayment
     * flag. When registration succeeds, onPostExecute opens the checkout.
     */
    class CardPaymentTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... params) {
            if (isCancelled()) {
                return false;
            }
            try {
                // The flag is 1 when the public key contains "test" and 0 otherwise, and is sent
                // as the string "1" or "0".
                int testPayment = publicKey.contains("test") ? 1 : 0;
                ArrayList<CAServerParameter> serverParams = new ArrayList<>();
                serverParams.add(new CAServerParameter("payments", "true"));
                serverParams.add(new CAServerParameter("email", Preferences.get(CAApplication.getApplication(), "DEFAULT_EMAIL", "")));
                serverParams.add(new CAServerParameter("amount", price));
                serverParams.add(new CAServerParameter("product", productName));
                serverParams.add(new CAServerParameter("currency", currency));
                serverParams.add(new CAServerParameter("paymentChannel", "RazorPay"));
                serverParams.add(new CAServerParameter("isTestPayment", String.valueOf(testPayment)));
                String response = CAServerInterface.callPHPActionSync(CADefaultPurchaseActivity.this, "initiateTransaction", serverParams);
                JSONObject json = new JSONObject(response);
                if (json.has("success")) {
                    String success = json.getString("success");
                    Preferences.put(CADefaultPurchaseActivity.this, "PAYMENT_UNIQUE_ID", success);
                } else {
                    return false;
                }

            } catch (IOException e) {
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Builds the checkout options and opens CACheckoutFragment. This activity implements its
         * PaymentResultReceiver, so the outcome arrives in onSuccess or onError below.
         */
        protected void onPostExecute(Boolean resultCode) {
            if (resultCode) {
                Checkout co = new CACheckoutFragment();
                co.setPublicKey(publicKey);
                try {
                    // The base options set the logo image and currency; the description, amount,
                    // name and prefill are added below.
                    JSONObject options = new JSONObject("{" +
                            "image: 'https://static.example/images/logo_square_300.png'," +
                            "currency: 'INR'" +
                            "}");
                    options.put("description", itemTitle);
                    JSONObject preFill = new JSONObject();
                    // The prefill email falls back to the text "email id" when no DEFAULT_EMAIL is
                    // stored; contact and name are sent empty.
                    preFill.put("email", Preferences.get(CADefaultPurchaseActivity.this, "DEFAULT_EMAIL", "email id"));
                    preFill.put("contact", "");
                    preFill.put("name", "");

                    // The amount is multiplied by 100 into the smallest currency unit, e.g. price
                    // "400.0" is sent as 40000.0.
                    Float price_f = Float.valueOf(price);
                    options.put("amount", price_f * 100);
                    options.put("name", "Hello English");
                    options.put("prefill", preFill);

                    co.open(CADefaultPurchaseActivity.this, options);
                } catch (Exception e) {
                    // Any failure while building the options or opening the checkout, including an
                    // unparsable price, is shown as the exception message.
                    Toast.makeText(CADefaultPurchaseActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                loadingLayout.setVisibility(View.GONE);
                Toast toast = Toast.makeText(getApplicationContext(), "Unable to connect to Hello-English server.", Toast.LENGTH_SHORT);
                Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
                if (typeface != null) {
                    CAUtility.setFontToAllTextView(CADefaultPurchaseActivity.this, toast.getView(), typeface);
                }
                toast.show();
            }
        }
    }

    /**
     * Reports the screen view once the window is attached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        CAAnalyticsUtility.sendScreenName(this);
    }

    /**
     * Plays the same left-in/right-out transition that onSuccess uses when it closes the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Cancels outstanding payment and coupon-apply tasks, so their onPostExecute does not run
     * against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (walletPaymentTask != null) {
            walletPaymentTask.cancel(true);
        }
        if (cardPaymentTask != null) {
            cardPaymentTask.cancel(true);
        }
        if (applyCouponTask != null) {
            applyCouponTask.cancel(true);
        }
    }

    /**
     * Called for a completed payment and also directly by a 100% coupon. It returns RESULT_OK with
     * the PAYMENT_ID preference as the paymentId extra (empty when unset), sets IS_ACTIVE_TEST,
     * records the product as a user property, and closes with the back transition.
     */
    @Override
    public void onSuccess() {
        Log.i("Payment", "onSuccess");
        Intent intent = new Intent();
        Log.i("CADefaultPurchase", "paymentId = " + Preferences.get(getApplicationContext(), "PAYMENT_ID", ""));
        intent.putExtra("paymentId", Preferences.get(getApplicationContext(), "PAYMENT_ID", ""));
        Preferences.put(getApplicationContext(), "IS_ACTIVE_TEST", true);
        if (analytics != null) {
            analytics.setUserProperty("special_course", productName);
        }
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Only hides the overlay, so the user can pick another option; the activity stays open.
     */
    @Override
    public void onError() {
        Log.i("Payment", "onError");
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Sends the coupon to the applyDiscountCouponCode action and returns a status code. The codes
     * are: 0 if cancelled or the activity is gone; 1 for a partial discount; 2 for a rejected
     * code; 3 for no network or a failed or unparsable reply; 5 or 6 for a 100% discount, with or
     * without the confirmation email.
     */
    private class CouponApplyTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... couponCodes) {
            if (isCancelled() || CAUtility.isActivityDestroyed(CADefaultPurchaseActivity.this)) {
                return 0;
            }

            try {
                String couponCode = couponCodes[0];

                // Populate parameters for server call
                ArrayList<CAServerParameter> serverParams = new ArrayList<>();
                serverParams.add(new CAServerParameter("premium_course", "true"));
                serverParams.add(new CAServerParameter("couponCode", couponCode));
                serverParams.add(new CAServerParameter("product", productName));
                serverParams.add(new CAServerParameter("email", Preferences.get(CAApplication.getApplication(), "DEFAULT_EMAIL", "")));
                // Connectivity is checked again here, since it can change between the tap and the
                // moment this background code runs.
                if (CAUtility.isConnectedToInternet(CADefaultPurchaseActivity.this)) {
                    String response = CAServerInterface.callPHPActionSync(CADefaultPurchaseActivity.this, "applyDiscountCouponCode", serverParams);
                    JSONObject json = new JSONObject(response);
                    if (json.has("success")) {
                        // The success value is the discount percent, e.g. "20". It is kept in the
                        // shared field, where onPostExecute reads it.
                        discountPercent = Integer.valueOf(json.getString("success"));
                        if (json.has("paymentPackage")) {
                            // A coupon may switch the payment package; paymentPackage keeps the
                            // original, which removal restores.
                            basePaymentPackage = json.getString("paymentPackage");
                        }
                        // A full discount needs no payment. The confirmation email is attempted,
                        // and both of its outcomes still count as the coupon being applied.
                        if (discountPercent == 100) {
                            if (sendCouponEmail(couponCode)) {
                                return 5;// Success & Email sent
                            } else {
                                return 6;// Success & email not sent
                            }
                        } else {
                            return 1;// Success
                        }
                    } else if (json.has("error")) {
                        // Kept so onPostExecute can show the server's own wording instead of the
                        // generic invalid-code text.
                        errorMessage = json.getString("error");
                    }
                    // Invalid coupon code
                    return 2;
                } else {
                    // No Network Error
                    return 3;
                }
            } catch (IOException e) {
                // Server communication error
                return 3;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Exception(Other than IO)
            return 3;
        }

        /**
         * Runs on the UI thread. It re-enables the apply button, hides the overlay after 500 ms,
         * and shows one toast whose text depends on status; any status other than 1, 2, 5 or 6
         * keeps the connection error text.
         */
        @Override
        protected void onPostExecute(Integer status) {
            loadingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                }
            }, 500);
            applyButton.setEnabled(true);
            String message = "Unable to connect to Hello-English server.";
            if (status == 1) {// Successfully applied coupon code
                message = "Coupon code successfully applied.";
                // The undiscounted price is saved first, so coupon removal can put it back.
                originalPrice = price;
                // Example: price "500.0" with discountPercent 20 gives 500 * 80 / 100 = 400.0,
                // stored as "400.0".
                price = String.valueOf((Float.parseFloat(originalPrice) * (100 - discountPercent)) / 100);

                // The applied banner fills the coupon_applied_text format with the typed code and
                // the percent with a sign, e.g. "20%". The input box is then swapped out for the
                // banner.
                couponAppliedText.setText(String.format(getString(R.string.coupon_applied_text), couponInput.getText().toString(), discountPercent + "%"));
                couponLayout.setVisibility(View.GONE);
                couponAppliedLayout.setVisibility(View.VISIBLE);

                // Update main title line(For landscape mode)
                titleText.setText(itemTitle + " for " + currency + " " + price);
            } else if (status == 2) {// Invalid coupon code
                message = errorMessage != null ? errorMessage : "Invalid coupon code.";
            } else if (status == 5 || status == 6) {// Success, with or without the email
                message = "Coupon code successfully applied.";
                // The payment id is set to "coupon", so onSuccess returns that as the paymentId
                // extra.
                Preferences.put(getApplicationContext(), "PAYMENT_ID", "coupon");
                onSuccess();
            }
            Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
            Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
            if (typeface != null) {
                CAUtility.setFontToAllTextView(CADefaultPurchaseActivity.this, toast.getView(), typeface);
            }
            toast.show();
        }
    }

    /**
     * Calls the server's EnableCouponCode action with the code from the input field and returns a
     * status code. The codes are: 1 when the reply has a success key; 2 when it does not; 3 for no
     * network or a failed or unparsable reply; 0 if cancelled or the activity is gone.
     */
    private class CouponRemoveTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... couponCodes) {
            if (isCancelled() || CAUtility.isActivityDestroyed(CADefaultPurchaseActivity.this)) {
                return 0;
            }

            try {
                String couponCode = couponCodes[0];

                // Populate parameters for server call
                ArrayList<CAServerParameter> serverParams = new ArrayList<>();
                serverParams.add(new CAServerParameter("premium_course", "true"));
                serverParams.add(new CAServerParameter("couponCode", couponCode));
                serverParams.add(new CAServerParameter("email", Preferences.get(CAApplication.getApplication(), "DEFAULT_EMAIL", "")));
                if (CAUtility.isConnectedToInternet(CADefaultPurchaseActivity.this)) {
                    String response = CAServerInterface.callPHPActionSync(CADefaultPurchaseActivity.this, "EnableCouponCode", serverParams);
                    JSONObject json = new JSONObject(response);
                    if (json.has("success")) {
                        return 1;// Success
                    } else {
                        // Invalid coupon code
                        return 2;
                    }
                } else {
                    // No Network Error
                    return 3;
                }
            } catch (IOException e) {
                // Server communication error
                return 3;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Exception(Other than IO)
            return 3;
        }

        /**
         * Re-enables the remove control and hides the overlay after 500 ms. On success it also
         * restores the pre-coupon price and package and swaps the banner back to the input box.
         */
        @Override
        protected void onPostExecute(Integer status) {
            loadingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                }
            }, 500);
            removeCouponView.setEnabled(true);
            String message = "Unable to connect to Hello-English server.";
            if (status == 1) {// Successfully removed coupon code
                message = "Coupon code successfully removed.";
                // Restores the price saved at apply time, e.g. "400.0" goes back to "500.0".
                price = originalPrice;
                basePaymentPackage = paymentPackage;

                couponLayout.setVisibility(View.VISIBLE);
                couponAppliedLayout.setVisibility(View.GONE);

                // Update main title line(For landscape mode)
                titleText.setText(itemTitle + " for " + currency + " " + price);
            } else if (status == 2) {// Invalid coupon code
                message = "Invalid coupon code.";
            }
            Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
            Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
            if (typeface != null) {
                CAUtility.setFontToAllTextView(CADefaultPurchaseActivity.this, toast.getView(), typeface);
            }
            toast.show();
        }
    }

    /**
     * Synchronously asks the server to send the coupon email; it is called only from
     * CouponApplyTask's background thread. It returns true only when the whole reply matches the
     * expected string, ignoring case; any other reply or any exception counts as not sent.
     */
    private boolean sendCouponEmail(String couponCode) {
        try {
            ArrayList<CAServerParameter> serverParams = new ArrayList<>();
            serverParams.add(new CAServerParameter("test", "true"));
            serverParams.add(new CAServerParameter("email", Preferences.get(CAApplication.getApplication(), "DEFAULT_EMAIL", "")));
            serverParams.add(new CAServerParameter("couponCode", couponCode));
            String response = CAServerInterface.callPHPActionSync(CADefaultPurchaseActivity.this,
                    "sendEmailForApplyingCoupon", serverParams);
            Log.i("PurchaseActivity", response);
            // The expected reply starts with a U+FEFF character before "success", so a bare
            // "success" without that character does not match.
            if ("\ufeffsuccess".equalsIgnoreCase(response)) {
                Log.i("PurchaseActivity", "success");
                return true;
            }
        } catch (Exception e) {
            // Treated as not sent
        }
        Log.i("PurchaseActivity", "not success");
        return false;
    }
}
