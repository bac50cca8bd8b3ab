package com.taldera.sdk.data.frequencies;

import com.taldera.sdk.data.DataRateMask;
import com.taldera.sdk.frequency.PowerLevel;
import com.taldera.sdk.logs.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the model object for our TalderaFrequencySlot JSON structure
 */
public final class FrequencySlot {
	private String id;
	private String name;
	private String callSign;
	private int dataRateMaskId;
	private int dataRateId;
	private List<GTFrequencyChannel> frequencyChannels;
	private double maxPowerWatts;
	private boolean hasLocalModifications;
	private FrequencySlotChangeListener listener;

	public FrequencySlot() {
		this.id = generateRandomId();
		this.maxPowerWatts = 2f;
		this.name = "";
		this.callSign = "";
		this.frequencyChannels = GTFrequencyChannel.getDefaultTaldeRaFrequencyChannels();
		this.dataRateMaskId = 2;
		this.dataRateId = 1;
	}

	public FrequencySlot(String name, String callSign) {
		this.id = generateRandomId();
		this.name = name;
		this.callSign = callSign;
		this.maxPowerWatts = 2f;
		this.frequencyChannels = GTFrequencyChannel.getDefaultTaldeRaFrequencyChannels();
		this.dataRateMaskId = 2;
		this.dataRateId = 1;
	}

	public FrequencySlot(JSONObject jsonObject) {
		this.id = jsonObject.optString("id");
		this.name = jsonObject.optString("name");
		this.callSign = jsonObject.optString("call_sign");
		this.maxPowerWatts = jsonObject.optDouble("max_power_watts");
		this.dataRateMaskId = jsonObject.optInt("deviation", 2);
		resetDataRateId(this.dataRateMaskId);
		this.frequencyChannels = GTFrequencyChannel.convertJsonArrayToFrequencyChannelList(jsonObject.optJSONArray("channel_list"));
		this.hasLocalModifications = jsonObject.optBoolean("has_local_modifications", false);
	}

	/**
	 * Creates a copy of a FrequencySlot with its own channel objects, no listener and no local modifications.
	 *
	 * @param frequencySlot the frequency slot to copy
	 */
	public FrequencySlot(FrequencySlot frequencySlot) {
		this.id = frequencySlot.getId();
		this.name = frequencySlot.getName();
		this.callSign = frequencySlot.getCallSign();
		this.maxPowerWatts = frequencySlot.getMaxPowerWatts();
		this.dataRateMaskId = frequencySlot.getDataRateMaskId();
		this.dataRateId = frequencySlot.getDataRateId();
		this.hasLocalModifications = false;
		this.listener = null;

		this.frequencyChannels = new ArrayList<>();
		List<GTFrequencyChannel> frequencyChannelList = frequencySlot.getFrequencyChannels();
		for (GTFrequencyChannel channel : frequencyChannelList) {
			this.frequencyChannels.add(new GTFrequencyChannel(channel));
		}
	}

	/**
	 * Generates a random ID for the frequency slot ID.
	 *
	 * @return the string with the random ID
	 */
	private static String generateRandomId() {
		long timeNow = System.currentTimeMillis();
		Random random = new Random();
		int randomInt = random.nextInt(99);
		return String.format(Locale.US, "c%d%d", timeNow, randomInt);
	}

	/**
	 * Resets the data rate ID.
	 *
	 * @param dataRateMaskId currently has no effect or purpose
	 */
	private void resetDataRateId(int dataRateMaskId) {
		dataRateId = 1;

	}

	/**
	 * Adds a new frequency channel to this frequency slot.
	 * If a {@link FrequencySlotChangeListener} exists, it will be notified.
	 *
	 * @param frequency the frequency to add
	 */
	public void addNewChannel(GTFrequencyChannel frequency) {
		this.frequencyChannels.add(frequency);

		if (this.listener != null) {
			this.listener.onFreqSlotModified();
		}
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof FrequencySlot && this.getId()
		                                              .equals(((FrequencySlot) object).getId());
	}

	@Override
	public int hashCode() {
		return this.getId().hashCode();
	}

	/**
	 * @return the call sign for this frequency slot
	 */
	public String getCallSign() {
		return this.callSign;
	}

