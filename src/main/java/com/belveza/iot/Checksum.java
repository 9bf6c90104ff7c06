package com.belveza.iot;

/**
 * CRC-8/MAXIM (polynomial 0x31 reflected, initial value 0) of the link header and data.
 */
class Checksum {
	static int compute(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8C : crc >> 1;
			}
		}
		return crc;
	}
}
