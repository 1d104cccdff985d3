/*
 * Shows the payment step for a paid test and tracks whether it has been paid through the boolean
 * preference IS_ACTIVE_TEST. The pay button opens CADefaultPurchaseActivity with fixed product
 * details, and a RESULT_OK reply sets the preference in onActivityResult. On every resume the
 * fragment reads that preference to grey out the pay button, show the already-paid layout, and
 * tell the host to enable or disable its next button. The host activity must implement
 * SetTitleListener and be a PaidTestStartActivity.
 */
package com.TelbeRa.test;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.purchase.CADefaultPurchaseActivity;
import com.telbera.test.R;

public class PaymentFragment extends Fragment {
    public Button payButton;
    public LinearLayout alreadyPaidLayout;
    public LinearLayout haveACouponLayout;
    /**
     * Assigned in onAttach, which runs before onCreateView; it stays null if the host does not
     * implement SetTitleListener, because the cast failure is only printed.
     */
    public SetTitleListener titleListener;
    /**
     * Request code that onActivityResult checks to recognise the reply from the purchase screen.
     */
    public static final int PAYMENT_REQUEST = 55555;
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        //get everything from the view
        View parentView = inflater.inflate(R.layout.test_payment_fragment, container, false);
        titleListener.setTitleText(2);
        payButton = parentView.findViewById(R.id.payButton);

        //shown once the test has been paid for
        alreadyPaidLayout = parentView.findViewById(R.id.alreadyPaidLayout);
        haveACouponLayout = parentView.findViewById(R.id.haveACouponLayout);
        // The coupon layout is hidden in both the paid and the unpaid state.
        haveACouponLayout.setVisibility(View.GONE);

        getArguments();

        setupPaymentButton();
        return parentView;
    }

    @Override
    public void onResume()
    {
        // Preferences.get defaults to false, so a key that was never written shows the unpaid
        // state. Because an activity result is delivered before onResume, a successful purchase
        // already shows as paid here.
        super.onResume();

        //if test already paid for
        if(Preferences.get(getActivity(),"IS_ACTIVE_TEST",false))
        {
            haveACouponLayout.setVisibility(View.GONE);
            payButton.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            payButton.setEnabled(false);
            payButton.setAlpha(.2f);

            //show that its already been paid for
            alreadyPaidLayout.setVisibility(View.VISIBLE);

            //now enable the next button
            PaidTestStartActivity a = ((PaidTestStartActivity) getActivity());
            // The cast requires the host to be a PaidTestStartActivity; any other host throws
            // ClassCastException.
            a.enableNextButton();

        }
        else //need to pay for it (never been paid for)
        {
            payButton.setEnabled(true);
            payButton.setAlpha(1f);

            //now disable the next button
            PaidTestStartActivity a = ((PaidTestStartActivity) getActivity());
            // Keeps the flow blocked until a purchase succeeds and a later resume sees the
            // preference as true.
            a.disableNextButton();
        }
    }

    @Deprecated
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            titleListener = (SetTitleListener) activity;
        }
        catch(ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    //opens the purchase screen once this button is clicked
    public final void setupPaymentButton()
    {
        payButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // The click may arrive after the fragment has been detached, when getActivity()
                // would return null.
                if (!isAdded()) return;
                Bundle bundle=new Bundle();
                Intent intent = new Intent(getActivity(), CADefaultPurchaseActivity.class);

                // The price and MRP are fixed floats, and productName is the identifier the
                // purchase screen receives for this test.
                bundle.putFloat("price",199);
                bundle.putFloat("mrp",300);
                bundle.putString("title","Certified test");
                bundle.putString("productName","certified_test");
                bundle.putString("currency", "Rs.");
                bundle.putString("paymentPackage", "paymentpackage");
                intent.putExtras(bundle);
                // Started from the fragment, so the reply comes back to this fragment's
                // onActivityResult with PAYMENT_REQUEST.
                startActivityForResult(intent, PAYMENT_REQUEST);

                // Checked again before getActivity() is used for the slide-in transition.
                if (!isAdded()) return;
                getActivity().overridePendingTransition(R.anim.right_in , R.anim.left_out);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == PAYMENT_REQUEST)
        {
            // A cancelled or failed purchase leaves the preference untouched, so the pay button
            // stays enabled on resume.
            if(resultCode == Activity.RESULT_OK)
            {
                if (!isAdded()) return;
                Preferences.put(getActivity(), "IS_ACTIVE_TEST", true);
            }
        }
    }
}