	/**
	 * @return the data rate ID for this frequency slot
	 */
	public int getDataRateId() {
		return this.dataRateId;
	}

	/**
	 * @return the data rate mask ID used for reconstructing this object to set to the device.
	 */
	public int getDataRateMaskId() {
		return this.dataRateMaskId;
	}

	/**
	 * @return the list of frequency channels for this frequency slot
	 */
	public List<GTFrequencyChannel> getFrequencyChannels() {
		return this.frequencyChannels;
	}

	/**
	 * @return the frequency slot's ID
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @return the  maximum power in watts for this frequency slot
	 */
	public double getMaxPowerWatts() {
		return this.maxPowerWatts;
	}

	/**
	 * @return the name for this frequency slot
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Gets the power level based on the maxPowerWatts value.
	 *
	 * @return the associated power level
	 */
	public PowerLevel getPowerLevel() {
		return PowerLevel.getPowerLevelFromWattsDouble(this.maxPowerWatts);
	}

	/**
	 * @return true if this frequency slot has locally modified, false otherwise
	 */
	public boolean hasLocalModifications() {
		return hasLocalModifications;
	}

	/**
	 * Determines if this frequency slot is the same as another frequency slot, based on its ID, name, call sign,
	 * power, data rate values and channels.
	 *
	 * @param frequencySlot the frequency slot to compare
	 * @return true if this frequency slot has the same properties (excluding the local modification flag), false otherwise
	 */
	public boolean hasSameInfo(FrequencySlot frequencySlot) {

		boolean hasSameInfo = this.id.equals(frequencySlot.id) &&
		                      this.name.equals(frequencySlot.name) &&
		                      this.callSign.equals(frequencySlot.callSign) &&
		                      this.maxPowerWatts == frequencySlot.maxPowerWatts &&
		                      this.dataRateMaskId == frequencySlot.dataRateMaskId &&
		                      this.dataRateId == frequencySlot.dataRateId &&
		                      GTFrequencyChannel.channelListsMatch(this.frequencyChannels, frequencySlot.frequencyChannels);

		return hasSameInfo;
	}

	/**
	 * Removes a frequency channel from this frequency slot.
	 * If a {@link FrequencySlotChangeListener} exists, it will be notified.
	 *
	 * @param frequency the frequency to remove
	 */
	public void removeChannel(GTFrequencyChannel frequency) {
		this.frequencyChannels.remove(frequency);

		if (this.listener != null) {
			this.listener.onFreqSlotModified();
		}
	}

	/**
	 * Removes an existing {@link FrequencySlotChangeListener} listener.
	 */
	public void removeFrequencySlotChangeListener() {
		this.listener = null;
	}

	/**
	 * Sets the bandwidth for this frequency slot.
	 *
	 * @param bandwidth bandwidth to set
	 */
	public void setBandwidth(Bandwidth bandwidth) {
		DataRateMask mask;
		switch (bandwidth) {
			case _4_84_kHZ:
				mask = DataRateMask.getProRateMasks()[0];
				break;
			case _7_28_kHZ:
				mask = DataRateMask.getProRateMasks()[1];
				break;
			case _11_80_kHZ:
				mask = DataRateMask.getProRateMasks()[2];
				break;
			default:
				return;
		}

		setDataRateMaskId(mask.getId());
	}

	/**
	 * Sets the call sign for this frequency slot.
	 * If a {@link FrequencySlotChangeListener} exists, it will be notified.
	 *
	 * @param callSign the call sign to set
	 */
	public void setCallSign(String callSign) {
		if (!this.callSign.equals(callSign)) {
			this.callSign = callSign;

			if (this.listener != null) {
				this.listener.onFreqSlotModified();
			}
		}
	}

	/**
	 * Sets the data rate mask ID.
	 * Also resets the data rate ID.
	 * If a {@link FrequencySlotChangeListener} exists, it will be notified.
	 *
	 * @param dataRateMaskId the data rate mask id to set
	 */
	public void setDataRateMaskId(int dataRateMaskId) {
		resetDataRateId(dataRateMaskId);


		if (this.dataRateMaskId != dataRateMaskId) {
			this.dataRateMaskId = dataRateMaskId;

			if (this.listener != null) {
				this.listener.onFreqSlotModified();
			}
		}
	}

