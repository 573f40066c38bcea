/*
 * Models a booking that comes either from a server JSON response or from an older BookingData
 * record. createFromJSON takes the first element of the "booking" array and passes it to
 * createFromJSONObject. There, Gson fills the id, dates, status and ASAP flag, and
 * Quote.createFromJSONObject builds the quote from the same object. Origin, destination and quote
 * are transient, so Gson neither reads nor writes them; they are filled by the BookingData
 * constructor or by setters.
 */
package com.mellabex.library.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.mellabex.library.model.place.Place;
import com.mellabex.library.model.place.MellaBexAddress;
import com.mellabex.library.viewsutils.DateDisplay;

import java.math.BigDecimal;
import java.util.Date;

public class Booking {
	@SerializedName("id")
	private Integer bookingId;

	@SerializedName("date")
	private Date bookingDate;
	
	@SerializedName("created")
	private Date dateCreated;
	
	private Integer statusId;

	private boolean isAsap;	

	private transient Place<MellaBexAddress> origin;
	private transient Place<MellaBexAddress> destination;

	public boolean isAsap() {
		return isAsap;
	}

	public void setAsap(boolean asap) {
		this.isAsap = asap;
	}
		
	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getBookingDate() {
		return bookingDate;
	}

	public void setBookingDate(Date bookingDate) {
		this.bookingDate = bookingDate;
	}

	public Integer getStatusId() {
		return statusId;
	}

	public void setStatusId(Integer statusId) {
		this.statusId = statusId;
	}

	public Integer getBookingId() {
		return bookingId;
	}

	public void setBookingId(Integer bookingId) {
		this.bookingId = bookingId;
	}

	/**
	 * Transient like origin and destination, so Gson skips it; createFromJSONObject sets it
	 * afterwards from the same JSON object.
	 */
	private transient Quote quote;

	
	public Quote getQuote() {
		return quote;
	}

	public void setQuote(Quote quote) {
		this.quote = quote;
	}


	/**
	 * Delegates to the quote, so it needs a non-null quote; the BookingData constructor leaves
	 * quote null when neither a price nor a maximum price was given.
	 */
	public BigDecimal getPrice() {
		return quote.getPrice();
	}

	public Place<MellaBexAddress> getOrigin() {
		return origin;
	}

	public void setOrigin(Place<MellaBexAddress> origin) {
		this.origin = origin;
	}

	public Place<MellaBexAddress> getDestination() {
		return destination;
	}

	public void setDestination(Place<MellaBexAddress> destination) {
		this.destination = destination;
	}


	/**
	 * Gson calls this no-arg constructor when deserializing, so quote starts as an empty Quote
	 * before createFromJSONObject replaces it through setQuote.
	 */
	public Booking() {
		quote = new Quote();
	}

	public Booking(BookingData oldBooking) {
		
		// A missing date means the booking is treated as ASAP; otherwise DateDisplay decides from
		// the date itself.
		if (oldBooking.getDate() == null)
			isAsap = true;
		else 
			isAsap = DateDisplay.isDateASAP(oldBooking.getDate());

		// A firm price wins; the maximum price is used only when the firm price is null.
		Double price = oldBooking.getPrice();
		// If we don't have a firm price, check for a maximum price. 
		if (price == null) {
			price = oldBooking.getMaxPrice();
		}
		
		// If we don't have any price, don't add a quote at all
		if (price != null) {
			// BigDecimal.valueOf(double) uses the double's shortest decimal form, so a price of
			// 12.1 stays 12.1.
			this.quote = new Quote(BigDecimal.valueOf(price.doubleValue()) , 0);
		}
		else this.quote = null;

		this.bookingId = oldBooking.getId();

		// Only the postcode and point of interest of each end are carried over into the new
		// MellaBexAddress.
		origin = new Place<MellaBexAddress>();
		origin.setAddress(new MellaBexAddress(oldBooking.getFrom().getPostcode(), oldBooking.getFrom().getPOI()));

		destination = new Place<MellaBexAddress>();
		destination.setAddress(new MellaBexAddress(oldBooking.getTo().getPostcode(), oldBooking.getTo().getPOI()));
	}

	public static Booking createFromJSON(String jsonString) {

		JsonParser p = new JsonParser();
		Booking newBookedQuote = null;
		JsonObject jBT;
		
		try {
			JsonObject rootObj = p.parse(jsonString).getAsJsonObject();
			JsonArray jBTArray = rootObj.getAsJsonArray("booking");
			
			// A missing or empty "booking" array yields null rather than an exception; only the
			// first element is used when there are several.
			if (jBTArray == null) return newBookedQuote;
			if (jBTArray.size() <= 0) return newBookedQuote;

			JsonElement jeBT = jBTArray.get(0);
			jBT = jeBT.getAsJsonObject();
		} catch (JsonSyntaxException e) {
			return newBookedQuote;
		} catch (IllegalStateException e) {
			return newBookedQuote;
		}
		newBookedQuote = createFromJSONObject(jBT);
		return newBookedQuote;

	}


	public static Booking createFromJSONObject(JsonObject jObj) {

		Booking newBk = null;
		if (jObj != null) {
			// Dates in the JSON must match this pattern (four-digit year, month, day, then 24-hour
			// time to the second); a date that does not parse raises JsonSyntaxException and the
			// method returns null.
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			try {
				newBk = gson.fromJson(jObj, Booking.class);
			} catch (JsonSyntaxException exJSE) {
				return newBk;
			}
			
			// The quote is read from the same object as the booking fields, so one JSON object
			// feeds both.
			Quote q = Quote.createFromJSONObject(jObj);
			newBk.setQuote(q);
		}

		return newBk;
	}
}
