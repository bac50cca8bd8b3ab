package com.taldera.sdk.data.frequencies;

import com.taldera.sdk.exceptions.GTInvalidFrequencyChannelException;
import com.taldera.sdk.logs.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * An object based on the signal-dependent frequency channel information stored
 * within the device Information can be stored in either Mhz, or Hz and editable
 * by the applied setters. This object stores the frequency as an integer in Hz,
 * but can also represent it as a double in Mhz.
 */
public final class GTFrequencyChannel implements Comparable<GTFrequencyChannel> {
	private boolean controlChannel;
	private int frequencyHz;

	public GTFrequencyChannel(double frequencyMhz, boolean isControlChannel)
			throws GTInvalidFrequencyChannelException {
		int frequencyHz = convertMhzToHz(frequencyMhz);

		if (GTFrequencyValidator.isValidFrequency(frequencyHz)) {
			this.frequencyHz = frequencyHz;
			this.controlChannel = isControlChannel;
		} else {
			throw new GTInvalidFrequencyChannelException(
					String.format(Locale.US, "Frequency %dhz is not considered to be a valid frequency", frequencyHz));
		}
	}

	/**
	 * Used for standard constructor
	 *
	 * @param frequencyHz the frequency in Hz
	 * @param isControlChannel true if this is a control channel
	 */
	public GTFrequencyChannel(int frequencyHz, boolean isControlChannel) throws GTInvalidFrequencyChannelException {
		if (GTFrequencyValidator.isValidFrequency(frequencyHz)) {
			this.frequencyHz = frequencyHz;
			this.controlChannel = isControlChannel;
		} else {
			throw new GTInvalidFrequencyChannelException(
					String.format(Locale.US, "Frequency %dhz is not considered to be a valid frequency", frequencyHz));
		}
	}

	/**
	 * Used for starting a new frequency channel from the data of an existing frequency channel
	 *
	 * @param sourceChannel the channel to copy
	 */
	public GTFrequencyChannel(GTFrequencyChannel sourceChannel) {
		// The source channel is copied without a validity check
		this.frequencyHz = sourceChannel.getFrequencyHz();
		this.controlChannel = sourceChannel.isControlChannel();
	}

	/**
	 * Used for constructing from JSON channels
	 *
	 * @param jsonObject the JSON representation of the channel
	 */
	public GTFrequencyChannel(JSONObject jsonObject) throws GTInvalidFrequencyChannelException {
		this.frequencyHz = convertMhzToHz(jsonObject.optDouble("mhz"));
		if (GTFrequencyValidator.isValidFrequency(frequencyHz)) {
			this.controlChannel = jsonObject.optBoolean("is_control_channel");
		} else {
			throw new GTInvalidFrequencyChannelException(
					String.format(Locale.US, "Frequency %dhz is not considered to be a valid frequency", frequencyHz));
		}
	}