	/**
	 * Sets a list of the frequency channels.
	 * If a {@link FrequencySlotChangeListener} exists, it will be notified.
	 *
	 * @param frequencyChannels the list of frequency channels to set
	 */
	public void setFrequencyChannels(List<GTFrequencyChannel> frequencyChannels) {
		if (!GTFrequencyChannel.channelListsMatch(frequencyChannels, this.frequencyChannels)) {
			this.frequencyChannels = frequencyChannels;

			if (this.listener != null) {
				this.listener.onFreqSlotModified();
			}
		}
	}

	/**
	 * Sets an instance of the {@link FrequencySlotChangeListener} for this frequency slot.
	 *
	 * @param listener the listener to set
	 */
	public void setFrequencySlotChangeListener(FrequencySlotChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets whether this frequency slot has unsaved modifications
	 *
	 * @param hasLocalModifications true if there are unsaved modifications, false otherwise
	 */
	public void setHasLocalModifications(boolean hasLocalModifications) {
		this.hasLocalModifications = hasLocalModifications;
	}

	/**
	 * Sets the  ID for this frequency slot.
	 *
	 * @param id the ID to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Sets the name for this frequency slot
	 *
	 * @param name the name to set
	 */
	public void setName(String name) {
		if (!this.name.equals(name)) {
			this.name = name;

			if (this.listener != null) {
				this.listener.onFreqSlotModified();
			}
		}
	}

	/**
	 * Sets the power level. Sets the maxPowerWatts value of this frequency slot.
	 * If a {@link FrequencySlotChangeListener} exists, it will be notified.
	 *
	 * @param powerLevel the power level to set
	 */
	public void setPowerLevel(PowerLevel powerLevel) {
		double newPowerLevelWatts = powerLevel.getWattsValue();

		if (this.maxPowerWatts != newPowerLevelWatts) {
			this.maxPowerWatts = newPowerLevelWatts;

			if (this.listener != null) {
				this.listener.onFreqSlotModified();
			}
		}
	}

	/**
	 * Sets a new randomly generated ID for this frequency slot.
	 */
	public void setRandomId() {
		this.id = generateRandomId();
	}

	/**
	 * @return the JSONObject representation of this object
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("id", this.id);
			jsonObject.put("name", this.name);
			jsonObject.put("call_sign", this.callSign);
			jsonObject.put("max_power_watts", this.maxPowerWatts);
			jsonObject.put("deviation", this.dataRateMaskId);
			jsonObject.put("data_rate_id", this.dataRateId);
			jsonObject.put("has_local_modifications", this.hasLocalModifications);
			JSONArray jsonArray = GTFrequencyChannel.convertFrequencyListToJsonArray(this.frequencyChannels);
			jsonObject.put("channel_list", jsonArray);
		} catch (JSONException e) {
			Logger.w(e);
		}

		return jsonObject;
	}

	/**
	 * Updates an individual frequency channel
	 * If a {@link FrequencySlotChangeListener} exists, it will be notified.
	 *
	 * @param index the position of the channel to replace
	 * @param updatedFrequency the new channel
	 */
	public void updateExistingChannel(int index, GTFrequencyChannel updatedFrequency) {
		this.frequencyChannels.set(index, updatedFrequency);

		if (this.listener != null) {
			this.listener.onFreqSlotModified();
		}
	}

	/**
	 * Bandwidth values that {@link #setBandwidth(Bandwidth)} maps onto the pro {@link DataRateMask} IDs.
	 */
	public enum Bandwidth {
		_4_84_kHZ,
		_7_28_kHZ,
		_11_80_kHZ
	}

	/**
	 * This interface allows for the receiver to respond to when the frequency slot has been
	 * modified.
	 * <p>
	 * It is notified by setCallSign(), setName(), setDataRateMaskId() and setPowerLevel() when the value has
	 * actually changed, by setFrequencyChannels() when the channels have actually changed, and whenever a
	 * channel is added, removed or updated.
	 */
	public interface FrequencySlotChangeListener {
		void onFreqSlotModified();
	}
}
