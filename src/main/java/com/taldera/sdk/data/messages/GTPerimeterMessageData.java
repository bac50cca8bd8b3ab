/*
 * Holds a named, colored polygon of geographic points and converts it to and from a list of TLV
 * sections. One constructor takes the values directly, and the other reads them from decoded
 * sections by type code. getTLVSections emits id, title, points and color in that order, and
 * serializeToBytes passes that list to TLVSection.tlvSectionsToData. The points travel as a single
 * section whose value is a run of 16-byte latitude/longitude pairs, written by pointsToBytes and
 * read back by pointsFromBytes.
 */
package com.taldera.sdk.data.messages;

import android.location.Location;

import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.utils.EndianUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class GTPerimeterMessageData implements GTMessageDataProtocol {
	
	private long id;
	private String title;
	private List<Location> perimeterPoints;
	private int color;
	
	public GTPerimeterMessageData(long id, String title, List<Location> perimeterPoints, int color) {
		this.id = id;
		this.title = title;
		this.perimeterPoints = perimeterPoints;
		this.color = color;
	}
	
	/**
	 * Unknown section types are skipped, a repeated type overwrites the earlier value, and a
	 * missing type leaves its field at 0 or null. The title is decoded with the platform default
	 * charset.
	 */
	public GTPerimeterMessageData(ArrayList<TLVSection> tlvSections) {
		
		for (TLVSection tlvSection : tlvSections) {
			
			if (tlvSection.getType() == TLVTypes.TLV_TYPE_ID) {
				this.id = EndianUtils.bytesToLong(tlvSection.getValue());
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_PERIMETER_TITLE) {
				this.title = new String(tlvSection.getValue());
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_PERIMETER_POINTS) {
				this.perimeterPoints = pointsFromBytes(tlvSection.getValue());
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_PERIMETER_COLOR) {
				this.color = EndianUtils.bytesToInteger(tlvSection.getValue());
			}
			
		}
		
	}
	
	/**
	 * Reads big-endian latitude and longitude doubles until the buffer is used up, so 48 bytes
	 * yield three points and an empty array yields an empty list. A length that is not a multiple
	 * of 16 makes getDouble throw BufferUnderflowException.
	 */
	private static List<Location> pointsFromBytes(byte[] pointsBytes) {
		
		List<Location> perimeterPoints = new ArrayList<Location>();
		
		ByteBuffer buffer = ByteBuffer.wrap(pointsBytes);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		while (buffer.hasRemaining()) {
			double lat = buffer.getDouble();
			double lon = buffer.getDouble();
			
			Location location = new Location("");
			location.setLatitude(lat);
			location.setLongitude(lon);
			
			perimeterPoints.add(location);
		}
		
		return perimeterPoints;
	}
	
	private byte[] pointsToBytes(List<Location> perimeterPoints) {
		
		// Each point takes two 8-byte doubles, so three points allocate 48 bytes. Every byte gets
		// written, so the backing array is returned whole.
		ByteBuffer buffer = ByteBuffer.allocate(perimeterPoints.size() * 2 * 8);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		for (Location perimeterPoint : perimeterPoints) {
			buffer.putDouble(perimeterPoint.getLatitude());
			buffer.putDouble(perimeterPoint.getLongitude());
		}
		
		return buffer.array();
	}
	
	public int getColor() {
		return color;
	}
	
	public long getId() {
		return id;
	}
	
	public List<Location> getPerimeterPoints() {
		return perimeterPoints;
	}
	
	@Override
	public ArrayList<TLVSection> getTLVSections() {
		ArrayList<TLVSection> tlvSections = new ArrayList<TLVSection>();
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_ID, id));
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_PERIMETER_TITLE, title));
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_PERIMETER_POINTS, pointsToBytes(perimeterPoints)));
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_PERIMETER_COLOR, color));
		
		return tlvSections;
	}
	
	public String getTitle() {
		return title;
	}
	
	@Override
	public byte[] serializeToBytes() {
		return TLVSection.tlvSectionsToData(getTLVSections());
	}
}