	/**
	 * Checks if the channel lists match
	 *
	 * @return true if both lists hold the same frequencies and control flags in the same order
	 */
	public static boolean channelListsMatch(List<GTFrequencyChannel> list1, List<GTFrequencyChannel> list2) {
		if (list1.size() != list2.size()) {
			return false;
		}
		for (int a = 0; a < list1.size(); a++) {
			GTFrequencyChannel channel1 = list1.get(a);
			GTFrequencyChannel channel2 = list2.get(a);

			if (channel1.getFrequencyHz() != channel2.getFrequencyHz()
					|| channel1.isControlChannel() != channel2.isControlChannel()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Exports the list of frequency channels to a JSON Array
	 *
	 * @param frequencyChannelList the channels to export
	 * @return the JSON array
	 */
	public static JSONArray convertFrequencyListToJsonArray(List<GTFrequencyChannel> frequencyChannelList) {
		JSONArray jsonArray = new JSONArray();
		for (GTFrequencyChannel frequencyChannel : frequencyChannelList) {
			JSONObject jsonObject = frequencyChannel.toJSONObject();
			jsonArray.put(jsonObject);
		}
		return jsonArray;
	}

	/**
	 * Converts a integer frequency from Hz to Mhz, rounded to 4 decimal places
	 *
	 * @param frequencyHz the frequency in Hz
	 * @return the frequency in Mhz
	 */
	public static double convertHzToMhz(int frequencyHz) {
		BigDecimal frequency = new BigDecimal(frequencyHz);
		BigDecimal hzPerMhz = new BigDecimal(1000000);

		return frequency.divide(hzPerMhz).setScale(4, RoundingMode.HALF_DOWN).doubleValue();
	}

	public static List<GTFrequencyChannel> convertJsonArrayToFrequencyChannelList(JSONArray jsonArray) {
		List<GTFrequencyChannel> frequencyList = new ArrayList<>();

		if (jsonArray != null) {
			int jsonLength = jsonArray.length();
			for (int i = 0; i < jsonLength; i++) {
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					GTFrequencyChannel frequencyChannel = GTFrequencyChannel.convertJsonToFrequencyChannel(jsonObject);
					if (frequencyChannel != null) {
						frequencyList.add(frequencyChannel);
					}
				} catch (JSONException e) {
					Logger.w(e);
				}
			}
		}
		return frequencyList;
	}

	public static GTFrequencyChannel convertJsonToFrequencyChannel(JSONObject jsonObject) {
		try {
			return new GTFrequencyChannel(jsonObject);
		} catch (GTInvalidFrequencyChannelException e) {
			Logger.w(e);
		}
		return null;
	}

	/**
	 * Converts a floating point frequency from Mhz to Hz
	 *
	 * @param frequencyMhz the frequency in Mhz
	 * @return the frequency in Hz
	 */
	public static int convertMhzToHz(double frequencyMhz) {
		// Rounded, as the product may land just below the whole Hz value.
		return (int) Math.round(frequencyMhz * 1000000);
	}

	/**
	 * Creates a deep clone of a List of GTFrequencyChannel objects
	 *
	 * @param frequencyList the list to clone
	 * @return the cloned list
	 */
	public static List<GTFrequencyChannel> createDeepClone(List<GTFrequencyChannel> frequencyList) {
		List<GTFrequencyChannel> clonedList = new ArrayList<>(frequencyList.size());
		try {
			for (GTFrequencyChannel frequencyChannel : frequencyList) {
				GTFrequencyChannel clonedChannel = new GTFrequencyChannel(frequencyChannel.getFrequencyHz(),
						frequencyChannel.isControlChannel());
				clonedList.add(clonedChannel);
			}
		} catch (Exception e) {
			Logger.w(e);
		}
		return clonedList;
	}

	/**
	 * Fetches a list of five default GTFrequencyChannel objects
	 *
	 * @return the default channels, the first one being the control channel
	 */
	public static List<GTFrequencyChannel> getDefaultTaldeRaFrequencyChannels() {
		List<GTFrequencyChannel> frequencies = new ArrayList<>();

		try {
			frequencies.add(new GTFrequencyChannel(154600000, true));
			frequencies.add(new GTFrequencyChannel(151820000, false));
			frequencies.add(new GTFrequencyChannel(151880000, false));
			frequencies.add(new GTFrequencyChannel(151940000, false));
			frequencies.add(new GTFrequencyChannel(154570000, false));
		} catch (Exception e) {
			Logger.w(e);
		}

		return frequencies;
	}

	/**
	 * Sorts the list of frequencies out and puts the control frequencies first
	 *
	 * @param frequencies the channels to sort
	 */
	public static List<GTFrequencyChannel> sortFrequencyChannels(List<GTFrequencyChannel> frequencies) {
		List<GTFrequencyChannel> controlFrequencies = new ArrayList<>();
		List<GTFrequencyChannel> standardFrequencies = new ArrayList<>();

		for (GTFrequencyChannel frequency : frequencies) {
			if (frequency.isControlChannel()) {
				controlFrequencies.add(frequency);
			} else {
				standardFrequencies.add(frequency);
			}
		}

		Collections.sort(controlFrequencies);
		Collections.sort(standardFrequencies);

		List<GTFrequencyChannel> sortedList = new ArrayList<>(
				controlFrequencies.size() + standardFrequencies.size());

		sortedList.addAll(controlFrequencies);
		sortedList.addAll(standardFrequencies);

		return sortedList;
	}

	public boolean allowsMesh() {
		return true;
	}

	@Override
	public int compareTo(GTFrequencyChannel anotherFrequencyChannel) {
		if (this.frequencyHz < anotherFrequencyChannel.frequencyHz) {
			return -1;
		} else if (this.frequencyHz > anotherFrequencyChannel.frequencyHz) {
			return 1;
		}
		return 0;
	}

	public int getFrequencyHz() {
		return this.frequencyHz;
	}

	/**
	 * @return the frequency in kHz, truncated to an {@code int}
	 */
	public int getFrequencyKhz() {
		return this.frequencyHz / 1000;
	}

	public double getFrequencyMhz() {
		return convertHzToMhz(this.frequencyHz);
	}

	public boolean isControlChannel() {
		return controlChannel;
	}

	/***
	 * Returns boolean depending on whether or not the controlled GTFrequency is
	 * valid
	 *
	 * @return true if the frequency is valid
	 */
	public boolean isValid() {
		return GTFrequencyValidator.isValidFrequency(this.frequencyHz);
	}

	/**
	 * Sets a frequency channel using Hz data
	 *
	 * @param frequencyHz the frequency in Hz
	 * @throws GTInvalidFrequencyChannelException if the frequency is not valid
	 */
	public void setFrequencyHz(int frequencyHz) throws GTInvalidFrequencyChannelException {
		if (GTFrequencyValidator.isValidFrequency(frequencyHz)) {
			this.frequencyHz = frequencyHz;
		} else {
			throw new GTInvalidFrequencyChannelException(
					String.format(Locale.US, "Frequency %dhz is not considered to be a valid frequency", frequencyHz));
		}
	}

	public void setFrequencyMhz(double frequencyMhz) throws GTInvalidFrequencyChannelException {
		setFrequencyHz(convertMhzToHz(frequencyMhz));
	}

	public void setIsControlChannel(boolean controlChannel) {
		this.controlChannel = controlChannel;
	}

	/**
	 * @return the JSONObject representation of this object
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("mhz", this.getFrequencyMhz());
			jsonObject.put("is_control_channel", this.isControlChannel());
			jsonObject.put("allows_mesh", this.allowsMesh());
		} catch (JSONException e) {
			Logger.w(e);
		}

		return jsonObject;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "Frequency: %dhz isControlChannel: %s", frequencyHz,
				controlChannel ? "YES" : "NO");
	}
}
