/*
 * Fills an ad list from a JSON document, read from a stream or a string, along with a cache
 * lifetime and an expiration date. Each field is read on its own: a missing or malformed key is
 * skipped or logged and the other keys still load. Parsed ads are appended to the current list, so
 * loading twice keeps the earlier ads as well.
 */
package com.selderex.mobibac2.model;

import android.util.Log;

import com.selderex.mobibac2.helper.AndroidUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONAds implements Serializable {
	private static final long serialVersionUID = 7779793164609682725L;
	private static final String LOG_TAG = "JSONAds";
	/**
	 * Stays 0 unless the JSON has a "cacheExpiration" key that reads as a number.
	 */
	private long cacheExpiration = 0; //la durée pendant laquelle le fichier json peut être mis en cache
	private Date expirationDate = null; //la date d'expiration des publicités
	private List<AdsInfos> ads = new ArrayList<AdsInfos>();


	public JSONAds() {
		super();
	}

	/**
	 * On a read failure only a log line is written and the object is left unchanged.
	 */
	public void loadDataOfJSON(InputStream inputStream) {
		String jsonStr = null;
		try {
			jsonStr = AndroidUtils.convertStreamToString(inputStream);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot read the JSON file.");
			e.printStackTrace();
		}

		if (jsonStr != null) {
			loadDataOfJSON(jsonStr);
		}
	}

	public void loadDataOfJSON(String jsonStr) {
		JSONObject jObject = null;
		//try parse the string to a JSON object
		try {
			jObject = new JSONObject(jsonStr);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "JSON parsing failed !");
			e.printStackTrace();
		}

		if (jObject != null) {
			// Boxed so that null means the key is absent or not numeric, and the field then keeps
			// its earlier value.
			Long cacheExpiration = null;
			//get the "cacheExpiration" element
			try {
				cacheExpiration = jObject.getLong("cacheExpiration");
			} catch (JSONException e) {
			}
			if (cacheExpiration != null) {
				setCacheExpiration(cacheExpiration);
			}


			String expirationDateString = null;
			//get the "expirationDate"
			try {
				expirationDateString = jObject.getString("expirationDate");
			} catch (JSONException e) {
			}
			if (expirationDateString != null) {
				//parse the date
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
				Date date = null;
				try {
					date = dateFormat.parse(expirationDateString);
				} catch (ParseException e) {
					Log.e(LOG_TAG, "Expiration date '" + expirationDateString + "' have an invalid format.");
					e.printStackTrace();
				}
				// When the text does not match yyyy-MM-dd HH:mm:ss, date is still null here, so
				// any earlier expiration date is cleared.
				setExpirationDate(date);
			}

			//get the "ads" child
			JSONArray jArrayAds = null;
			try {
				jArrayAds = jObject.getJSONArray("ads");
			} catch (JSONException e) {
			}

			if (jArrayAds != null) {
				for (int i = 0; i < jArrayAds.length(); i++) {
					JSONObject jObjectAd = null;

					//get the child JSon object
					try {
						jObjectAd = jArrayAds.getJSONObject(i);
					} catch (JSONException e) {
					}

					if (jObjectAd != null) {
						String imageUrl = null;
						Long duration = null;

						//get the "image-Android" and "duration" properties
						//they are both required, or the ad will not be added
						try {
							// If "image-Android" is found but "duration" is not, imageUrl is reset
							// to null so the ad is dropped: both keys are required.
							imageUrl = jObjectAd.getString("image-Android");
							duration = jObjectAd.getLong("duration");
						} catch (JSONException e) {
							imageUrl = null;
						}
						// A duration of 0 or below, such as -5, also drops the ad.
						if (imageUrl != null && duration != null && duration > 0) {
							AdsInfos adsInfos = new AdsInfos(imageUrl, duration);

							//get the "link" property
							String linkUrl = null;
							try {
								linkUrl = jObjectAd.getString("link");
							} catch (JSONException e) {
							}
							// The link is optional; without it the ad keeps the empty link set by
							// its constructor.
							if (linkUrl != null) {
								adsInfos.setLinkUrl(linkUrl);
							}

							//add the ad
							addAds(adsInfos);
						}

					}
				}
			}
		}
	}

	public long getCacheExpiration() {
		return cacheExpiration;
	}

	public void setCacheExpiration(long cacheExpiration) {
		this.cacheExpiration = cacheExpiration;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public List<AdsInfos> getAds() {
		return ads;
	}

	/**
	 * Returns null instead of throwing for an index outside the list, e.g. index 3 when three ads
	 * are loaded.
	 */
	public AdsInfos getAdsItem(int index) {
		if (index >= 0 && index < ads.size()) {
			return ads.get(index);
		} else {
			return null;
		}
	}

	public void setAds(List<AdsInfos> ads) {
		this.ads = ads;
	}

	public void addAds(AdsInfos adsItem) {
		this.ads.add(adsItem);
	}

	@Override
	public String toString() {
		// Builds "ads: [ 0: ..., 1: ... ]", with a comma only between entries and none after the
		// last.
		String str = "JSONAds(){cacheExpiration: '" + cacheExpiration + "' ; expirationDate: '" + expirationDate + "' ; ads: [ ";
		for (int i = 0; i < ads.size(); i++) {
			AdsInfos item = ads.get(i);
			str += i + ": " + item;
			if (i != ads.size() - 1) {
				str += ", ";
			}
		}
		str += " ]}";
		return str;
	}

}
