package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Quote;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the price of a booking, sending the booking's quote JSON plus its fare type
 * and the selected account as the booking request does. The handler receives status 0 and, in
 * this order, the booking, the Quote and the MyHttpResponse. A 200 answer is copied into the
 * booking first; the quote is null when the answer could not be parsed, and the response is null
 * when the request failed.
 */
public class GetQuoteNetworkCommand implements NetworkCommandInterface {

	private GetQuoteTask mTask = null;

	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
		// The only argument is the BookingData to quote.
		mTask = new GetQuoteTask(withReturnResponseHandler, (BookingData) andArgsIfAny[0]);
		AsyncTaskExecutor.execute(mTask);
	}

	/**
	 * Cancels the request started last. Its handler is then never called.
	 */
	public void cancel() {
		if (mTask != null) {
			mTask.cancel(true);
		}
	}

	private class GetQuoteTask extends AsyncTask<Void, Void, MyHttpResponse> {

		private NetworkCommandResponseInterface mResponseHandler;
		private BookingData mBooking;

		GetQuoteTask(NetworkCommandResponseInterface responseHandler, BookingData booking) {
			mResponseHandler = responseHandler;
			mBooking = booking;
		}

		@Override
		protected MyHttpResponse doInBackground(Void... params) {
			try {
				JSONObject jObjParam = mBooking.toJsonForQuote();
				jObjParam.put("fareTypeId", mBooking.getFareType());
				int accountId = MellabexLib.getSharedPrefs().getInt("selected_account_id", -1);
				if (accountId >= 0) {
					jObjParam.put("accountId", accountId);
				}
				MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithToken("https://api.booking-service.example/quote/", jObjParam.toString());
				Logger.LOG("quote result", "code: " + result.getStatusCode() + ", content: " + result.getContent());
				return result;
			} catch (Exception e) {
				Logger.LOG("UbiC/GetQuoteNetworkCommand", "doInBackground: " + e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(MyHttpResponse result) {
			// An earlier quote no longer fits the booking, whatever this answer holds.
			mBooking.setQuoteId(0);
			Quote quote = null;
			if (result != null && result.getStatusCode() == 200) {
				try {
					quote = Quote.createFromJSON(result.getContent());
					updateBooking(new JSONObject(result.getContent()), quote);
				} catch (Exception e) {
					Logger.LOG("UbiC/GetQuoteNetworkCommand", "onPostExecute: " + e.toString());
					quote = null;
				}
			}
			mResponseHandler.onNetworkCommandCompletedExecution(0, mBooking, quote, result);
		}

		/**
		 * Prices come from the Quote. The payment types offered come from the "paymentType" list of
		 * {"id"} objects, the voucher fares per payment type from "cashDiscount", "cardDiscount" and
		 * "prepaidDiscount" (null when absent), and the server's message from "text".
		 */
		private void updateBooking(JSONObject json, Quote quote) throws JSONException {
			mBooking.setPrice(toDouble(quote.getPrice()));
			mBooking.setMinPrice(toDouble(quote.getMinPrice()));
			mBooking.setMaxPrice(toDouble(quote.getMaxPrice()));
			mBooking.setAirportBooking(quote.isAirportBooking());
			mBooking.setMeteredPricing(quote.getMeteredPricing());
			mBooking.setCurrency(json.optString("currency", mBooking.getCurrency()));
			mBooking.setCashDiscount(json.has("cashDiscount") ? json.getDouble("cashDiscount") : null);
			mBooking.setCardDiscount(json.has("cardDiscount") ? json.getDouble("cardDiscount") : null);
			mBooking.setPrepaidDiscount(json.has("prepaidDiscount") ? json.getDouble("prepaidDiscount") : null);
			mBooking.setErrorMessage(json.optString("text"));

			ArrayList<String> paymentTypes = new ArrayList<>();
			JSONArray paymentTypesJSON = json.optJSONArray("paymentType");
			for (int i = 0; paymentTypesJSON != null && i < paymentTypesJSON.length(); i++) {
				paymentTypes.add(paymentTypesJSON.getJSONObject(i).getString("id"));
			}
			mBooking.setHasCash(paymentTypes.contains("cash"));
			mBooking.setHasCard(paymentTypes.contains("card_or_epayment"));
			mBooking.setHasPrepaid(paymentTypes.contains("prepaid"));
			mBooking.setHasAccount(paymentTypes.contains("on_account"));
			// Set last, so an answer that fails to parse leaves no quote id behind.
			mBooking.setQuoteId(quote.getQuoteId() == null ? 0 : quote.getQuoteId());
		}

		private Double toDouble(BigDecimal value) {
			return value == null ? null : value.doubleValue();
		}
	}
}
