package com.obsara.android.baracodamanager;

import android.os.RemoteException;

/**
 * Talks to a tag reader over a raw byte channel. Each instance owns one receive queue (intBuffer,
 * fed by onReceivedData) and one scratch frame buffer (tempBuffer) that every operation shares.
 * Only one read or write operation may therefore run at a time on an instance.
 */
public class RfidTool {

	/**
	 * Receive queue: bytes arrive at the end and read() takes them from the front.
	 */
	private final byte[] intBuffer = new byte[4000];
	/**
	 * Scratch space for outgoing frames and replies. The readers park closing frames at offset
	 * 3490 so they do not overwrite the sector data lower down.
	 */
	private final byte[] tempBuffer = new byte[4000];
	/**
	 * The loops that clear tempBuffer use this bound, so it has to stay equal to the array sizes
	 * above.
	 */
	private static final int INPUTARRAYSIZE = 4000;
	/**
	 * Number of valid bytes at the front of intBuffer, from 0 to 4000.
	 */
	private volatile int bufferedDataSize = 0;
	private IObsaraReaderService obsaraService;

	// ------------------------------------------------------------------------
	// ------------------------------- RFID Defines ---------------------------
	// ------------------------------------------------------------------------
	public static final int TAG_NOT_SUPPORTED 	= 0;
	/**
	 * These are this class's own codes and differ from the sub-type bytes sent in frames. For
	 * example, TAG_ICODE_SLI is 5 here but sub-type 0x07 on the wire.
	 */
	public static final int TAG_ANY 			= 1;
	public static final int TAG_MIFARE_ULTRALIGHT 	= 2;
	public static final int TAG_MIFARE_1K 		= 3;
	public static final int TAG_MIFARE_4K 		= 4;
	public static final int TAG_ICODE_SLI 		= 5;
	public static final int TAG_ICODE_SLIL 		= 6;
	public static final int TAG_ICODE_SLIS 		= 7;
	public static final int TAG_IT_HFIPLUSINLAY = 8;
	public static final int TAG_IT_HFIPLUSCHIP 	= 9;
	public static final int TAG_IT_HFISTD 		= 10;
	public static final int TAG_IT_HFIPRO 		= 11;
	public static final int TAG_LRI64 			= 12;
	public static final int TAG_LRI2K 			= 13;
	public static final int TAG_DESFIRE 		= 14;

	public RfidTool(IObsaraReaderService mObsaraService) {
		obsaraService = mObsaraService;
	}
	
	/**
	 * Read data from an RFID tag
	 * @param tagType the expected tag type, one of the TAG_* constants of this class
	 * @param startSector the first sector to read 
	 * @param stopSector the last sector to read. Use -1 to read all sectors from startSector
	 * @param tagData an array in which the tag data will be stored.
	 * tagData[0] will contain the size of the tag ID, tagData[1..tagid size] will contain the read ID
	 * @return with TAG_ANY, the tag type found (> 0) or 0 if no supported tag was found;
	 * otherwise 0 if OK. A value < 0 means an error.
	 */
	public int ReadTagData(int tagType, byte startSector, byte stopSector,byte[] tagData)
	{
		// Starts at -100 so that a failure to enter raw mode returns -100. After that it is -1,
		// which is the result for a tagType without a branch below, such as TAG_NOT_SUPPORTED,
		// TAG_DESFIRE or an unknown value.
		int ret = -100;

		//Flush in buffer
		while (read(tempBuffer,0,100,300) > 0);
		// The drain loop above discards stale bytes 100 at a time. It stops once read() finds the
		// queue still empty after its wait and returns -1. The scratch buffer is then zeroed so
		// nothing from an earlier operation remains in it.
		for (int i=0;i<INPUTARRAYSIZE;i++)  tempBuffer[i]=0;
		
		//Enter Raw mode
		try {
			// Every frame below is sent and read in raw mode, which is left again at the end.
			obsaraService.setRawMode(true);
			ret = -1;
		} catch (RemoteException e) {
			return ret; //Internal Error
		}

		try {
			if (tagType == TAG_ANY) 
			{
				// Model 9 uses the Orkan frames that start with 0x02; every other model uses
				// frames that start with 0xDE. The same split is made for each tag type below.
				if(obsaraService.getModel() != 9){
					ret = this.ReadAny(tagData);
				}
				else{
					ret = this.OrkanReadAny(tagData);
				}
			}
			else if (tagType == TAG_MIFARE_ULTRALIGHT)
			{
				if(obsaraService.getModel() != 9){
					// A stopSector of -1 is the same byte as (byte)0xFF, the value the readers
					// test for.
					ret = this.ReadMifareUltralight(startSector, stopSector,tagData);
				}
				else{
					ret = this.OrkanReadMifareUltralight(startSector, stopSector,tagData);
				}
			}
			else if (tagType == TAG_MIFARE_1K)
			{
				if(obsaraService.getModel() != 9){
					ret = this.ReadMifare1K(startSector, stopSector,tagData);
				}
				else{
					ret = this.OrkanReadMifare1K(startSector, stopSector,tagData);
				}
			}
			else if (tagType == TAG_MIFARE_4K)
			{
				if(obsaraService.getModel() != 9){
					ret = this.ReadMifare4K(startSector, stopSector,tagData);
				}
				else{
					ret = this.OrkanReadMifare4K(startSector, stopSector,tagData);
				}
			}
			else if (tagType == TAG_ICODE_SLI)
			{
				if(obsaraService.getModel() != 9){
					ret = this.ReadICodeSli(startSector, stopSector,tagData);
				}
				else{
					ret = this.OrkanReadICodeSli(startSector, stopSector,tagData);
				}
			}
			else if (tagType == TAG_ICODE_SLIL)
			{
				if(obsaraService.getModel() != 9){
					ret = this.ReadICodeSlil(startSector, stopSector,tagData);
				}
				else{
					ret = this.OrkanReadICodeSlil(startSector, stopSector,tagData);
				}
			}
			else if (tagType == TAG_ICODE_SLIS)
			{
				if(obsaraService.getModel() != 9){
					ret = this.ReadICodeSlis(startSector, stopSector,tagData);
				}
				else{
					ret = this.OrkanReadICodeSlis(startSector, stopSector,tagData);
				}
			}
			else if (tagType == TAG_IT_HFIPLUSINLAY)
			{
				if(obsaraService.getModel() != 9){
					ret = this.ReadHfiPlusInlay(startSector, stopSector,tagData);
				}
				else{
					ret = this.OrkanReadHfiPlusInlay(startSector, stopSector,tagData);
				}
			}
			else if (tagType == TAG_IT_HFIPLUSCHIP)
			{
				if(obsaraService.getModel() != 9){
					ret = this.ReadHfiPlusChip(startSector, stopSector,tagData);
				}
				else{
					ret = this.OrkanReadHfiPlusChip(startSector, stopSector,tagData);
				}
			}
			else if (tagType == TAG_IT_HFISTD)
			{
				if(obsaraService.getModel() != 9){
					ret = this.ReadHfiStd(startSector, stopSector,tagData);
				}
				else{
					ret = this.OrkanReadHfiStd(startSector, stopSector,tagData);
				}
			}
			else if (tagType == TAG_IT_HFIPRO)
			{
				if(obsaraService.getModel() != 9){
					ret = this.ReadHfiPro(startSector, stopSector,tagData);
				}
				else{
					ret = this.OrkanReadHfiPro(startSector, stopSector,tagData);
				}
			}
			else if (tagType == TAG_LRI64)
			{
				if(obsaraService.getModel() != 9){
					ret = this.ReadLri64(startSector, stopSector,tagData);
				}
				else{
					ret = this.OrkanReadLri64(startSector, stopSector,tagData);
				}
			}
			else if (tagType == TAG_LRI2K)
			{
				if(obsaraService.getModel() != 9){
					ret = this.ReadLri2K(startSector, stopSector,tagData);
				}
				else{
					ret = this.OrkanReadLri2K(startSector, stopSector,tagData);
				}
			}

		}catch(android.os.RemoteException e1) { 
			ret = -102; 
		}

		//Exit Raw mode
		try {
			obsaraService.setRawMode(false);
		} catch (RemoteException e) {
			// A failure leaving raw mode replaces whatever result the read produced with -101.
			ret = -101; //UART 
		}

		return ret;
	}

