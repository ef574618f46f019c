package com.talletia.ble.dfu;

/**
 * Constants for the keys in shared preferences used by the DFU process,
 * and the default MBR size.
 */
public interface DfuSettingsConstants {
	/**
	 * The default size of the MBR (Master Boot Record) area, 0x1000 (4KB).
	 */
	public int SETTINGS_DEFAULT_MBR_SIZE = 0x1000;
	
	/**
	 * Key for the number of packets sent before receiving a Packet Receipt Notification.
	 */
	public String SETTINGS_NUMBER_OF_PACKETS 					  = "settings_number_of_packets";
	/**
	 * Default for the SETTINGS_NUMBER_OF_PACKETS key. Interface fields are implicitly static
	 * final, so code that reads this value compiles it in and must be rebuilt when it changes.
	 */
	public int    SETTINGS_NUMBER_OF_PACKETS_DEFAULT 			  = 10;
	
	/**
	 * Key for whether the Packet Receipt Notifications should be enabled.
	 */
	public String SETTINGS_PACKET_RECEIPT_NOTIFICATION_ENABLED    = "settings_packet_receipt_notification_enabled";
	
	/**
	 * Key for the size of the MBR (Master Boot Record) area.
	 */
	public String SETTINGS_MBR_SIZE 							  = "settings_mbr_size";
}
