/*
 * Adapts a list of saved payment cards to list rows. Each row either shows a card's text and brand
 * logo or, for the placeholder entry with profile id -1, only an add button that starts
 * NewPaymentCard for a result with the adapter's currency. The list is copied at construction, so
 * later edits to the caller's list are not seen.
 */
package com.mellabex.library.viewsutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mellabex.library.R;
import com.mellabex.library.model.PaymentData;
import com.mellabex.library.payment.NewPaymentCard;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.util.ArrayList;
import java.util.List;

public class PaymentProfileAdapter extends BaseAdapter
{
	private ArrayList<PaymentData>	datarow				= null;
	private Activity				activity			= null;
	private String 					currency;

	public PaymentProfileAdapter(Activity activity, List<PaymentData> datarow, String currency)
	{
		this.activity = activity;
		// Copying means a null list throws here, and since there is no setter, changing the rows
		// needs a new adapter.
		this.datarow = new ArrayList<PaymentData>(datarow);
		this.currency = currency;
	}

	public int getCount()
	{
		return datarow.size();
	}

	public Object getItem(int position)
	{
		return datarow.get(position);
	}

	@Override
	public long getItemId(int location)
	{
		// Row ids come from PaymentData.hashCode, not from the position or the profile id.
		return datarow.get(location).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		try
		{
			// Reuses convertView when given; the same row layout serves both card rows and the add
			// row, which is why visibility is set in both branches.
			if (view == null)
			{
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.p_payment_cards_list_row, null);
			}

			PaymentData data = (PaymentData) getItem(position);
			UbiTextView information = (UbiTextView) view.findViewById(R.id.cardInfo);
			ImageView icon = (ImageView) view.findViewById(R.id.cardType);
			UbiActionButton add = (UbiActionButton) view.findViewById(R.id.add);
			RelativeLayout card = (RelativeLayout) view.findViewById(R.id.cardLayout);

			if (data != null)
			{
				// -1 marks the add-card placeholder rather than a saved profile.
				if(data.getProfileId() == -1)
				{
					card.setVisibility(View.GONE);
					add.setVisibility(View.VISIBLE);
					add.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(activity, NewPaymentCard.class);
							intent.putExtra("quoteCurrency", currency);
							// Request code 0; the activity gets the outcome in its
							// onActivityResult.
							activity.startActivityForResult(intent, 0);
						}
					});
				}
				else
				{
					card.setVisibility(View.VISIBLE);
					add.setVisibility(View.GONE);
					information.setText(data.getFormattedInformationForDisplay());

					// Card type 0 shows the Visa logo; every other value, unknown ones included,
					// shows the Mastercard logo.
					if (data.getCardType() == 0)
						icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.visa_logo));
					else
						icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.mastercard_logo));
				}
			}
		}
		catch(Exception e)
		{
			// Errors are logged and the possibly half-bound, or null if inflation failed, view is
			// still returned.
			Logger.LOG("UbiC/PaymentProfileAdapter", "Error in displaying profiles list: " + e.toString());
		}
		return view;
	}
}