	/**
	 * Write data to an RFID tag
	 * @param tagType the expected tag type, one of the TAG_* constants of this class
	 * @param startSector the sector to write 
	 * @param length data length to write
	 * @param data the data to write
	 * @return 0 if OK or < 0 if error.
	 */
	public int WriteTagData(int tagType, byte startSector, int length, byte[] data)
	{
		// -2 is the result of every range check below. An unknown tagType gives -1.
		int ret = -2, i;

		try {
			
			//using Orkan protocol for writing
			if(obsaraService.getModel() == 9){
				// The Orkan path returns before the 256-byte cap below, so only the per-tag limits
				// bound its length.
				return this.OrkanWriteTagData(tagType, startSector, length, data);
			}
		
			//Only manage 256-byte data at one time
			if (length > 256) {
				// With length at most 256, the frame written below is at most 267 bytes (11 header
				// bytes + 256).
				return ret; 
			}
		} catch (RemoteException e) {
			return -102;
		}
		
		for (i=0;i<INPUTARRAYSIZE;i++)  tempBuffer[i]=0;

		//Fill header
		if (tagType == TAG_MIFARE_ULTRALIGHT)
		{
			// Ultralight is addressed in 16 pages (0..15) of 4 bytes. startSector 15 with length 4
			// ends at 64 and passes; with length 5 it ends at 69 and is rejected.
			if ((startSector > 0xF)||(((int)startSector)*4+length>64)) {
				return ret;
			}
			// Bytes [4], [5] and [7] carry type, family and sub-type in this frame. The Orkan
			// frame carries the sub-type in [6] instead.
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x01; 	    // MIFARE
			tempBuffer[7] = 0x01; 	    // MIFARE ULTRALIGHT
		}
		else if (tagType == TAG_MIFARE_1K)
		{
			// MIFARE 1K sectors count 48 bytes each over 16 sectors, 768 in all. startSector 15
			// leaves room for 48 bytes.
			if ((startSector > 0xF)||(((int)startSector)*48+length>768)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x01; 	    // MIFARE
			tempBuffer[7] = 0x02; 	    // MIFARE 1k
		}
		else if (tagType == TAG_MIFARE_4K)
		{
			// Sectors 0..31 count 48 bytes each and sectors 32..39 count 240, giving 32*48 + 8*240
			// = 3456 bytes in all.
			if (startSector > 39) {
				return ret;
			}
			// The first 32 sectors hold 48 bytes, the next ones 240 bytes
			int size = 0;
			// This loop computes the byte offset of startSector. Sector 34 starts at 32*48 + 2*240
			// = 2016, so up to 1440 bytes may follow it.
			for (i=0;i<startSector;i++)
				if (i<32) size+=48; else size+=240;
			if (size+length>3456) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x01; 	    // MIFARE
			tempBuffer[7] = 0x03; 	    // MIFARE 4k
		}
		else if (tagType == TAG_ICODE_SLI)
		{
			// The ISO 15693 types use 4-byte blocks, and each check is (last block + 1) * 4. The
			// limits are 28 blocks = 112, 8 = 32, 40 = 160, 64 = 256, 11 = 44 and 12 = 48.
			if ((startSector > 27)||(((int)startSector)*4+length>112)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04; 	    // ISO 15693
			tempBuffer[7] = 0x07; 	    // Sub type = 7
		}
		else if (tagType == TAG_ICODE_SLIL)
		{
			if ((startSector > 7)||(((int)startSector)*4+length>32)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04; 	    // ISO 15693
			tempBuffer[7] = 0x08;       // Sub type = 8
		}
		else if (tagType == TAG_ICODE_SLIS)
		{
			if ((startSector > 39)||(((int)startSector)*4+length>160)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04; 	    // ISO 15693
			tempBuffer[7] = 0x09;       // Sub type = 9
		}
		else if (tagType == TAG_IT_HFIPLUSINLAY)
		{
			if ((startSector > 63)||(((int)startSector)*4+length>256)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04;       // ISO 15693
			tempBuffer[7] = 0x0B;       // Sub type = 0x0B
		}
		else if (tagType == TAG_IT_HFIPLUSCHIP)
		{
			if ((startSector > 63)||(((int)startSector)*4+length>256)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04;       // ISO 15693
			tempBuffer[7] = 0x0C;       // Sub type = 0xC
		}
		else if (tagType == TAG_IT_HFISTD)
		{
			if ((startSector > 10)||(((int)startSector)*4+length>44)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04; 	    // ISO 15693
			tempBuffer[7] = 0x0D;       // Sub type = 0xD
		}
		else if (tagType == TAG_IT_HFIPRO)
		{
			if ((startSector > 11)||(((int)startSector)*4+length>48)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04; 	    // ISO 15693
			tempBuffer[7] = 0x0E;       // Sub type = 0xE
		}
		else if (tagType == TAG_LRI64)
		{
			// LRI64 counts one byte per block over 14 blocks, so this check has no *4.
			if ((startSector > 13)||(((int)startSector)+length>14)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04; 	    // ISO 15693
			tempBuffer[7] = 0x10;       // Sub type = 0x10
		}
		else if (tagType == TAG_LRI2K)
		{
			if ((startSector > 63)||(((int)startSector)*4+length>256)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04; 	    // ISO 15693
			tempBuffer[7] = 0x14;       // Sub type = 0x14
		}
		else
		{
			return -1;
		}

		// From here on the header is complete, and the result is 0 unless the exchange below
		// fails.
		ret = 0;
		tempBuffer[0] = (byte)0xDE;
		// Bytes [1..2] hold length+8, high byte first, which is the frame size after the first
		// three bytes. A length of 16 gives 00 18 and a write of 27 bytes (length+11).
		tempBuffer[1] = (byte)((length+8)/256);
		tempBuffer[2] = (byte)((length+8) % 256);
		tempBuffer[3] = (byte)0x82;
		tempBuffer[6] = (byte)0x00;
		// startSector goes out as an index, and [9..10] carry the data length alone, high byte
		// first.
		tempBuffer[8] = (byte)startSector;
		tempBuffer[9] = (byte)(length/256);
		tempBuffer[10] = (byte)(length % 256);
		// data must hold at least length bytes.
		System.arraycopy(data, 0, tempBuffer, 11, length);

		//Flush in buffer
		// Drained to offset 3490, clear of the frame built above.
		while (read(tempBuffer,3490,100,100) > 0);

		//Enter Raw mode
		try {
			obsaraService.setRawMode(true);
		} catch (RemoteException e1) {
			return -100; //Internal Error
		}

		//Send the data and wait for answer (30 seconds maxi)
		if ((write(tempBuffer,length+11)<0)||(read(tempBuffer,0,5,30000) != 5)||(tempBuffer[0] != (byte)0xDE)||
				(tempBuffer[1] != (byte)0)||(tempBuffer[2] != (byte)0x02) ||
				(tempBuffer[3] != (byte)0x82) ||
				(tempBuffer[4] != (byte)0x01)) {
			// Reached when the write fails, when fewer than 5 reply bytes arrive within about 30
			// s, or when the reply is not DE 00 02 82 01.
			ret = -3; //Write failed
		}

		//Exit Raw mode
		try {
			obsaraService.setRawMode(false);
		} catch (RemoteException e) {
			// A failure leaving raw mode replaces the result, including a successful 0, with -101.
			ret = -101; //UART 
		}

		return ret;
	}
	
	/**
	 * Same range checks as WriteTagData, but with the Orkan frame layout and no 256-byte cap. The
	 * largest case, a MIFARE 4K write of 3456 bytes, makes a 3466-byte frame, which fits in
	 * tempBuffer.
	 */
	private int OrkanWriteTagData(int tagType, byte startSector, int length, byte[] data)
	{
		int ret = -2, i;

		for (i=0;i<INPUTARRAYSIZE;i++)  tempBuffer[i]=0;

		//Fill header
		if (tagType == TAG_MIFARE_ULTRALIGHT)
		{
			if ((startSector > 0xF)||(((int)startSector)*4+length>64)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x01; 	    // MIFARE
			// In this layout the sub-type goes in [6], not [7].
			tempBuffer[6] = 0x01; 	    // MIFARE ULTRALIGHT
		}
		else if (tagType == TAG_MIFARE_1K)
		{
			if ((startSector > 0xF)||(((int)startSector)*48+length>768)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x01; 	    // MIFARE
			tempBuffer[6] = 0x02; 	    // MIFARE 1k
		}
		else if (tagType == TAG_MIFARE_4K)
		{
			if (startSector > 39) {
				return ret;
			}
			// The first 32 sectors hold 48 bytes, the next ones 240 bytes
			int size = 0;
			for (i=0;i<startSector;i++)
				if (i<32) size+=48; else size+=240;
			if (size+length>3456) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x01; 	    // MIFARE
			tempBuffer[6] = 0x03; 	    // MIFARE 4k
		}
		else if (tagType == TAG_ICODE_SLI)
		{
			if ((startSector > 27)||(((int)startSector)*4+length>112)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04; 	    // ISO 15693
			tempBuffer[6] = 0x07; 	    // Sub type = 7
		}
		else if (tagType == TAG_ICODE_SLIL)
		{
			if ((startSector > 7)||(((int)startSector)*4+length>32)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04; 	    // ISO 15693
			tempBuffer[6] = 0x08;       // Sub type = 8
		}
		else if (tagType == TAG_ICODE_SLIS)
		{
			if ((startSector > 39)||(((int)startSector)*4+length>160)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04; 	    // ISO 15693
			tempBuffer[6] = 0x09;       // Sub type = 9
		}
		else if (tagType == TAG_IT_HFIPLUSINLAY)
		{
			if ((startSector > 63)||(((int)startSector)*4+length>256)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04;       // ISO 15693
			tempBuffer[6] = 0x0B;       // Sub type = 0x0B
		}
		else if (tagType == TAG_IT_HFIPLUSCHIP)
		{
			if ((startSector > 63)||(((int)startSector)*4+length>256)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04;       // ISO 15693
			tempBuffer[6] = 0x0C;       // Sub type = 0xC
		}
		else if (tagType == TAG_IT_HFISTD)
		{
			if ((startSector > 10)||(((int)startSector)*4+length>44)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04; 	    // ISO 15693
			tempBuffer[6] = 0x0D;       // Sub type = 0xD
		}
		else if (tagType == TAG_IT_HFIPRO)
		{
			if ((startSector > 11)||(((int)startSector)*4+length>48)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04; 	    // ISO 15693
			tempBuffer[6] = 0x0E;       // Sub type = 0xE
		}
		else if (tagType == TAG_LRI64)
		{
			if ((startSector > 13)||(((int)startSector)+length>14)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04; 	    // ISO 15693
			tempBuffer[6] = 0x10;       // Sub type = 0x10
		}
		else if (tagType == TAG_LRI2K)
		{
			if ((startSector > 63)||(((int)startSector)*4+length>256)) {
				return ret;
			}
			tempBuffer[4] = (byte)0x00; // Tag type = 0
			tempBuffer[5] = 0x04; 	    // ISO 15693
			tempBuffer[6] = 0x14;       // Sub type = 0x14
		}
		else
		{
			return -1;
		}
		
		ret = 0;
		tempBuffer[0] = (byte)0x02;
		tempBuffer[1] = (byte)0xF4;
		// Bytes [2..3] hold length+6, the frame size after the 4-byte header. A length of 3456
		// gives 3462 = 0x0D86, sent as 0D 86.
		tempBuffer[2] = (byte)((length+6)/256);
		tempBuffer[3] = (byte)((length+6) % 256);
		// The layout continues with the start index in [7], the data length in [8..9] and the data
		// from [10]. length+10 bytes are written.
		tempBuffer[7] = (byte)startSector;
		tempBuffer[8] = (byte)(length/256);
		tempBuffer[9] = (byte)(length % 256);
		System.arraycopy(data, 0, tempBuffer, 10, length);	

		//Flush in buffer
		// Drained to offset 3490, clear of the frame built above.
		while (read(tempBuffer,3490,100,100) > 0);

		//Enter Raw mode
		try {
			obsaraService.setRawMode(true);
		} catch (RemoteException e1) {
			return -100; //Internal Error
		}

		//Send the data and wait for answer (30 seconds maxi)
		if ((write(tempBuffer,length+10)<0)||(read(tempBuffer,0,5,30000) != 5)||(tempBuffer[0] != (byte)0x02)||
				(tempBuffer[1] != (byte)0xF4)||(tempBuffer[2] != (byte)0) ||
				(tempBuffer[3] != (byte)0x01) ||
				(tempBuffer[4] != (byte)0x01)) {
			// Reached when the write fails, when fewer than 5 reply bytes arrive, or when the
			// reply is not 02 F4 00 01 01.
			ret = -3; //Write failed
		}

		//Exit Raw mode
		try {
			obsaraService.setRawMode(false);
		} catch (RemoteException e) {
			ret = -101; //UART 
		}

		return ret;
	}

	/**
	 * Detects whichever supported tag is present and stores its UID in data as [size, UID...].
	 * Returns a TAG_* code, or TAG_NOT_SUPPORTED (0) on every failure. The negative codes set
	 * below never reach the caller.
	 */
	private int ReadAny(byte[] data)
	{
		int ret, UidSize = 0;

		tempBuffer[0] = (byte)0xDE;
		tempBuffer[1] = (byte)0;
		tempBuffer[2] = (byte)0x07;
		tempBuffer[3] = (byte)0x81;
		tempBuffer[4] = (byte)0x00;
		tempBuffer[5] = (byte)0x00;
		tempBuffer[6] = (byte)0x00;
		tempBuffer[7] = (byte)0x00;
		tempBuffer[8] = (byte)0x00;
		tempBuffer[9] = (byte)0x00;

		if (write(tempBuffer,10)<0)
		{
			ret = -2; //Probably a USB failure                     
		}
		else if (read(tempBuffer,80,3,5000) != 3)
		{
			// The reply header is read to offset 80 so the UID can be assembled from offset 0
			// upward without being overwritten.
			ret = -3; //No response
		}		
		else if (!((tempBuffer[80] == (byte)0)&&
				((tempBuffer[81] == (byte)0x01)||(tempBuffer[81] == (byte)0x04))))
		{
			// [80] must be 0, and [81] is the family byte: 0x01 for MIFARE or 0x04 for ISO 15693.
			ret = -4; //Bad response
		}
		else
		{
			// The UID size is the third reply byte. It is also stored at [0] so the final copy
			// carries the size prefix.
			UidSize = tempBuffer[82];
			tempBuffer[0] = (byte)tempBuffer[82];
			// data is checked for room for UidSize+1 bytes before the UID is read. The UID goes to
			// offset 1, right behind the size byte at [0].
			if (!fits(data, 0, UidSize+1) || (read(tempBuffer,1,(int)UidSize,30000) != UidSize))
			{
				ret = -5; //Not enough UID len
			}
			else if (read(tempBuffer,UidSize+1,1,30000) != 1)
			{
				// The sub-type byte lands at UidSize+1, directly after the UID, and the tests
				// below read it from there.
				ret = -6; //Lack Tag type
			}
			else if ((tempBuffer[80] == (byte)0)&&(tempBuffer[81] == (byte)0x01))
			{
				//MIFARE
				if (tempBuffer[UidSize+1] == (byte)0x01) //Ultra Light
				{
					// The bytes after the sub-type are read only to take them off the queue; their
					// content is unused. The counts are 10 for most types, 59 for MIFARE 1K and
					// 4K, and 7 for LRI64.
					read(tempBuffer,UidSize+2,10,5000);
					ret = TAG_MIFARE_ULTRALIGHT;
				}
				else if (tempBuffer[UidSize+1] == (byte)0x02) //1k
				{
					read(tempBuffer,UidSize+2,59,5000);
					ret = TAG_MIFARE_1K;
				}
				else if (tempBuffer[UidSize+1] == (byte)0x03) //4k
				{
					read(tempBuffer,UidSize+2,59,5000);
					ret = TAG_MIFARE_4K;
				}
				else {
					ret = -7;
				}
			}
			else if ((tempBuffer[80] == (byte)0)&&(tempBuffer[81] == (byte)0x04))
			{
				//ISO 15693
				if (tempBuffer[UidSize+1] == (byte)0x07)               // SLI
				{
					read(tempBuffer,UidSize+2,10,5000);
					ret = TAG_ICODE_SLI;
				}
				else if (tempBuffer[UidSize+1] == (byte)0x08)          // SLIL
				{
					read(tempBuffer,UidSize+2,10,5000);
					ret = TAG_ICODE_SLIL;
				}
				else if (tempBuffer[UidSize+1] == (byte)0x09)          // SLIS
				{
					read(tempBuffer,UidSize+2,10,5000);
					ret = TAG_ICODE_SLIS;
				}
				else if (tempBuffer[UidSize+1] == (byte)0x0B)          // ITHFIPLUSINLAY
				{
					read(tempBuffer,UidSize+2,10,5000);
					ret = TAG_IT_HFIPLUSINLAY;
				}
				else if (tempBuffer[UidSize+1] == (byte)0x0C)          // ITHFIPLUSCHIP
				{
					read(tempBuffer,UidSize+2,10,5000);
					ret = TAG_IT_HFIPLUSCHIP;
				}
				else if (tempBuffer[UidSize+1] == (byte)0x0D)          // ITHFISTD
				{
					read(tempBuffer,UidSize+2,10,5000);
					ret = TAG_IT_HFISTD;
				}
				else if (tempBuffer[UidSize+1] == (byte)0x0E)          // ITHFIPRO
				{
					read(tempBuffer,UidSize+2,10,5000);
					ret = TAG_IT_HFIPRO;
				}
				else if (tempBuffer[UidSize+1] == (byte)0x10)          // LRI64	
				{
					read(tempBuffer,UidSize+2,7,5000);	
					ret = TAG_LRI64;
				}
				else if (tempBuffer[UidSize+1] == (byte)0x14)          // LRI2K		
				{
					read(tempBuffer,UidSize+2,10,5000);	
					ret = TAG_LRI2K;
				}
				else {
					ret = -8;
				}
			}
			else
			{
				ret = -9;
			}
		}

		// On any failure the queue is drained (up to 100 bytes, waiting up to 5 s if fewer arrive)
		// and the result is mapped to 0.
		if (ret <= 0) {
			read(tempBuffer,0,100,5000);		
			ret = TAG_NOT_SUPPORTED;
		}
		else
		{
			// Copies the size byte and the UID, UidSize+1 bytes, which were bounds-checked above.
			System.arraycopy(tempBuffer, 0, data, 0, UidSize+1);
		}

		return ret;
	}
	
	/**
	 * Orkan version of ReadAny. Unlike ReadAny, it also recognises DESFire (MIFARE sub-type 0x04).
	 * Failures are not followed by a drain.
	 */
	private int OrkanReadAny(byte[] data)
	{
		int ret, UidSize = 0;

		// A 4-byte request with a zero payload length in [2..3].
		tempBuffer[0] = (byte)0x02;
		tempBuffer[1] = (byte)0xFA;
		tempBuffer[2] = (byte)0x0;
		tempBuffer[3] = (byte)0x0;

		if (write(tempBuffer,4)<0)
		{
			ret = -2; //Probably a USB failure                     
		}
		else if ((read(tempBuffer,80,4,12000) == 4)&&
				((tempBuffer[82] != (byte)0)||(tempBuffer[83] != (byte)0x01)))
		{
			// Reached only when a first 4-byte header arrives within 12 s with a length other than
			// 1 in [82..83]. A length of exactly 1 falls through to -3. The next 4 bytes carry 0,
			// the family, the sub-type and the UID size.
			if (read(tempBuffer,80,4,500) == 4)
			{
				if (!((tempBuffer[80] == (byte)0)&&
						((tempBuffer[81] == (byte)0x01)||(tempBuffer[81] == (byte)0x04))))
				{
					ret = -4; //Bad response
				}
				else
				{
					UidSize = tempBuffer[83];
					// The UID size at [0] and the UID from [1] give the [size, UID...] layout that
					// is copied at the end.
					tempBuffer[0] = (byte)tempBuffer[83];
					if (!fits(data, 0, UidSize+1) || (read(tempBuffer,1,(int)UidSize,1000) != UidSize))
					{
						ret = -5; //Not enough UID len
					}
					else if ((tempBuffer[80] == (byte)0)&&(tempBuffer[81] == (byte)0x01))
					{
						//MIFARE
						if (tempBuffer[82] == (byte)0x01) //Ultra Light
						{
							ret = TAG_MIFARE_ULTRALIGHT;
						}
						else if (tempBuffer[82] == (byte)0x02) //1k
						{
							ret = TAG_MIFARE_1K;
						}
						else if (tempBuffer[82] == (byte)0x03) //4k
						{
							ret = TAG_MIFARE_4K;
						}
						else if (tempBuffer[82] == (byte)0x04) //DesFire
						{
							ret = TAG_DESFIRE;
						}
						else {
							ret = -7;
						}
					}
					else if ((tempBuffer[80] == (byte)0)&&(tempBuffer[81] == (byte)0x04))
					{
						//ISO 15693
						if (tempBuffer[82] == (byte)0x07)               // SLI
						{
							ret = TAG_ICODE_SLI;
						}
						else if (tempBuffer[82] == (byte)0x08)          // SLIL
						{
							ret = TAG_ICODE_SLIL;
						}
						else if (tempBuffer[82] == (byte)0x09)          // SLIS
						{
							ret = TAG_ICODE_SLIS;
						}
						else if (tempBuffer[82] == (byte)0x0B)          // ITHFIPLUSINLAY
						{
							ret = TAG_IT_HFIPLUSINLAY;
						}
						else if (tempBuffer[82] == (byte)0x0C)          // ITHFIPLUSCHIP
						{
							ret = TAG_IT_HFIPLUSCHIP;
						}
						else if (tempBuffer[82] == (byte)0x0D)          // ITHFISTD
						{
							ret = TAG_IT_HFISTD;
						}
						else if (tempBuffer[82] == (byte)0x0E)          // ITHFIPRO
						{
							ret = TAG_IT_HFIPRO;
						}
						else if (tempBuffer[82] == (byte)0x10)          // LRI64
						{
							ret = TAG_LRI64;
						}
						else if (tempBuffer[82] == (byte)0x14)          // LRI2K
						{
							ret = TAG_LRI2K;
						}
						else {
							ret = -8;
						}
					}
					else
					{
						ret = -9;
					}
				}
			}
			else
			{
				ret = -4; //Bad response
			}
		}
		else
		{
			ret = -3; //No response
		}

		if (ret > 0) {
			System.arraycopy(tempBuffer, 0, data, 0, UidSize+1);
		}
		else
		{
			// Every non-positive result is returned as TAG_NOT_SUPPORTED.
			ret = TAG_NOT_SUPPORTED;
		}

		return ret;
	}

	/**
	 * Reads Ultralight pages into data after [size, UID...], 4 bytes per page. Returns 0 or a
	 * negative code.
	 */
	private int ReadMifareUltralight(byte startSector, byte stopSector, byte[] data)
	{	
		int ret=0;

		//Stay in boundaries
		if ((startSector > 0xF)||((stopSector > 0xF)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			// (byte)0xFF is -1 as a byte, so it passes the bound check above. Here it is mapped to
			// the last page, 15.
			if (stopSector == (byte)0xFF)
				stopSector = (byte)0xF;

			//Anticollision request
			tempBuffer[0] = (byte)0xDE;
			// Unlike the 1K and 4K requests, bytes [8..9] are fixed at 00 FF here rather than set
			// to the caller's range. The range only sets which pages are copied.
			tempBuffer[1] = (byte)0x00;
			tempBuffer[2] = (byte)0x07;
			tempBuffer[3] = (byte)0x81;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x00;
			tempBuffer[6] = (byte)0x00;
			tempBuffer[7] = (byte)0x01;
			tempBuffer[8] = (byte)0x00;
			tempBuffer[9] = (byte)0xFF;

			if (write(tempBuffer,10)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if (read(tempBuffer,0,3,30000) == 3 &&
					(tempBuffer[0] == (byte)0x00) &&
					(tempBuffer[1] == (byte)0x01))
			{
				// The reply starts 00 01, followed by the UID size.
				byte UIDSize = tempBuffer[2];
				data[0] = UIDSize;
				// read() rejects a UID that would not fit in data, so an undersized array ends as
				// -4 here.
				if (read(data,1,(int)UIDSize,30000) != UIDSize) //UIDSize contain real UID size, we read the UID from the data buffer
				{
					ret = -4; //Error reading "UIDSize" bytes (the tag UID)
				}
				else if ((read(tempBuffer,0,1,30000) != 1) || (tempBuffer[0] != 1))
				{
					ret = -5; //Error reading the Tag type
				}
				else if (!fits(data, 1+(int)UIDSize, Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					// A first 5-byte frame equal to DE 00 02 81 00 counts as failure (-6).
					// Anything else is taken as the start of the page data.
					if ((read(tempBuffer,0,5,30000) == 5)&&
							((tempBuffer[0] != (byte)0xDE)||(tempBuffer[1] != (byte)0x00)||
									(tempBuffer[2] != (byte)0x02)||(tempBuffer[3] != (byte)0x81)||(tempBuffer[4] != (byte)0x00)))
					{
						// The expected reply is 5 + 75 = 80 bytes: sixteen 5-byte page records
						// with the 4 data bytes at offset 1 of each. After them, a closing frame
						// DE 00 02 81 01 is read to offset 3490, away from the records.
						if (read(tempBuffer,5,75,30000) != 75)
						{
							ret = -7; //Low Timeout reading more than 4 bytes
						}
						else if ((read(tempBuffer,3490,5,3000) == 5)&&
								(tempBuffer[3490] == (byte)0xDE)&&(tempBuffer[3491] == (byte)0x00)&&
								(tempBuffer[3492] == (byte)0x02)&&(tempBuffer[3493] == (byte)0x81)&&(tempBuffer[3494] == (byte)0x01))
						{
							//Buffer contains all data
							for (byte i=0;i<=(stopSector-startSector);i++) {
								// Record startSector+i starts at (startSector+i)*5, and its 4 data
								// bytes follow the first byte.
								System.arraycopy(tempBuffer, 1+(startSector+i)*5, data, 1+(int)UIDSize+i*4, 4);
							}
						}
						else
						{
							ret = -8; //Error
						}
					}
					else
					{
						ret = -6; //low timeout or failure reading first 5 data
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}
	
	/**
	 * Orkan version of the Ultralight read. It sends a 9-byte request with the caller's start and
	 * stop in [7..8] and gets every page in one length-prefixed reply.
	 */
	private int OrkanReadMifareUltralight(byte startSector, byte stopSector, byte[] data)
	{	
		int ret=0;

		//Stay in boundaries
		if ((startSector > 0xF)||((stopSector > 0xF)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			//Anticollision request
			tempBuffer[0] = (byte)0x02;
			tempBuffer[1] = (byte)0xF2;
			tempBuffer[2] = (byte)0x00;
			// [2..3] = 0x0005, the number of payload bytes after the 4-byte header (9 - 4).
			tempBuffer[3] = (byte)0x05;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x01;
			tempBuffer[6] = (byte)0x01;
			tempBuffer[7] = startSector;
			tempBuffer[8] = stopSector;

			byte blocks;
			// A stop of 0xFF means every page from startSector to 15.
			if(stopSector == (byte)0xFF)
				blocks = (byte)(0xF-startSector+1);
			else
				blocks = (byte)(stopSector-startSector+1);
			
			if (write(tempBuffer,9)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if ((read(tempBuffer,0,4,5000) == 4) && ((tempBuffer[2] != (byte)0x0) || (tempBuffer[3] != (byte)0x01)))
			{
				// The reply length, high byte first. A length beyond tempBuffer's 4000 bytes makes
				// read() return 0, which ends as -4.
				int nbBytesReading = (unsignedByteToInt(tempBuffer[2])*256 + unsignedByteToInt(tempBuffer[3]));
				if (read(tempBuffer,0,nbBytesReading,2000) != nbBytesReading)
				{
					ret = -4; //Can't get all the data
				}
				else if ((tempBuffer[0] != (byte)0x0) || (tempBuffer[1] != (byte)0x01) || (tempBuffer[2] != (byte)0x01))
				{
					ret = -5;
				}
				else if ((tempBuffer[3] < 0) || !fits(data, 0, tempBuffer[3]+1+Math.max(0, (int)blocks)*4))
				{
					// The UID size byte must not be negative, and data must hold [size, UID...]
					// plus 4 bytes per page.
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					// The size byte and the UID are copied straight from reply offset 3.
					System.arraycopy(tempBuffer, 3, data, 0, tempBuffer[3] + 1);
					byte UIDSize = tempBuffer[3];
					// Records start right after the UID, at 4 header bytes plus the UID size; that
					// is 11 for a 7-byte UID.
					int memoryStart = UIDSize+4;

					for (byte i=0;i<blocks;i++) {
						// Records are 5 bytes long, with the 4 data bytes at offset 1.
						System.arraycopy(tempBuffer, i*5+memoryStart+1, data, 1+(int)UIDSize+i*4, 4);
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}

	/**
	 * Reads sectors startSector..stopSector (0..15) of a MIFARE 1K into data after [size, UID...].
	 * Each sector gives 48 bytes (three 16-byte blocks).
	 */
	private int ReadMifare1K(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0;

		//Stay in boundaries
		if ((startSector > 0xF)||((stopSector > 0xF)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)0xF;

			//Anticollision request
			tempBuffer[0] = (byte)0xDE;
			tempBuffer[1] = (byte)0x00;
			tempBuffer[2] = (byte)0x07;
			tempBuffer[3] = (byte)0x81;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x00;
			tempBuffer[6] = (byte)0x00;
			tempBuffer[7] = (byte)0x02;
			// Unlike the ISO 15693 requests, [8..9] carry the caller's range. The loop below
			// expects one sector record for each sector in that range.
			tempBuffer[8] = (byte)startSector;
			tempBuffer[9] = (byte)stopSector;

			if (write(tempBuffer,10)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if (read(tempBuffer,0,3,30000) == 3 &&
					(tempBuffer[0] == (byte)0x00) &&
					(tempBuffer[1] == (byte)0x01))
			{
				byte UIDSize = tempBuffer[2];
				data[0] = UIDSize;
				if (read(data,1,(int)UIDSize,30000) != UIDSize) //UIDSize contain real UID size, we read the UID from the data buffer
				{
					ret = -4; //Error reading "UIDSize" bytes (the tag UID)
				}
				else
				{
					if ((read(tempBuffer,0,1,30000) != 1) || (tempBuffer[0] != 2))
					{
						ret = -5; //Error reading the Tag type
					}
					else if (!fits(data, 1+(int)UIDSize, Math.max(0, stopSector-startSector+1)*48))
					{
						ret = -4; //The tag UID and data do not fit in the data array
					}
					else
					{
						for (int i=0;i<(stopSector-startSector+1);i++)
						{
							// Each sector starts with a 5-byte frame. A short read, or DE 00 02 81
							// 00 in that place, ends the loop with -6.
							if ((read(tempBuffer,0,5,30000) != 5) || (
									(tempBuffer[0] == (byte)0xDE) &&
									(tempBuffer[1] == (byte)0x00) &&
									(tempBuffer[2] == (byte)0x02) &&
									(tempBuffer[3] == (byte)0x81) &&
									(tempBuffer[4] == (byte)0x00)))
							{
								ret = -6;
								break;
							}
							else
							{
								// Each sector is 5 + 49 = 54 bytes: three 18-byte block records
								// with 16 data bytes at offsets 2, 20 and 38.
								if (read(tempBuffer,5,49,1000) != 49)
								{
									ret = -7; //Can't get the whole sector
									break;
								}
								else
								{
									for (int j=0;j<3;j++)
									{
										System.arraycopy(tempBuffer, 2+j*18, data, 1+(int)UIDSize+i*48+j*16, 16);
									}
								}
							}
						}

						// The closing frame DE 00 02 81 01 is read to offset 3490, clear of the
						// sector bytes. Any mismatch gives -8, which replaces an earlier -6 or -7.
						if ((read(tempBuffer,3490,5,3000) != 5)||
								(tempBuffer[3490] != (byte)0xDE)||(tempBuffer[3491] != (byte)0x00)||
								(tempBuffer[3492] != (byte)0x02)||(tempBuffer[3493] != (byte)0x81)||(tempBuffer[3494] != (byte)0x01))
							ret = -8;
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}


		return ret;
	}
	
	/**
	 * Orkan version of ReadMifare1K. The caller's range goes in [7..8], and all sectors arrive in
	 * one reply.
	 */
	private int OrkanReadMifare1K(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0;

		//Stay in boundaries
		if ((startSector > 0xF)||((stopSector > 0xF)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{

			//Anticollision request
			tempBuffer[0] = (byte)0x02;
			tempBuffer[1] = (byte)0xF2;
			tempBuffer[2] = (byte)0x00;
			tempBuffer[3] = (byte)0x05;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x01;
			tempBuffer[6] = (byte)0x02;
			tempBuffer[7] = startSector;
			tempBuffer[8] = stopSector;

			// A stop of 0xFF means every sector from startSector to 15.
			byte sectorsNb;
			if(stopSector == (byte)0xFF)
				sectorsNb = (byte)(0xF-startSector+1);
			else
				sectorsNb = (byte)(stopSector-startSector+1);
			
			if (write(tempBuffer,9)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if ((read(tempBuffer,0,4,5000) == 4) && ((tempBuffer[2] != (byte)0x0) || (tempBuffer[3] != (byte)0x01)))
			{
				int nbBytesReading = (unsignedByteToInt(tempBuffer[2])*256 + unsignedByteToInt(tempBuffer[3]));
				if (read(tempBuffer,0,nbBytesReading,2000) != nbBytesReading)
				{
					ret = -4; //Cant get all the data
				}
				else if ((tempBuffer[0] != (byte)0x0) || (tempBuffer[1] != (byte)0x01) || (tempBuffer[2] != (byte)0x02))
				{
					ret = -5;
				}
				else if ((tempBuffer[3] < 0) || !fits(data, 0, tempBuffer[3]+1+Math.max(0, (int)sectorsNb)*48))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					System.arraycopy(tempBuffer, 3, data, 0, tempBuffer[3]+1);
					byte UIDSize = tempBuffer[3];
					int memoryStart = UIDSize+4;
					
					for (int i=0;i<sectorsNb;i++) {
						for (int j=0;j<3;j++)
						{
							// Sector records are 54 bytes long. Block j of sector i sits at
							// memoryStart + i*54 + 2 + j*18.
							System.arraycopy(tempBuffer, memoryStart+i*54+2+j*18, data, 1+(int)UIDSize+i*48+j*16, 16);
						}
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}


		return ret;
	}
	
	/**
	 * Reads sectors of a MIFARE 4K. Sectors 0..31 hold 48 bytes (3 blocks) and sectors 32..39 hold
	 * 240 bytes (15 blocks). The small sectors come first in data, and the big ones follow after
	 * nb48*48 bytes.
	 */
	private int ReadMifare4K(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0;

		//Stay in boundaries
		if ((startSector > 39)||((stopSector > 39)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)39;

			//Anticollision request
			tempBuffer[0] = (byte)0xDE;
			tempBuffer[1] = (byte)0x00;
			tempBuffer[2] = (byte)0x07;
			tempBuffer[3] = (byte)0x81;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x00;
			tempBuffer[6] = (byte)0x00;
			tempBuffer[7] = (byte)0x03;
			tempBuffer[8] = (byte)startSector;
			tempBuffer[9] = (byte)stopSector;

			// Number of 48-byte sectors (0..31) and 240-byte sectors (32..39) to read
			int nb48=0, nb240=0;
			// Example: sectors 30..33 give nb48 = 2 (sectors 30 and 31) and nb240 = 2 (sectors 32
			// and 33). Sectors 35..39 give nb48 = 0 and nb240 = 8 - 3 = 5.
			if (startSector < 32)
			{
				if (stopSector >= 31)
					nb48 = 32-startSector;
				else
					nb48 = stopSector+1-startSector;
			}
			if (stopSector > 31)
			{
				if (stopSector == 39)
					nb240 = 8;
				else
					nb240 = stopSector-31;
				// Only starts beyond 32 are subtracted. Sectors 32..35 give 35 - 31 = 4, and
				// sectors 33..35 give 4 - 1 = 3.
				if (startSector > 32)
					nb240 = nb240-(startSector-32);
			}

			if (write(tempBuffer,10)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if (read(tempBuffer,0,3,30000) == 3 &&
					(tempBuffer[0] == (byte)0x00) &&
					(tempBuffer[1] == (byte)0x01))
			{
				byte UIDSize = tempBuffer[2];
				data[0] = UIDSize;
				if (read(data,1,(int)UIDSize,30000) != UIDSize) //UIDSize contain real UID size, we read the UID from the data buffer
				{
					ret = -4; //Error reading "UIDSize" bytes (the tag UID)
				}
				else
				{
					if ((read(tempBuffer,0,1,30000) != 1) || (tempBuffer[0] != 3))
					{
						ret = -5; //Error reading the Tag type
					}
					else if (!fits(data, 1+(int)UIDSize, Math.max(0, nb48)*48+Math.max(0, nb240)*240))
					{
						ret = -4; //The tag UID and data do not fit in the data array
					}
					else
					{
						for (int i=0;i<nb48;i++)
						{
							if ((read(tempBuffer,0,5,30000) != 5) || (
									(tempBuffer[0] == (byte)0xDE) &&
									(tempBuffer[1] == (byte)0x00) &&
									(tempBuffer[2] == (byte)0x02) &&
									(tempBuffer[3] == (byte)0x81) &&
									(tempBuffer[4] == (byte)0x00)))
							{
								ret = -6;
								break;
							}
							else
							{
								if (read(tempBuffer,5,49,1000) != 49)
								{
									ret = -7; //Can't get the whole sector
									break;
								}
								else
								{
									for (int j=0;j<3;j++)
									{
										System.arraycopy(tempBuffer, 2+j*18, data, 1+(int)UIDSize+i*48+j*16, 16);
									}
								}
							}
						}
						
						for (int i=0;i<nb240;i++)
						{
							if ((read(tempBuffer,0,5,30000) != 5) || (
									(tempBuffer[0] == (byte)0xDE) &&
									(tempBuffer[1] == (byte)0x00) &&
									(tempBuffer[2] == (byte)0x02) &&
									(tempBuffer[3] == (byte)0x81) &&
									(tempBuffer[4] == (byte)0x00)))
							{
								ret = -8;
								break;
							}
							else
							{
								// Each big sector is 5 + 265 = 270 bytes, made of fifteen 18-byte
								// block records.
								if (read(tempBuffer,5,265,3000) != 265)
								{
									ret = -9; //Can't get the whole sector
									break;
								}
								else
								{
									for (int j=0;j<15;j++)
									{
										// Big sectors are placed after the nb48*48 bytes of the
										// small sectors.
										System.arraycopy(tempBuffer, 2+j*18, data, 1+(int)UIDSize+(i*240)+(nb48*48)+(j*16), 16);
									}
								}
							}
						}

						// Same closing-frame check as in ReadMifare1K. -8 is also the code for a
						// missing big-sector frame.
						if ((read(tempBuffer,3490,5,3000) != 5)||
								(tempBuffer[3490] != (byte)0xDE)||(tempBuffer[3491] != (byte)0x00)||
								(tempBuffer[3492] != (byte)0x02)||(tempBuffer[3493] != (byte)0x81)||(tempBuffer[3494] != (byte)0x01))
							ret = -8;
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}


		return ret;
	}
	
	/**
	 * Orkan version of ReadMifare4K. It uses the same sector counting and receives the whole range
	 * in one reply.
	 */
	private int OrkanReadMifare4K(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0;

		//Stay in boundaries
		if ((startSector > 39)||((stopSector > 39)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{

			//Anticollision request
			tempBuffer[0] = (byte)0x02;
			tempBuffer[1] = (byte)0xF2;
			tempBuffer[2] = (byte)0x00;
			tempBuffer[3] = (byte)0x05;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x01;
			tempBuffer[6] = (byte)0x03;
			tempBuffer[7] = (byte)startSector;
			tempBuffer[8] = (byte)stopSector;
			
			// The request above keeps the caller's 0xFF; only the local counts use 39.
			if (stopSector == (byte)0xFF)
				stopSector = (byte)39;

			// Number of 48-byte sectors (0..31) and 240-byte sectors (32..39) to read
			byte nb48=0, nb240=0;
			if (startSector < 32)
			{
				if (stopSector >= 31)
					nb48 = (byte)(32-startSector);
				else
					nb48 = (byte)(stopSector+1-startSector);
			}
			if (stopSector > 31)
			{
				// For stop 39 this gives 8, one for each big sector.
				nb240 = (byte)(stopSector-31);
				if (startSector > 32)
				{
					nb240 -= (startSector-32);
				}
			}

			if (write(tempBuffer,9)<0)
			{
				ret = -2; //Probably a USB failure
			}

			else if ((read(tempBuffer,0,4,5000) == 4) && ((tempBuffer[2] != (byte)0x0) || (tempBuffer[3] != (byte)0x01)))
			{
				int nbBytesReading = (unsignedByteToInt(tempBuffer[2])*256 + unsignedByteToInt(tempBuffer[3]));
				if (read(tempBuffer,0,nbBytesReading,2000) != nbBytesReading)
				{
					ret = -4; //Can't get all the data
				}
				else if ((tempBuffer[0] != (byte)0x0) || (tempBuffer[1] != (byte)0x01) || (tempBuffer[2] != (byte)0x03))
				{
					ret = -5;
				}
				else if ((tempBuffer[3] < 0)
						|| !fits(data, 0, tempBuffer[3]+1+Math.max(0, (int)nb48)*48+Math.max(0, (int)nb240)*240)
						|| !fits(tempBuffer, tempBuffer[3]+4, Math.max(0, (int)nb48)*54+Math.max(0, (int)nb240)*270))
				{
					// Also checks that tempBuffer itself holds every record. At most 32*54 + 8*270
					// = 3888 bytes follow memoryStart; with a 7-byte UID that ends at 3899, inside
					// 4000.
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					System.arraycopy(tempBuffer, 3, data, 0, tempBuffer[3]+1);
					byte UIDSize = tempBuffer[3];
					int memoryStart = UIDSize+4;

					for (int i=0;i<nb48;i++)
					{
						for (int j=0;j<3;j++)
						{
							System.arraycopy(tempBuffer,memoryStart+i*54+2+j*18, data, 1+(int)UIDSize+i*48+j*16, 16);
						}
					}
					
					for (int i=0;i<nb240;i++)
					{
						for (int j=0;j<15;j++)
						{
							// Big-sector records begin after the nb48 small records of 54 bytes
							// each.
							System.arraycopy(tempBuffer,memoryStart+(nb48*54)+i*270+2+j*18, data, 1+(int)UIDSize+(i*240)+(nb48*48)+(j*16), 16);
						}
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}

	/**
	 * Reads blocks startSector..stopSector (0..27) of an ICODE SLI, 4 bytes each. The request
	 * carries 00 FF as its range, and the reply is decoded in one of two layouts.
	 */
	private int ReadICodeSli(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 0x1B)||((stopSector > 0x1B)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)0x1B;

			//Anticollision request
			//DE 00 07 81 00 04 00 07 00 FF

			tempBuffer[0] = (byte)0xDE;
			tempBuffer[1] = (byte)0x00;
			tempBuffer[2] = (byte)0x07;
			tempBuffer[3] = (byte)0x81;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x00;
			tempBuffer[7] = (byte)0x07;
			tempBuffer[8] = (byte)0x00;
			tempBuffer[9] = (byte)0xFF;

			if (write(tempBuffer,10)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if (read(tempBuffer,0,3,30000) == 3 && 
					(tempBuffer[0] == (byte)0x00) && (tempBuffer[1] == (byte)0x04))
			{
				byte UIDSize = tempBuffer[2];
				data[0] = UIDSize;
				if (read(data,1,(int)UIDSize,30000) != UIDSize) //UIDSize contain real UID size, we read the UID from the data buffer
				{
					ret = -4; //Error reading "UIDSize" bytes (the tag UID)
				}
				else if ((read(tempBuffer,0,1,30000) != 1) || (tempBuffer[0] != 7))
				{
					ret = -5; //Error reading the Tag sub-type
				}
				else if (!fits(data, 1+(int)UIDSize, Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					if ((read(tempBuffer,0,5,30000) == 5)&&
							((tempBuffer[0] != (byte)0xDE)||(tempBuffer[1] != (byte)0x00)||
									(tempBuffer[2] != (byte)0x02)||(tempBuffer[3] != (byte)0x81)||(tempBuffer[4] != (byte)0x00)))
					{
						// First layout: 5 + 135 = 140 bytes, twenty-eight 5-byte records with the
						// data at offset 1.
						if ((read(tempBuffer,5,135,1000) != 135))
						{
							ret = -7; //Low Timeout reading more than 4 bytes
						}
						else if ((read(tempBuffer,140,5,3000) == 5)&&
								(tempBuffer[140] == (byte)0xDE)&&(tempBuffer[141] == (byte)0x00)&&
								(tempBuffer[142] == (byte)0x02)&&(tempBuffer[143] == (byte)0x81)&&(tempBuffer[144] == (byte)0x01))
						{
							//Buffer contains all data

							for (i=startSector;i<=stopSector;i++)
							{
								// Records are indexed by absolute block number i, so record 0 is
								// block 0 whatever startSector is. data is filled from the first
								// byte after the UID.
								System.arraycopy(tempBuffer, 1+i*5, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
							}
						}
						else if ((read(tempBuffer,145,23,1000) == 23))
						{
							for (i=startSector;i<=stopSector;i++)
							{
								// Second layout: if no closing frame follows at 140, 23 more bytes
								// give 140 + 5 + 23 = 168 bytes. That is 28 records of 6 bytes,
								// with the data at offset 2 of each.
								System.arraycopy(tempBuffer, 2+i*6, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
							}
							ret = 0;
							// Takes the 5 trailing bytes off the queue; their content is unused.
							read(tempBuffer,0,5,5000);
						}
						else
						{
							ret = -8; //Error
						}
					}
					else
					{
						ret = -6; //low timeout or failure reading first 5 data
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}

	/**
	 * Orkan version of ReadICodeSli. The whole tag comes in one reply, as 5-byte records after the
	 * UID.
	 */
	private int OrkanReadICodeSli(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 0x1B)||((stopSector > 0x1B)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)0x1B;

			//Anticollision request
			//02 F2 00 05 00 04 07 00 FF

			tempBuffer[0] = (byte)0x02;
			tempBuffer[1] = (byte)0xF2;
			tempBuffer[2] = (byte)0x00;
			tempBuffer[3] = (byte)0x05;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x07;
			tempBuffer[7] = (byte)0x00;
			tempBuffer[8] = (byte)0xFF;

			if (write(tempBuffer,9)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if ((read(tempBuffer,0,4,5000) == 4) && ((tempBuffer[2] != (byte)0x0) || (tempBuffer[3] != (byte)0x01)))
			{
				int nbBytesReading = (unsignedByteToInt(tempBuffer[2])*256 + unsignedByteToInt(tempBuffer[3]));
				if (read(tempBuffer,0,nbBytesReading,2000) != nbBytesReading)
				{
					ret = -4; //Cant get all the data
				}
				else if ((tempBuffer[0] != (byte)0x0) || (tempBuffer[1] != (byte)0x04) || (tempBuffer[2] != (byte)0x07))
				{
					ret = -5;
				}
				else if ((tempBuffer[3] < 0) || !fits(data, 0, tempBuffer[3]+1+Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					System.arraycopy(tempBuffer, 3, data, 0, tempBuffer[3]+1);
					byte UIDSize = tempBuffer[3];
					int memoryStart = UIDSize+4;
					
					for (i=startSector;i<=stopSector;i++)
					{
						// Record i sits at memoryStart + i*5, with its data at offset 1.
						System.arraycopy(tempBuffer, memoryStart+1+i*5, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}

	/**
	 * Same scheme as ReadICodeSli, for blocks 0..7 with sub-type 8.
	 */
	private int ReadICodeSlil(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 0x07)||((stopSector > 0x07)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)0x07;

			//Anticollision request
			//DE 00 07 81 00 04 00 08 00 FF

			tempBuffer[0] = (byte)0xDE;
			tempBuffer[1] = (byte)0x00;
			tempBuffer[2] = (byte)0x07;
			tempBuffer[3] = (byte)0x81;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x00;
			tempBuffer[7] = (byte)0x08;
			tempBuffer[8] = (byte)0x00;
			tempBuffer[9] = (byte)0xFF;

			if (write(tempBuffer,10)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if (read(tempBuffer,0,3,30000) == 3 && 
					(tempBuffer[0] == (byte)0x00) && (tempBuffer[1] == (byte)0x04))
			{
				byte UIDSize = tempBuffer[2];
				data[0] = UIDSize;
				if (read(data,1,(int)UIDSize,30000) != UIDSize) //UIDSize contain real UID size, we read the UID from the data buffer
				{
					ret = -4; //Error reading "UIDSize" bytes (the tag UID)
				}
				else if ((read(tempBuffer,0,1,30000) != 1) || (tempBuffer[0] != 8))
				{
					ret = -5; //Error reading the Tag sub-type
				}
				else if (!fits(data, 1+(int)UIDSize, Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					if ((read(tempBuffer,0,5,30000) == 5)&&
							((tempBuffer[0] != (byte)0xDE)||(tempBuffer[1] != (byte)0x00)||
									(tempBuffer[2] != (byte)0x02)||(tempBuffer[3] != (byte)0x81)||(tempBuffer[4] != (byte)0x00)))
					{
						// 5 + 35 = 40 bytes, eight 5-byte records. The 6-byte layout below makes
						// 45 + 3 = 48 bytes, eight records of 6.
						if ((read(tempBuffer,5,35,1000) != 35))
						{
							ret = -7; //Low Timeout reading more than 4 bytes
						}
						else if ((read(tempBuffer,40,5,3000) == 5)&&
								(tempBuffer[40] == (byte)0xDE)&&(tempBuffer[41] == (byte)0x00)&&
								(tempBuffer[42] == (byte)0x02)&&(tempBuffer[43] == (byte)0x81)&&(tempBuffer[44] == (byte)0x01))
						{
							//Buffer contains all data

							for (i=startSector;i<=stopSector;i++)
							{
								System.arraycopy(tempBuffer, 1+i*5, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
							}
						}
						else if ((read(tempBuffer,45,3,1000) == 3))
						{

							for (i=startSector;i<=stopSector;i++)
							{
								System.arraycopy(tempBuffer, 2+i*6, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
							}
							ret = 0;
							read(tempBuffer,0,5,5000);
						}
						else
						{
							ret = -8; //Error
						}
					}
					else
					{
						ret = -6; //low timeout or failure reading first 5 data
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}
	
	private int OrkanReadICodeSlil(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 0x07)||((stopSector > 0x07)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)0x07;

			//Anticollision request
			//02 F2 00 05 00 04 08 00 FF

			tempBuffer[0] = (byte)0x02;
			tempBuffer[1] = (byte)0xF2;
			tempBuffer[2] = (byte)0x00;
			tempBuffer[3] = (byte)0x05;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x08;
			tempBuffer[7] = (byte)0x00;
			tempBuffer[8] = (byte)0xFF;

			if (write(tempBuffer,9)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if ((read(tempBuffer,0,4,5000) == 4) && ((tempBuffer[2] != (byte)0x0) || (tempBuffer[3] != (byte)0x01)))
			{
				int nbBytesReading = (unsignedByteToInt(tempBuffer[2])*256 + unsignedByteToInt(tempBuffer[3]));
				if (read(tempBuffer,0,nbBytesReading,2000) != nbBytesReading)
				{
					ret = -4; //Cant get all the data
				}
				else if ((tempBuffer[0] != (byte)0x0) || (tempBuffer[1] != (byte)0x04) || (tempBuffer[2] != (byte)0x08))
				{
					ret = -5;
				}
				else if ((tempBuffer[3] < 0) || !fits(data, 0, tempBuffer[3]+1+Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					System.arraycopy(tempBuffer, 3, data, 0, tempBuffer[3]+1);
					byte UIDSize = tempBuffer[3];
					int memoryStart = UIDSize+4;
					
					for (i=startSector;i<=stopSector;i++)
					{
						System.arraycopy(tempBuffer, memoryStart+1+i*5, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}

	/**
	 * Same scheme as ReadICodeSli, for blocks 0..39 with sub-type 9.
	 */
	private int ReadICodeSlis(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 0x27)||((stopSector > 0x27)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)0x27;

			//Anticollision request
			//DE 00 07 81 00 04 00 09 00 FF

			tempBuffer[0] = (byte)0xDE;
			tempBuffer[1] = (byte)0x00;
			tempBuffer[2] = (byte)0x07;
			tempBuffer[3] = (byte)0x81;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x00;
			tempBuffer[7] = (byte)0x09;
			tempBuffer[8] = (byte)0x00;
			tempBuffer[9] = (byte)0xFF;

			if (write(tempBuffer,10)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if (read(tempBuffer,0,3,30000) == 3 && 
					(tempBuffer[0] == (byte)0x00) && (tempBuffer[1] == (byte)0x04))
			{
				byte UIDSize = tempBuffer[2];
				data[0] = UIDSize;
				if (read(data,1,(int)UIDSize,30000) != UIDSize) //UIDSize contain real UID size, we read the UID from the data buffer
				{
					ret = -4; //Error reading "UIDSize" bytes (the tag UID)
				}
				else if ((read(tempBuffer,0,1,30000) != 1) || (tempBuffer[0] != 9))
				{
					ret = -5; //Error reading the Tag sub-type
				}
				else if (!fits(data, 1+(int)UIDSize, Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					if ((read(tempBuffer,0,5,30000) == 5)&&
							((tempBuffer[0] != (byte)0xDE)||(tempBuffer[1] != (byte)0x00)||
									(tempBuffer[2] != (byte)0x02)||(tempBuffer[3] != (byte)0x81)||(tempBuffer[4] != (byte)0x00)))
					{
						// 5 + 195 = 200 bytes, 40 records of 5. The 6-byte layout below makes 205
						// + 35 = 240 bytes, 40 records of 6.
						if ((read(tempBuffer,5,195,1000) != 195))
						{
							ret = -7; //Low Timeout reading more than 4 bytes
						}
						else if ((read(tempBuffer,200,5,3000) == 5)&&
								(tempBuffer[200] == (byte)0xDE)&&(tempBuffer[201] == (byte)0x00)&&
								(tempBuffer[202] == (byte)0x02)&&(tempBuffer[203] == (byte)0x81)&&(tempBuffer[204] == (byte)0x01))
						{
							//Buffer contains all data

							for (i=startSector;i<=stopSector;i++)
							{
								System.arraycopy(tempBuffer, 1+i*5, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
							}
						}
						else if ((read(tempBuffer,205,35,1000) == 35))
						{

							for (i=startSector;i<=stopSector;i++)
							{
								System.arraycopy(tempBuffer, 2+i*6, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
							}
							ret = 0;
							read(tempBuffer,0,5,5000);
						}
						else
						{
							ret = -8; //Error
						}
					}
					else
					{
						ret = -6; //low timeout or failure reading first 5 data
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}
	
	private int OrkanReadICodeSlis(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 0x27)||((stopSector > 0x27)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)0x27;

			//Anticollision request
			//02 F2 00 05 00 04 09 00 FF

			tempBuffer[0] = (byte)0x02;
			tempBuffer[1] = (byte)0xF2;
			tempBuffer[2] = (byte)0x00;
			tempBuffer[3] = (byte)0x05;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x09;
			tempBuffer[7] = (byte)0x00;
			tempBuffer[8] = (byte)0xFF;

			if (write(tempBuffer,9)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if ((read(tempBuffer,0,4,5000) == 4) && ((tempBuffer[2] != (byte)0x0) || (tempBuffer[3] != (byte)0x01)))
			{
				int nbBytesReading = (unsignedByteToInt(tempBuffer[2])*256 + unsignedByteToInt(tempBuffer[3]));
				if (read(tempBuffer,0,nbBytesReading,2000) != nbBytesReading)
				{
					ret = -4; //Cant get all the data
				}
				else if ((tempBuffer[0] != (byte)0x0) || (tempBuffer[1] != (byte)0x04) || (tempBuffer[2] != (byte)0x09))
				{
					ret = -5;
				}
				else if ((tempBuffer[3] < 0) || !fits(data, 0, tempBuffer[3]+1+Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					System.arraycopy(tempBuffer, 3, data, 0, tempBuffer[3]+1);
					byte UIDSize = tempBuffer[3];
					int memoryStart = UIDSize+4;
					
					for (i=startSector;i<=stopSector;i++)
					{
						System.arraycopy(tempBuffer, memoryStart+1+i*5, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}

	/**
	 * Same scheme as ReadICodeSli, for blocks 0..63 with sub-type 11.
	 */
	private int ReadHfiPlusInlay(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 63)||((stopSector > 63)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)63;

			tempBuffer[0] = (byte)0xDE;
			tempBuffer[1] = (byte)0x00;
			tempBuffer[2] = (byte)0x07;
			tempBuffer[3] = (byte)0x81;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x00;
			tempBuffer[7] = (byte)0x0B;
			tempBuffer[8] = (byte)0x00;
			tempBuffer[9] = (byte)0xFF;

			if (write(tempBuffer,10)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if (read(tempBuffer,0,3,30000) == 3 && 
					(tempBuffer[0] == (byte)0x00) && (tempBuffer[1] == (byte)0x04))
			{
				byte UIDSize = tempBuffer[2];
				data[0] = UIDSize;
				if (read(data,1,(int)UIDSize,30000) != UIDSize) //UIDSize contain real UID size, we read the UID from the data buffer
				{
					ret = -4; //Error reading "UIDSize" bytes (the tag UID)
				}
				else if ((read(tempBuffer,0,1,30000) != 1) || (tempBuffer[0] != 11))
				{
					ret = -5; //Error reading the Tag sub-type
				}
				else if (!fits(data, 1+(int)UIDSize, Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					if ((read(tempBuffer,0,5,30000) == 5)&&
							((tempBuffer[0] != (byte)0xDE)||(tempBuffer[1] != (byte)0x00)||
									(tempBuffer[2] != (byte)0x02)||(tempBuffer[3] != (byte)0x81)||(tempBuffer[4] != (byte)0x00)))
					{
						// 5 + 315 = 320 bytes, 64 records of 5. The 6-byte layout makes 325 + 59 =
						// 384 bytes, 64 records of 6.
						if ((read(tempBuffer,5,315,1000) != 315))
						{
							ret = -7; //Low Timeout reading more than 4 bytes
						}
						else if ((read(tempBuffer,320,5,3000) == 5)&&
								(tempBuffer[320] == (byte)0xDE)&&(tempBuffer[321] == (byte)0x00)&&
								(tempBuffer[322] == (byte)0x02)&&(tempBuffer[323] == (byte)0x81)&&(tempBuffer[324] == (byte)0x01))
						{
							//Buffer contains all data

							for (i=startSector;i<=stopSector;i++)
							{
								System.arraycopy(tempBuffer, 1+i*5, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
							}
						}
						else if ((read(tempBuffer,325,59,1000) == 59))
						{

							for (i=startSector;i<=stopSector;i++)
							{
								System.arraycopy(tempBuffer, 2+i*6, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
							}
							ret = 0;
							read(tempBuffer,0,5,5000);
						}
						else
						{
							ret = -8; //Error
						}
					}
					else
					{
						ret = -6; //low timeout or failure reading first 5 data
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}
	
	private int OrkanReadHfiPlusInlay(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 63)||((stopSector > 63)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)63;

			//Anticollision request
			//02 F2 00 05 00 04 0B 00 FF

			tempBuffer[0] = (byte)0x02;
			tempBuffer[1] = (byte)0xF2;
			tempBuffer[2] = (byte)0x00;
			tempBuffer[3] = (byte)0x05;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x0B;
			tempBuffer[7] = (byte)0x00;
			tempBuffer[8] = (byte)0xFF;

			if (write(tempBuffer,9)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if ((read(tempBuffer,0,4,5000) == 4) && ((tempBuffer[2] != (byte)0x0) || (tempBuffer[3] != (byte)0x01)))
			{
				int nbBytesReading = (unsignedByteToInt(tempBuffer[2])*256 + unsignedByteToInt(tempBuffer[3]));
				if (read(tempBuffer,0,nbBytesReading,2000) != nbBytesReading)
				{
					ret = -4; //Cant get all the data
				}
				else if ((tempBuffer[0] != (byte)0x0) || (tempBuffer[1] != (byte)0x04) || (tempBuffer[2] != (byte)0x0B))
				{
					ret = -5;
				}
				else if ((tempBuffer[3] < 0) || !fits(data, 0, tempBuffer[3]+1+Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					System.arraycopy(tempBuffer, 3, data, 0, tempBuffer[3]+1);
					byte UIDSize = tempBuffer[3];
					int memoryStart = UIDSize+4;
					
					for (i=startSector;i<=stopSector;i++)
					{
						System.arraycopy(tempBuffer, memoryStart+1+i*5, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}

	/**
	 * Same as ReadHfiPlusInlay, with sub-type 12.
	 */
	private int ReadHfiPlusChip(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 63)||((stopSector > 63)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)63;

			tempBuffer[0] = (byte)0xDE;
			tempBuffer[1] = (byte)0x00;
			tempBuffer[2] = (byte)0x07;
			tempBuffer[3] = (byte)0x81;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x00;
			tempBuffer[7] = (byte)0x0C;
			tempBuffer[8] = (byte)0x00;
			tempBuffer[9] = (byte)0xFF;

			if (write(tempBuffer,10)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if (read(tempBuffer,0,3,30000) == 3 && 
					(tempBuffer[0] == (byte)0x00) && (tempBuffer[1] == (byte)0x04))
			{
				byte UIDSize = tempBuffer[2];
				data[0] = UIDSize;
				if (read(data,1,(int)UIDSize,30000) != UIDSize) //UIDSize contain real UID size, we read the UID from the data buffer
				{
					ret = -4; //Error reading "UIDSize" bytes (the tag UID)
				}
				else if ((read(tempBuffer,0,1,30000) != 1) || (tempBuffer[0] != 12))
				{
					ret = -5; //Error reading the Tag sub-type
				}
				else if (!fits(data, 1+(int)UIDSize, Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					if ((read(tempBuffer,0,5,30000) == 5)&&
							((tempBuffer[0] != (byte)0xDE)||(tempBuffer[1] != (byte)0x00)||
									(tempBuffer[2] != (byte)0x02)||(tempBuffer[3] != (byte)0x81)||(tempBuffer[4] != (byte)0x00)))
					{
						if ((read(tempBuffer,5,315,1000) != 315))
						{
							ret = -7; //Low Timeout reading more than 4 bytes
						}
						else if ((read(tempBuffer,320,5,3000) == 5)&&
								(tempBuffer[320] == (byte)0xDE)&&(tempBuffer[321] == (byte)0x00)&&
								(tempBuffer[322] == (byte)0x02)&&(tempBuffer[323] == (byte)0x81)&&(tempBuffer[324] == (byte)0x01))
						{
							//Buffer contains all data

							for (i=startSector;i<=stopSector;i++)
							{
								System.arraycopy(tempBuffer, 1+i*5, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
							}
						}
						else if ((read(tempBuffer,325,59,1000) == 59))
						{

							for (i=startSector;i<=stopSector;i++)
							{
								System.arraycopy(tempBuffer, 2+i*6, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
							}
							ret = 0;
							read(tempBuffer,0,5,5000);
						}
						else
						{
							ret = -8; //Error
						}
					}
					else
					{
						ret = -6; //low timeout or failure reading first 5 data
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}
	
	private int OrkanReadHfiPlusChip(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 63)||((stopSector > 63)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)63;

			//Anticollision request
			//02 F2 00 05 00 04 0C 00 FF

			tempBuffer[0] = (byte)0x02;
			tempBuffer[1] = (byte)0xF2;
			tempBuffer[2] = (byte)0x00;
			tempBuffer[3] = (byte)0x05;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x0C;
			tempBuffer[7] = (byte)0x00;
			tempBuffer[8] = (byte)0xFF;

			if (write(tempBuffer,9)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if ((read(tempBuffer,0,4,5000) == 4) && ((tempBuffer[2] != (byte)0x0) || (tempBuffer[3] != (byte)0x01)))
			{
				int nbBytesReading = (unsignedByteToInt(tempBuffer[2])*256 + unsignedByteToInt(tempBuffer[3]));
				if (read(tempBuffer,0,nbBytesReading,2000) != nbBytesReading)
				{
					ret = -4; //Cant get all the data
				}
				else if ((tempBuffer[0] != (byte)0x0) || (tempBuffer[1] != (byte)0x04) || (tempBuffer[2] != (byte)0x0C))
				{
					ret = -5;
				}
				else if ((tempBuffer[3] < 0) || !fits(data, 0, tempBuffer[3]+1+Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					System.arraycopy(tempBuffer, 3, data, 0, tempBuffer[3]+1);
					byte UIDSize = tempBuffer[3];
					int memoryStart = UIDSize+4;
					
					for (i=startSector;i<=stopSector;i++)
					{
						System.arraycopy(tempBuffer, memoryStart+1+i*5, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}

	/**
	 * Same scheme as ReadICodeSli, for blocks 0..10 with sub-type 13.
	 */
	private int ReadHfiStd(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 10)||((stopSector > 10)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)10;

			tempBuffer[0] = (byte)0xDE;
			tempBuffer[1] = (byte)0x00;
			tempBuffer[2] = (byte)0x07;
			tempBuffer[3] = (byte)0x81;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x00;
			tempBuffer[7] = (byte)0x0D;
			tempBuffer[8] = (byte)0x00;
			tempBuffer[9] = (byte)0xFF;

			if (write(tempBuffer,10)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if (read(tempBuffer,0,3,30000) == 3 && 
					(tempBuffer[0] == (byte)0x00) && (tempBuffer[1] == (byte)0x04))
			{
				byte UIDSize = tempBuffer[2];
				data[0] = UIDSize;
				if (read(data,1,(int)UIDSize,30000) != UIDSize) //UIDSize contain real UID size, we read the UID from the data buffer
				{
					ret = -4; //Error reading "UIDSize" bytes (the tag UID)
				}
				else if ((read(tempBuffer,0,1,30000) != 1) || (tempBuffer[0] != 13))
				{
					ret = -5; //Error reading the Tag sub-type
				}
				else if (!fits(data, 1+(int)UIDSize, Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					if ((read(tempBuffer,0,5,30000) == 5)&&
							((tempBuffer[0] != (byte)0xDE)||(tempBuffer[1] != (byte)0x00)||
									(tempBuffer[2] != (byte)0x02)||(tempBuffer[3] != (byte)0x81)||(tempBuffer[4] != (byte)0x00)))
					{
						// 5 + 50 = 55 bytes, 11 records of 5. The 6-byte layout makes 60 + 6 = 66
						// bytes, 11 records of 6.
						if ((read(tempBuffer,5,50,1000) != 50))
						{
							ret = -7; //Low Timeout reading more than 4 bytes
						}
						else if ((read(tempBuffer,55,5,3000) == 5)&&
								(tempBuffer[55] == (byte)0xDE)&&(tempBuffer[56] == (byte)0x00)&&
								(tempBuffer[57] == (byte)0x02)&&(tempBuffer[58] == (byte)0x81)&&(tempBuffer[59] == (byte)0x01))
						{
							//Buffer contains all data

							for (i=startSector;i<=stopSector;i++)
							{
								System.arraycopy(tempBuffer, 1+i*5, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
							}
						}
						else if ((read(tempBuffer,60,6,1000) == 6))
						{

							for (i=startSector;i<=stopSector;i++)
							{
								System.arraycopy(tempBuffer, 2+i*6, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
							}
							ret = 0;
							read(tempBuffer,0,5,5000);
						}
						else
						{
							ret = -8; //Error
						}
					}
					else
					{
						ret = -6; //low timeout or failure reading first 5 data
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}

	private int OrkanReadHfiStd(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 10)||((stopSector > 10)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)10;

			//Anticollision request
			//02 F2 00 05 00 04 0D 00 FF

			tempBuffer[0] = (byte)0x02;
			tempBuffer[1] = (byte)0xF2;
			tempBuffer[2] = (byte)0x00;
			tempBuffer[3] = (byte)0x05;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x0D;
			tempBuffer[7] = (byte)0x00;
			tempBuffer[8] = (byte)0xFF;

			if (write(tempBuffer,9)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if ((read(tempBuffer,0,4,5000) == 4) && ((tempBuffer[2] != (byte)0x0) || (tempBuffer[3] != (byte)0x01)))
			{
				int nbBytesReading = (unsignedByteToInt(tempBuffer[2])*256 + unsignedByteToInt(tempBuffer[3]));
				if (read(tempBuffer,0,nbBytesReading,2000) != nbBytesReading)
				{
					ret = -4; //Cant get all the data
				}
				else if ((tempBuffer[0] != (byte)0x0) || (tempBuffer[1] != (byte)0x04) || (tempBuffer[2] != (byte)0x0D))
				{
					ret = -5;
				}
				else if ((tempBuffer[3] < 0) || !fits(data, 0, tempBuffer[3]+1+Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					System.arraycopy(tempBuffer, 3, data, 0, tempBuffer[3]+1);
					byte UIDSize = tempBuffer[3];
					int memoryStart = UIDSize+4;
					
					for (i=startSector;i<=stopSector;i++)
					{
						System.arraycopy(tempBuffer, memoryStart+1+i*5, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}

	/**
	 * Same scheme as ReadICodeSli, for blocks 0..11 with sub-type 14.
	 */
	private int ReadHfiPro(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 11)||((stopSector > 11)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)11;

			tempBuffer[0] = (byte)0xDE;
			tempBuffer[1] = (byte)0x00;
			tempBuffer[2] = (byte)0x07;
			tempBuffer[3] = (byte)0x81;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x00;
			tempBuffer[7] = (byte)0x0E;
			tempBuffer[8] = (byte)0x00;
			tempBuffer[9] = (byte)0xFF;

			if (write(tempBuffer,10)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if (read(tempBuffer,0,3,30000) == 3 && 
					(tempBuffer[0] == (byte)0x00) && (tempBuffer[1] == (byte)0x04))
			{
				byte UIDSize = tempBuffer[2];
				data[0] = UIDSize;
				if (read(data,1,(int)UIDSize,30000) != UIDSize) //UIDSize contain real UID size, we read the UID from the data buffer
				{
					ret = -4; //Error reading "UIDSize" bytes (the tag UID)
				}
				else if ((read(tempBuffer,0,1,30000) != 1) || (tempBuffer[0] != 14))
				{
					ret = -5; //Error reading the Tag sub-type
				}
				else if (!fits(data, 1+(int)UIDSize, Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					if ((read(tempBuffer,0,5,30000) == 5)&&
							((tempBuffer[0] != (byte)0xDE)||(tempBuffer[1] != (byte)0x00)||
									(tempBuffer[2] != (byte)0x02)||(tempBuffer[3] != (byte)0x81)||(tempBuffer[4] != (byte)0x00)))
					{
						// 5 + 55 = 60 bytes, 12 records of 5. The 6-byte layout makes 65 + 7 = 72
						// bytes, 12 records of 6.
						if ((read(tempBuffer,5,55,1000) != 55))
						{
							ret = -7; //Low Timeout reading more than 4 bytes
						}
						else if ((read(tempBuffer,60,5,3000) == 5)&&
								(tempBuffer[60] == (byte)0xDE)&&(tempBuffer[61] == (byte)0x00)&&
								(tempBuffer[62] == (byte)0x02)&&(tempBuffer[63] == (byte)0x81)&&(tempBuffer[64] == (byte)0x01))
						{
							//Buffer contains all data

							for (i=startSector;i<=stopSector;i++)
							{
								System.arraycopy(tempBuffer, 1+i*5, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
							}
						}
						else if ((read(tempBuffer,65,7,1000) == 7))
						{

							for (i=startSector;i<=stopSector;i++)
							{
								System.arraycopy(tempBuffer, 2+i*6, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
							}
							ret = 0;
							read(tempBuffer,0,5,5000);
						}
						else
						{
							ret = -8; //Error
						}
					}
					else
					{
						ret = -6; //low timeout or failure reading first 5 data
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}
	
	private int OrkanReadHfiPro(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 11)||((stopSector > 11)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)11;

			//Anticollision request
			//02 F2 00 05 00 04 0E 00 FF

			tempBuffer[0] = (byte)0x02;
			tempBuffer[1] = (byte)0xF2;
			tempBuffer[2] = (byte)0x00;
			tempBuffer[3] = (byte)0x05;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x0E;
			tempBuffer[7] = (byte)0x00;
			tempBuffer[8] = (byte)0xFF;

			if (write(tempBuffer,9)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if ((read(tempBuffer,0,4,5000) == 4) && ((tempBuffer[2] != (byte)0x0) || (tempBuffer[3] != (byte)0x01)))
			{
				int nbBytesReading = (unsignedByteToInt(tempBuffer[2])*256 + unsignedByteToInt(tempBuffer[3]));
				if (read(tempBuffer,0,nbBytesReading,2000) != nbBytesReading)
				{
					ret = -4; //Cant get all the data
				}
				else if ((tempBuffer[0] != (byte)0x0) || (tempBuffer[1] != (byte)0x04) || (tempBuffer[2] != (byte)0x0E))
				{
					ret = -5;
				}
				else if ((tempBuffer[3] < 0) || !fits(data, 0, tempBuffer[3]+1+Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					System.arraycopy(tempBuffer, 3, data, 0, tempBuffer[3]+1);
					byte UIDSize = tempBuffer[3];
					int memoryStart = UIDSize+4;
					
					for (i=startSector;i<=stopSector;i++)
					{
						System.arraycopy(tempBuffer, memoryStart+1+i*5, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}

	/**
	 * Reads blocks 0..13 of an LRI64 with one byte per block. data therefore needs only one byte
	 * per block after [size, UID...].
	 */
	private int ReadLri64(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0;

		//Stay in boundaries
		if ((startSector > 13)||((stopSector > 13)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)13;

			tempBuffer[0] = (byte)0xDE;
			tempBuffer[1] = (byte)0x00;
			tempBuffer[2] = (byte)0x07;
			tempBuffer[3] = (byte)0x81;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x00;
			tempBuffer[6] = (byte)0x1E;
			tempBuffer[7] = (byte)0x10;
			tempBuffer[8] = (byte)0x00;
			tempBuffer[9] = (byte)0xFF;

			if (write(tempBuffer,10)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if (read(tempBuffer,0,3,30000) == 3 && 
					(tempBuffer[0] == (byte)0x00) && (tempBuffer[1] == (byte)0x04))
			{
				byte UIDSize = tempBuffer[2];
				data[0] = UIDSize;
				if (read(data,1,(int)UIDSize,30000) != UIDSize) //UIDSize contain real UID size, we read the UID from the data buffer
				{
					ret = -4; //Error reading "UIDSize" bytes (the tag UID)
				}
				else if ((read(tempBuffer,0,1,30000) != 1) || (tempBuffer[0] != 16))
				{
					ret = -5; //Error reading the Tag sub-type
				}
				else if (!fits(data, 1+(int)UIDSize, Math.max(0, stopSector-startSector+1)))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					if ((read(tempBuffer,0,5,30000) == 5)&&
							((tempBuffer[0] != (byte)0xDE)||(tempBuffer[1] != (byte)0x00)||
									(tempBuffer[2] != (byte)0x02)||(tempBuffer[3] != (byte)0x81)||(tempBuffer[4] != (byte)0x00)))
					{
						// 5 + 23 = 28 bytes, fourteen 2-byte records with the data byte second.
						if ((read(tempBuffer,5,23,30000) == 23))
						{
							// One byte per sector, every second byte of the answer
							for (byte i1=startSector;i1<=stopSector;i1++)
							{
								data[1+(int)UIDSize+(i1-startSector)] = tempBuffer[1+(i1*2)];
							}
							ret = 0;
							read(tempBuffer,0,5,5000);
						}
						else
						{
							ret = -7; //Error
						}
					}
					else
					{
						ret = -6; //low timeout or failure reading first 5 data
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}
	
	/**
	 * Orkan version of ReadLri64. Records are 2 bytes long, and the data byte for block i is at
	 * memoryStart + 1 + i*2.
	 */
	private int OrkanReadLri64(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 13)||((stopSector > 13)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)13;

			//Anticollision request
			//02 F2 00 05 00 04 10 00 FF

			tempBuffer[0] = (byte)0x02;
			tempBuffer[1] = (byte)0xF2;
			tempBuffer[2] = (byte)0x00;
			tempBuffer[3] = (byte)0x05;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x10;
			tempBuffer[7] = (byte)0x00;
			tempBuffer[8] = (byte)0xFF;

			if (write(tempBuffer,9)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if ((read(tempBuffer,0,4,5000) == 4) && ((tempBuffer[2] != (byte)0x0) || (tempBuffer[3] != (byte)0x01)))
			{
				int nbBytesReading = (unsignedByteToInt(tempBuffer[2])*256 + unsignedByteToInt(tempBuffer[3]));
				if (read(tempBuffer,0,nbBytesReading,2000) != nbBytesReading)
				{
					ret = -4; //Cant get all the data
				}
				else if ((tempBuffer[0] != (byte)0x0) || (tempBuffer[1] != (byte)0x04) || (tempBuffer[2] != (byte)0x10))
				{
					ret = -5;
				}
				else if ((tempBuffer[3] < 0) || !fits(data, 0, tempBuffer[3]+1+Math.max(0, stopSector-startSector+1)))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					System.arraycopy(tempBuffer, 3, data, 0, tempBuffer[3]+1);
					byte UIDSize = tempBuffer[3];
					int memoryStart = UIDSize+4;
					
					for (i=startSector;i<=stopSector;i++)
					{
						data[1+(int)UIDSize+(i-(int)startSector)] = tempBuffer[1+(memoryStart)+(i*2)];
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}

	/**
	 * Same scheme as ReadICodeSli, for blocks 0..63 with sub-type 20. There is only the 5-byte
	 * layout (5 + 315 = 320 bytes, 64 records) and no closing-frame check; the trailing 5 bytes
	 * are just read off the queue.
	 */
	private int ReadLri2K(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 63)||((stopSector > 63)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)63;

			tempBuffer[0] = (byte)0xDE;
			tempBuffer[1] = (byte)0x00;
			tempBuffer[2] = (byte)0x07;
			tempBuffer[3] = (byte)0x81;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x00;
			tempBuffer[7] = (byte)0x14;
			tempBuffer[8] = (byte)0x00;
			tempBuffer[9] = (byte)0xFF;

			if (write(tempBuffer,10)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if (read(tempBuffer,0,3,30000) == 3 && 
					(tempBuffer[0] == (byte)0x00) && (tempBuffer[1] == (byte)0x04))
			{
				byte UIDSize = tempBuffer[2];
				data[0] = UIDSize;
				if (read(data,1,(int)UIDSize,30000) != UIDSize) //UIDSize contain real UID size, we read the UID from the data buffer
				{
					ret = -4; //Error reading "UIDSize" bytes (the tag UID)
				}
				else if ((read(tempBuffer,0,1,30000) != 1) || (tempBuffer[0] != 20))
				{
					ret = -5; //Error reading the Tag sub-type
				}
				else if (!fits(data, 1+(int)UIDSize, Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					if ((read(tempBuffer,0,5,30000) == 5)&&
							((tempBuffer[0] != (byte)0xDE)||(tempBuffer[1] != (byte)0x00)||
									(tempBuffer[2] != (byte)0x02)||(tempBuffer[3] != (byte)0x81)||(tempBuffer[4] != (byte)0x00)))
					{
						if ((read(tempBuffer,5,315,1000) == 315))
						{
							for (i=startSector;i<=stopSector;i++)
							{
								System.arraycopy(tempBuffer, 1+i*5, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
							}
							ret = 0;
							read(tempBuffer,0,5,5000);
						}
						else
						{
							ret = -7; //Error
						}
					}
					else
					{
						ret = -6; //low timeout or failure reading first 5 data
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}
	
	private int OrkanReadLri2K(byte startSector, byte stopSector, byte[] data)
	{
		int ret=0, i;

		//Stay in boundaries
		if ((startSector > 63)||((stopSector > 63)&&(stopSector != 0xFF)))
		{
			ret = -1; //Invalid parameter;
		}
		else
		{
			if (stopSector == (byte)0xFF)
				stopSector = (byte)63;

			//Anticollision request
			//02 F2 00 05 00 04 14 00 FF

			tempBuffer[0] = (byte)0x02;
			tempBuffer[1] = (byte)0xF2;
			tempBuffer[2] = (byte)0x00;
			tempBuffer[3] = (byte)0x05;
			tempBuffer[4] = (byte)0x00;
			tempBuffer[5] = (byte)0x04;
			tempBuffer[6] = (byte)0x14;
			tempBuffer[7] = (byte)0x00;
			tempBuffer[8] = (byte)0xFF;

			if (write(tempBuffer,9)<0)
			{
				ret = -2; //Probably a USB failure
			}
			else if ((read(tempBuffer,0,4,5000) == 4) && ((tempBuffer[2] != (byte)0x0) || (tempBuffer[3] != (byte)0x01)))
			{
				int nbBytesReading = (unsignedByteToInt(tempBuffer[2])*256 + unsignedByteToInt(tempBuffer[3]));
				if (read(tempBuffer,0,nbBytesReading,2000) != nbBytesReading)
				{
					ret = -4; //Cant get all the data
				}
				else if ((tempBuffer[0] != (byte)0x0) || (tempBuffer[1] != (byte)0x04) || (tempBuffer[2] != (byte)0x14))
				{
					ret = -5;
				}
				else if ((tempBuffer[3] < 0) || !fits(data, 0, tempBuffer[3]+1+Math.max(0, stopSector-startSector+1)*4))
				{
					ret = -4; //The tag UID and data do not fit in the data array
				}
				else
				{
					System.arraycopy(tempBuffer, 3, data, 0, tempBuffer[3]+1);
					byte UIDSize = tempBuffer[3];
					int memoryStart = UIDSize+4;
					
					for (i=startSector;i<=stopSector;i++)
					{
						System.arraycopy(tempBuffer, memoryStart+1+i*5, data, 1+(int)UIDSize+(i-(int)startSector)*4, 4);
					}
				}
			}
			else
			{
				ret = -3; //Does not receive Wakeup confirmation
			}
		}
		return ret;
	}

	/**
	 * Reads a file from a DESFire application through the Orkan frame. data receives [size,
	 * UID...], then the 2-byte length, then the file bytes. key must hold 24 bytes for cypherMode
	 * 2 and 16 bytes for modes 1 or 3; otherwise it is unused.
	 */
	public int ReadDesfireData(int appId, byte fileId, byte communicationMode,
			byte cypherMode, byte[] key, byte[] data, int blocksize, int offset)
	{
		int ret=0;

		//Flush in buffer
		while (read(tempBuffer,0,100,300) > 0);

		// ret doubles as the loop index here and is reset to 0 before the exchange.
		for (ret=0;ret<INPUTARRAYSIZE;ret++)  tempBuffer[ret]=0;
		
		//Enter Raw mode
		try {
			obsaraService.setRawMode(true);

			// blocksize may be at most 2048, or exactly 0xFFFF.
			if ((blocksize > 2048)&&(blocksize != 0xFFFF)) {
				obsaraService.setRawMode(false);
				return -1;
			}
		} catch (RemoteException e1) {
			return -100; //Internal Error
		}

		tempBuffer[0] = 2;
		tempBuffer[1] = (byte)0xF2;
		tempBuffer[2] = 0;
		// [3] is the payload size after the 4-byte header: 18 fixed bytes plus the key. The write
		// below therefore sends 22, 38 or 46 bytes.
		if (cypherMode == 2)
			tempBuffer[3] = 42;			// 18 + 24-byte key
		else if ((cypherMode == 1)||(cypherMode == 3))
			tempBuffer[3] = 34;			// 18 + 16-byte key
		else
			tempBuffer[3] = 18;			// no key
		tempBuffer[4] = 0;
		tempBuffer[5] = 1;
		tempBuffer[6] = 4;
		// appId goes out high byte first. The % 256 followed by the byte cast keeps the low 8 bits
		// even for negative values, so 0x12345678 gives 12 34 56 78.
		tempBuffer[7] = (byte) ((appId>>24) % 256);
		tempBuffer[8] = (byte) ((appId>>16) % 256);
		tempBuffer[9] = (byte) ((appId>>8) % 256);
		tempBuffer[10] = (byte) (appId % 256);
		tempBuffer[11] = fileId;
		tempBuffer[12] = 0;
		tempBuffer[13] = 0;
		// offset goes out as two bytes, high byte first. Values above 0xFFFF lose their upper
		// bits.
		tempBuffer[14] = (byte)(offset / 256);
		tempBuffer[15] = (byte)(offset % 256);
		// A blocksize of 0xFFFF sets [16..17] to FF FF as well; any other blocksize sends 00 00
		// there.
		tempBuffer[16] = (byte)((blocksize == 0xFFFF)?0xFF:0x00);
		tempBuffer[17] = (byte)((blocksize == 0xFFFF)?0xFF:0x00);
		tempBuffer[18] = (byte)(blocksize / 256);
		tempBuffer[19] = (byte)(blocksize % 256);
		tempBuffer[20] = communicationMode;
		tempBuffer[21] = cypherMode;
		if (cypherMode == 2)
		{
			System.arraycopy(key, 0, tempBuffer, 22, 24);
		}
		else if ((cypherMode == 1)||(cypherMode == 3))
		{
			System.arraycopy(key, 0, tempBuffer, 22, 16);
		}

		ret = 0;
		// The write length is read back from [3], so the key branch above decides the frame size.
		if (write(tempBuffer,tempBuffer[3]+4)<0)
		{
			ret = -2; //Probably a USB failure
		}
		else if ((read(tempBuffer,0,4,5000) == 4) && ((tempBuffer[2] != (byte)0x0) || (tempBuffer[3] != (byte)0x01)))
		{
			int nbBytesReading = (unsignedByteToInt(tempBuffer[2])*256 + unsignedByteToInt(tempBuffer[3]));
			if (read(tempBuffer,0,nbBytesReading,2000) != nbBytesReading)
			{
				ret = -4; //Can't get all the data
			}
			else if ((tempBuffer[0] != (byte)0x0) || (tempBuffer[1] != (byte)0x01) || (tempBuffer[2] != (byte)0x04))
			{
				ret = -5;
			}
			else if ((tempBuffer[3] < 0) || !fits(data, 0, tempBuffer[3]+1))
			{
				ret = -4; //The tag UID does not fit in the data array
			}
			else
			{
				System.arraycopy(tempBuffer, 3, data, 0, tempBuffer[3]+1);
				byte UIDSize = tempBuffer[3];
				int memoryStart = UIDSize+4;
				// The length field sits 6 bytes past memoryStart, high byte first. With a 7-byte
				// UID, memoryStart is 11 and the length is at [17..18].
				int length = unsignedByteToInt(tempBuffer[6+memoryStart])*256 + unsignedByteToInt(tempBuffer[7+memoryStart]);

				// Both arrays are checked for the 2 length bytes plus length data bytes. data
				// receives them right after the UID.
				if (fits(tempBuffer, 6+memoryStart, length+2) && fits(data, UIDSize+1, length+2))
				{
					// Copy the 2-byte length followed by the file data
					System.arraycopy(tempBuffer, 6+memoryStart, data, UIDSize+1, length+2);
				}
				else
				{
					ret = -4; //Can't get all the data
				}
			}
		}
		else
		{
			ret = -3; //Does not receive Wakeup confirmation
		}

		//Exit Raw mode
		try {
			obsaraService.setRawMode(false);
		} catch (RemoteException e1) {
			ret = -101; //UART 
		}

		return ret;
	}

	/**
	 * Writes blocksize bytes of data to a DESFire file through the Orkan frame. The header is laid
	 * out as in ReadDesfireData, but with 0xF4 at [1], zeros in [16..17] and the data after the
	 * key. Returns 0 only when the reply is 02 F4 00 01 01.
	 */
	public int WriteDesfireData(int appId, byte fileId, byte communicationMode,
			byte cypherMode, byte[] key, byte[] data, int blocksize, int offset)
	{
		int ret=0;

		//Flush in buffer
		while (read(tempBuffer,0,100,300) > 0);

		for (ret=0;ret<INPUTARRAYSIZE;ret++)  tempBuffer[ret]=0;
		
		//Enter Raw mode
		try {
			obsaraService.setRawMode(true);

			if (blocksize > 2048) {
				obsaraService.setRawMode(false);
				return -1;
			}
		} catch (RemoteException e1) {
			return -100; //Internal Error
		}

		tempBuffer[0] = 2;
		tempBuffer[1] = (byte)0xF4;
		if (cypherMode == 2)
		{
			// [2..3] = blocksize + 18 + key length. A blocksize of 32 with cypherMode 1 gives 66,
			// sent as 00 42, and a 70-byte write.
			tempBuffer[2] = (byte)((blocksize+42)/256);
			tempBuffer[3] = (byte)((blocksize+42)%256);	// 18 + 24-byte key + data
		}
		else if ((cypherMode == 1)||(cypherMode == 3))
		{
			tempBuffer[2] = (byte)((blocksize+34)/256);
			tempBuffer[3] = (byte)((blocksize+34)%256);	// 18 + 16-byte key + data
		}
		else
		{
			tempBuffer[2] = (byte)((blocksize+18)/256);
			tempBuffer[3] = (byte)((blocksize+18)%256);	// 18 + data
		}
		tempBuffer[4] = 0;
		tempBuffer[5] = 1;
		tempBuffer[6] = 4;
		tempBuffer[7] = (byte) ((appId>>24) % 256);
		tempBuffer[8] = (byte) ((appId>>16) % 256);
		tempBuffer[9] = (byte) ((appId>>8) % 256);
		tempBuffer[10] = (byte) (appId % 256);
		tempBuffer[11] = fileId;
		tempBuffer[12] = 0;
		tempBuffer[13] = 0;
		tempBuffer[14] = (byte)(offset / 256);
		tempBuffer[15] = (byte)(offset % 256);
		tempBuffer[16] = 0;
		tempBuffer[17] = 0;
		tempBuffer[18] = (byte)(blocksize / 256);
		tempBuffer[19] = (byte)(blocksize % 256);
		tempBuffer[20] = communicationMode;
		tempBuffer[21] = cypherMode;
		if (cypherMode == 2)
		{
			System.arraycopy(key, 0, tempBuffer, 22, 24);
			// data must hold at least blocksize bytes.
			System.arraycopy(data, 0, tempBuffer, 22+24, blocksize);
		}
		else if ((cypherMode == 1)||(cypherMode == 3))
		{
			System.arraycopy(key, 0, tempBuffer, 22, 16);
			System.arraycopy(data, 0, tempBuffer, 22+16, blocksize);
		}
		else
			System.arraycopy(data, 0, tempBuffer, 22, blocksize);

		// Writes the 4-byte header plus the length in [2..3]. With blocksize at most 2048 that is
		// at most 2048 + 42 + 4 = 2094 bytes.
		if (write(tempBuffer,unsignedByteToInt(tempBuffer[2])*256 + unsignedByteToInt(tempBuffer[3])+4)<0)
		{
			ret = -2; //Probably a USB failure
		}
		else if ((read(tempBuffer,0,5,5000) == 5)&&
				(tempBuffer[0] == (byte)0x02)&&
				(tempBuffer[1] == (byte)0xF4)&&(tempBuffer[2] == (byte)0) &&
				(tempBuffer[3] == (byte)0x01) &&
				(tempBuffer[4] == (byte)0x01))
			ret = 0;
		else
			ret = -3; //Write failed

		//Exit Raw mode
		try {
			obsaraService.setRawMode(false);
		} catch (RemoteException e1) {
			// A failure leaving raw mode replaces the result with -101.
			ret = -101; //UART 
		}

		return ret;
	}

	/**
	 * Entry point for incoming bytes. It appends under the same lock read() takes, so an append
	 * never interleaves with the shift in getBytes.
	 */
	public void onReceivedData(byte[] data) {
		synchronized(this) {
			putBytes(data, data.length);
		}
	}

	/**
	 * Waits in 200 ms steps until at least length bytes are queued or the timeout has passed, then
	 * takes what is there. It returns length on a full read, a smaller positive count on a short
	 * one, -1 if nothing arrived, and 0 if the range does not fit array. Callers must compare the
	 * result with length, because a short read is not an error here.
	 */
	private int read(byte[] array, int offset, int length, int timeout)
	{
		// Because the range is refused here, an undersized data or tempBuffer shows up in the
		// readers as a count mismatch, and so as a negative result.
		if (!fits(array, offset, length))
			return 0;

		// Get a copy of the available bytes, up to length
		long origTime = System.currentTimeMillis();
		
		while(true)
		{
			if (bufferedDataSize >= length) break;			
			// The wait rounds up to the next 200 ms step. A 300 ms timeout checks at 0, 200 and
			// 400 ms; a 100 ms timeout checks at 0 and 200 ms.
			if (System.currentTimeMillis() < origTime+timeout) {
				try {
					// An interrupt is swallowed, and the loop keeps waiting until the timeout.
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			} else break;
		}
		
		int sizeread;
		synchronized (this) {
			// An empty queue after the wait gives -1. The drain loops rely on this to stop.
			if(bufferedDataSize == 0)
				return -1;

			// Takes at most length bytes and leaves the rest queued for the next read.
			sizeread = Math.min(bufferedDataSize, length);

			// Both branches remove the returned bytes from the front of intBuffer and keep the
			// rest in order.
			if(sizeread > 1)
				getBytes(array, offset, sizeread);
			else
			{
				array[offset] = getByte();
			}
		}

		return sizeread;
	}
	
	/**
	 * Any RemoteException becomes -3. Callers only test for a negative result.
	 */
	private int write(byte[] array, int length)
	{
		try {
			return this.obsaraService.rawWrite(array, 0, length);
		} catch (RemoteException e) {
			
			return -3;
		}
	}
	
	/**
	 * A chunk that does not fit the space left in the 4000-byte queue is dropped whole; nothing is
	 * partly appended. The only caller, onReceivedData, holds the object lock.
	 */
	private void putBytes(byte[] val, int valLength) {
		if (valLength <= intBuffer.length - bufferedDataSize) {
			System.arraycopy(val, 0, intBuffer, bufferedDataSize, valLength);
			bufferedDataSize += valLength;
		}
	}

	/**
	 * Removes the oldest byte and shifts the rest down, so intBuffer[0] is always the next byte.
	 * It needs bufferedDataSize > 0 and runs under the object lock that read() holds.
	 */
	private byte getByte() {
		byte c = intBuffer[0];
		bufferedDataSize--;
		System.arraycopy(intBuffer, 1, intBuffer, 0, bufferedDataSize);

		return c;
	}

	/**
	 * Works like getByte for num bytes at once. num must not exceed bufferedDataSize.
	 */
	private void getBytes(byte[] array, int offset, int num) {
		System.arraycopy(intBuffer, 0, array, offset, num);
		bufferedDataSize -= num;
		System.arraycopy(intBuffer, num, intBuffer, 0, bufferedDataSize);
	}
	
	/**
	 * Needed for the length fields: (byte)0xF4 gives 244, not -12.
	 */
	private static int unsignedByteToInt(byte b) {
		return (int) b & 0xFF;
	}

	/**
	 * Written as offset <= array.length - length so that offset + length can never overflow. For
	 * example, offset 10 with length Integer.MAX_VALUE gives a negative right side and false, not
	 * a wrapped sum. A zero length fits at any offset up to array.length.
	 */
	private static boolean fits(byte[] array, int offset, int length) {
		return (offset >= 0) && (length >= 0) && (offset <= array.length - length);
	}
}
